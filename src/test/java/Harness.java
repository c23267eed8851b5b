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
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        while (GameCanvas.instance == null) {
            Thread.sleep(20);
        }
    }

    // Brings the game to the main menu, through the splashes and the title the first time, and
    // waits until its panel has opened and takes keys.
    static void toMainMenu() throws InterruptedException {
        if (GameCanvas.instance.menuRects == null) {
            press(48, 48, 48);
            waitFor(12);
            press(-6);
        } else {
            serially(new Runnable() {
                public void run() {
                    GameCanvas.setState((byte) 2);
                    GameCanvas.instance.world.stage.setCamera(0, 0);
                }
            });
        }
        waitFor(2);
        waitForPanel();
    }

    // The menu panels take keys once they have opened.
    static void waitForPanel() throws InterruptedException {
        while (GameCanvas.instance.revealStep < 13) {
            frames(1);
        }
    }

    // Picks a main-menu entry with the down key and fire.
    static void chooseEntry(int entry) throws InterruptedException {
        toMainMenu();
        for (int step = 0; step < entry; ++step) {
            press(-2);
        }
        press(-5);
    }

    // Runs r on the host's event thread, where paint and the keys run, and waits for it; what r
    // throws is thrown here.
    static void serially(final Runnable r) throws InterruptedException {
        final Throwable[] thrown = new Throwable[1];
        final Object done = new Object();
        final boolean[] ran = {false};
        synchronized (done) {
            Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        thrown[0] = t;
                    }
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
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        } else if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
    }

    // Puts the player in play in a room he entered from the one before, then at x on the floor,
    // hp full, drill closed, event seen.
    static void playIn(final int room, final int x) throws InterruptedException {
        toMainMenu();
        serially(new Runnable() {
            public void run() {
                GameWorld world = GameCanvas.instance.world;
                Player.progress = 1;
                world.roomIndex = (byte) room;
                world.roomInfo[2] = (short) (room == 0 ? 0 : 1);
                world.roomInfo[3] = (short) Math.max(room - 1, 0);
                world.loadRoom();
                world.player.posX = x;
                world.player.hp = world.player.maxHp;
                world.player.powered = false;
                GameCanvas.setState((byte) 7);
            }
        });
    }

    static void hold(final int key) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyPressed(key);
            }
        });
    }

    static void release(final int key) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyReleased(key);
            }
        });
    }

    // Walks with the key held until he takes an exit.
    static void walkOut(int key) throws InterruptedException {
        hold(key);
        waitFor(15);
        release(key);
    }

    // Presses fire through the dialog until play resumes.
    static void readDialog() throws InterruptedException {
        while (GameCanvas.currentState == 10) {
            frames(5);
            press(-5);
        }
        waitFor(7);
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
