import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends Harness {

    @Test
    public void splashesTitleAndMainMenu() throws Exception {
        // A key skips the first splash; the second shows its 11 frames and moves on by itself.
        frames(4);
        assertEquals(-3, GameCanvas.currentState);
        press(0);
        assertEquals(-2, GameCanvas.currentState);
        frames(4);
        assertEquals(-2, GameCanvas.currentState);
        waitFor(-1);
        press(0);
        // The title load draws its red line, then the title sequence plays until the left soft
        // key skips it to the main menu.
        waitFor(12);
        assertTrue(GameCanvas.instance.world.roomData != null);
        press(-6);
        waitFor(2);
        waitForPanel();
        // Six entries: up from the first wraps to the last, down from the last to the first.
        press(-1);
        assertEquals(5, GameCanvas.stateTimer);
        press(-2);
        assertEquals(0, GameCanvas.stateTimer);
    }
}
