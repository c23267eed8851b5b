/*
 * Drives the menu screens with Harness key presses and frame steps, reading results from
 * GameCanvas's static fields. It also checks the sprite queue: flush fills it, draws it onto a 176
 * x 208 offscreen image through the private flushSprites by reflection, and both pixel tests read
 * that one scene back.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends Harness {

    @Test
    public void helpTurnsItsSixPagesAndGoesBack() throws Exception {
        chooseEntry(2);
        waitFor(5);
        frames(1);
        // Seven presses of right would pass the last page; stateTimer staying at 5 shows the page
        // index stops at the sixth page, counting from 0.
        for (int page = 1; page < 8; ++page) {
            press(-4);
        }
        assertEquals(5, GameCanvas.stateTimer);
        // Left turns back one page, and the right soft key (-7) returns to the main menu, state 2.
        press(-3);
        assertEquals(4, GameCanvas.stateTimer);
        press(-7);
        assertEquals(2, GameCanvas.currentState);
    }

    @Test
    public void aboutGoesBackOnASoftKey() throws Exception {
        chooseEntry(4);
        waitFor(6);
        frames(2);
        press(-6);
        assertEquals(2, GameCanvas.currentState);
    }

    @Test
    public void settingsTurnTheMenusTrackZeroOffAndOn() throws Exception {
        // This machine has no sound device: the players keep their state and the game goes on.
        toMainMenu();
        frames(2);
        SoundManager sound = GameCanvas.instance.soundManager;
        assertEquals(Player.STARTED, sound.players[0].getState());
        assertNull(sound.players[1]);
        chooseEntry(3);
        waitFor(4);
        // Left selects muted; fire (-5) then leaves to the main menu, where track zero no longer
        // plays.
        press(-3);
        assertTrue(GameCanvas.instance.soundMuted);
        press(-5);
        frames(2);
        assertEquals(2, GameCanvas.currentState);
        assertTrue(sound.players[0].getState() != Player.STARTED);
        chooseEntry(3);
        waitFor(4);
        // Right unmutes, and leaving the screen starts track zero again.
        press(-4);
        assertFalse(GameCanvas.instance.soundMuted);
        press(-5);
        frames(2);
        assertEquals(Player.STARTED, sound.players[0].getState());
    }

    /**
     * Queues red at depth 5 over green at depth 1 in one spot, blue then yellow at equal depth, a
     * bottom-left anchored cyan rectangle and an image region. Anchor 20 is TOP | LEFT in MIDP
     * Graphics.
     */
    static Image flush() throws Exception {
        final Image image = Image.createImage(176, 208);
        final Method flush = GameCanvas.class.getDeclaredMethod("flushSprites", Graphics.class);
        flush.setAccessible(true);
        serially(new Runnable() {
            public void run() {
                SpriteRenderer.drawRect((byte) 1, 0, 0, 10, 10, true, 20, 0xFF0000, 5);
                SpriteRenderer.drawRect((byte) 1, 0, 0, 10, 10, true, 20, 0x00FF00, 1);
                SpriteRenderer.drawRect((byte) 1, 20, 0, 10, 10, true, 20, 0x0000FF, 2);
                SpriteRenderer.drawRect((byte) 1, 20, 0, 10, 10, true, 20, 0xFFFF00, 2);
                SpriteRenderer.drawRect((byte) 1, 40, 50, 10, 10, true, 36, 0x00FFFF, 0);
                // Image 73 is 7 x 14: the region's part past its bottom draws nothing.
                SpriteRenderer.drawImageRegion(73, 60, 0, 0, 7, 7, 14, 20, (byte) 0, 0);
                // Runnable.run cannot throw checked exceptions, so reflective failures are
                // rethrown unchecked.
                try {
                    flush.invoke(GameCanvas.instance, image.getGraphics());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops alpha so results compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void drawQueueDrawsByDepthThenInOrder() throws Exception {
        Image image = flush();
        // Red was queued first but has the larger depth, so it draws last; blue and yellow share a
        // depth, so queue order decides.
        assertEquals(0xFF0000, pixel(image, 5, 5));
        assertEquals(0xFFFF00, pixel(image, 25, 5));
        assertEquals(0, SpriteRenderer.queueSize);
    }

    @Test
    public void anchorsPlaceRectanglesAndRegionsStayInTheImage() throws Exception {
        Image image = flush();
        // Anchor 36 (bottom left) puts the rectangle above y.
        assertEquals(0x00FFFF, pixel(image, 45, 45));
        // A new mutable image starts white, so 0xFFFFFF means nothing drew there: the rectangle
        // spans y 40 to 49.
        assertEquals(0xFFFFFF, pixel(image, 45, 55));
        assertEquals(pixel(SpriteRenderer.loadImage(73), 0, 7), pixel(image, 63, 6));
        assertEquals(0xFFFFFF, pixel(image, 63, 8));
    }
}
