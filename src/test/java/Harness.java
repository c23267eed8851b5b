import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;

/**
 * Starts GameMIDlet in MicroEmulator's headless host, as `org.microemu.app.Headless` runs it,
 * and drives it: keys go to GameCanvas on the host's event thread, between frames.
 */
public abstract class Harness {

    @BeforeClass
    public static void startGame() throws Exception {
        if (GameMIDlet.instance == null) {
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        }
        waitFor(-3);
    }

    // Runs r on the host's event thread, where paint and the keys run, and waits for it.
    static void serially(final Runnable r) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
                public void run() {
                    r.run();
                    synchronized (done) {
                        ran[0] = true;
                        done.notify();
                    }
                }
            });
            while (!ran[0]) {
                done.wait(5000);
            }
        }
    }

    static void press(final int... keys) throws InterruptedException {
        for (final int key : keys) {
            serially(new Runnable() {
                public void run() {
                    GameCanvas.instance.keyPressed(key);
                    GameCanvas.instance.keyReleased(key);
                }
            });
            frames(1);
        }
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(count * 80 + 40);
    }

    // Waits up to 30 s for the state and fails if it never comes.
    static void waitFor(int state) throws InterruptedException {
        for (int wait = 0; wait < 600 && GameCanvas.currentState != state; ++wait) {
            Thread.sleep(50);
        }
        assertEquals(state, GameCanvas.currentState);
    }
}
