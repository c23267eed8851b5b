/**
 * The camera over the current room. cameraX and cameraY are the top-left of the view in room
 * coordinates; width and height are the room's size, which loadRoom sets.
 */
public class Stage {

    public static int cameraX;
    public static int cameraY;
    static int width = GameCanvas.SCREEN_WIDTH;
    static int height = GameCanvas.SCREEN_HEIGHT;

    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    // The camera that centres x on the 176 px screen, kept inside the room.
    public int cameraXFor(int x) {
        return Math.max(0, Math.min(x - GameCanvas.SCREEN_WIDTH / 2, width - GameCanvas.SCREEN_WIDTH));
    }

    public int cameraYFor(int y) {
        return Math.max(0, Math.min(y - GameCanvas.SCREEN_HEIGHT / 2, height - GameCanvas.SCREEN_HEIGHT));
    }
}
