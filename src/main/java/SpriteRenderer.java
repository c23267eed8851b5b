/*
 * Draw calls write into parallel fixed arrays indexed by item number, and images stay in a cache
 * indexed by id. Each draw method calls queue, which takes the next free slot and fills the six
 * shared arguments; the caller then fills the slots its item kind needs. render later reads one
 * item back, moves its corner by the anchor and calls Graphics. Nothing here resets queueSize, and
 * more than 256 items between resets run past the arrays.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The image cache and the draw queue. A draw call only records an item and its depth; at the end
 * of paint GameCanvas sorts queueOrder by queueDepth and draws each item with render.
 */
public final class SpriteRenderer {

    static final int MAX_ITEMS = 256;
    /**
     * Indexed by image id, so ids run 0 to 79.
     */
    static Image[] images = new Image[80];
    public static int queueSize = 0;
    /**
     * Each slot starts as its own item number; sorting by depth reorders only this array, so the
     * item data stays in place.
     */
    public static int[] queueOrder = new int[MAX_ITEMS];
    public static int[] queueDepth = new int[MAX_ITEMS];
    // Item kind: 0 round rectangle, 1 rectangle, 2 image, 4 text.
    static byte[] queueType = new byte[MAX_ITEMS];
    // x, y, width, height, anchor, color, fill (or outline color for text, -1 for none), arc
    // width, arc height, image id, source x, source y, transform.
    static int[][] queueArgs = new int[MAX_ITEMS][13];
    static String[] queueText = new String[MAX_ITEMS];

    // Loads /<id>.png once and keeps it until releaseImage.
    public static Image loadImage(int id) {
        // A failed load leaves the slot null, so the next call tries again and the method returns
        // null.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    private static int queue(byte type, int x, int y, int w, int h, int anchor, int color, int depth) {
        // Post-increment: the first item is 0, and queueSize ends as the item count.
        int item = queueSize++;
        queueOrder[item] = item;
        queueDepth[item] = depth;
        queueType[item] = type;
        // Rows are reused, so slots 6 to 12 keep values from earlier items; each draw method sets
        // the slots its kind reads in render.
        int[] args = queueArgs[item];
        args[0] = x;
        args[1] = y;
        args[2] = w;
        args[3] = h;
        args[4] = anchor;
        args[5] = color;
        return item;
    }

    public static void drawImage(int id, int x, int y, int anchor, byte transform, int depth) {
        // The whole image is queued, so it must load: a null image fails at getWidth.
        Image image = loadImage(id);
        drawImageRegion(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
    }

    public static void drawImageClip(int id, int x, int y, short[] clip, int anchor, byte transform, int depth) {
        drawImageRegion(id, x, y, clip[0], clip[1], clip[2], clip[3], anchor, transform, depth);
    }

    public static void drawImageRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int depth) {
        loadImage(id);
        // Image items ignore the color slot, so 0 is stored.
        int[] args = queueArgs[queue((byte) 2, x, y, w, h, anchor, 0, depth)];
        args[9] = id;
        args[10] = srcX;
        args[11] = srcY;
        args[12] = transform;
    }

    public static void drawRect(byte type, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        // The fill flag is stored as 1 or 0 because render checks for exactly 1.
        queueArgs[queue(type, x, y, w, h, anchor, color, depth)][6] = fill ? 1 : 0;
    }

    public static void drawPanel(byte type, int x, int y, int w, int h, int anchor, int color, int depth) {
        drawRect(type, x, y, w, h, true, anchor, color, depth);
    }

    public static void drawRoundRect(byte type, int x, int y, int w, int h, int arcW, int arcH, boolean fill, int anchor, int color, int depth) {
        int[] args = queueArgs[queue(type, x, y, w, h, anchor, color, depth)];
        args[6] = fill ? 1 : 0;
        args[7] = arcW;
        args[8] = arcH;
    }

    public static void drawText(byte type, String text, int x, int y, int anchor, int color, int depth) {
        // An outline color of -1 makes render draw the text alone.
        drawOutlinedText(type, text, x, y, anchor, color, -1, depth);
    }

    public static void drawOutlinedText(byte type, String text, int x, int y, int anchor, int color, int outlineColor, int depth) {
        // Text keeps width and height 0, so the anchor does not move x or y in render; the anchor
        // is passed on to drawString.
        int item = queue(type, x, y, 0, 0, anchor, color, depth);
        queueArgs[item][6] = outlineColor;
        queueText[item] = text;
    }

    // Draws one queued item. Rectangles and images are placed by their top-left corner, which
    // the anchor moves; an image region is cut to the image's bounds.
    public static void render(Graphics g, int item) {
        int[] args = queueArgs[item];
        int x = args[0];
        int y = args[1];
        int w = args[2];
        int h = args[3];
        if ((args[4] & Graphics.HCENTER) != 0) {
            // With HCENTER, x 100 and w 16, the left edge becomes 92.
            x -= w / 2;
        } else if ((args[4] & Graphics.RIGHT) != 0) {
            x -= w;
        }

        if ((args[4] & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((args[4] & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        switch (queueType[item]) {
            case 0:
                g.setColor(args[5]);
                if (args[6] == 1) {
                    g.fillRoundRect(x, y, w, h, args[7], args[8]);
                } else {
                    g.drawRoundRect(x, y, w, h, args[7], args[8]);
                }
                break;
            case 1:
                g.setColor(args[5]);
                if (args[6] == 1) {
                    g.fillRect(x, y, w, h);
                } else {
                    g.drawRect(x, y, w, h);
                }
                break;
            case 2:
                Image image = images[args[9]];
                // The source is cut to the image: srcX -4 with w 16 on a 10 px wide image gives
                // srcX 0 and width 10.
                int srcX = Math.max(args[10], 0);
                int srcY = Math.max(args[11], 0);
                int width = Math.min(args[10] + w, image.getWidth()) - srcX;
                int height = Math.min(args[11] + h, image.getHeight()) - srcY;
                if (width > 0 && height > 0) {
                    // Mirrored, the part cut from the left of the region shows on the right.
                    int left = args[12] == 1 ? args[10] + w - srcX - width : srcX - args[10];
                    g.drawRegion(image, srcX, srcY, width, height, args[12] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + left, y + srcY - args[11], Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 4:
                // The outline is the text drawn four times, one pixel off to each side, beneath
                // the main text.
                if (args[6] != -1) {
                    g.setColor(args[6]);
                    g.drawString(queueText[item], x - 1, y, args[4]);
                    g.drawString(queueText[item], x + 1, y, args[4]);
                    g.drawString(queueText[item], x, y - 1, args[4]);
                    g.drawString(queueText[item], x, y + 1, args[4]);
                }
                g.setColor(args[5]);
                g.drawString(queueText[item], x, y, args[4]);
                break;
            default:
                break;
        }
    }
}
