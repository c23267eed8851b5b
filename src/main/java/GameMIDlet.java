import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    static GameMIDlet instance;
    static boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after pauseApp; the canvas and its frame loop are made only once.
        if (GameCanvas.instance == null) {
            new GameCanvas();
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    // The frame loop: a paint about every 80 ms.
    public void run() {
        while (running) {
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }
}
