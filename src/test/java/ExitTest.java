/*
 * Chooses main-menu entry 5, waits for state 19, checks that the MIDlet still runs four frames
 * later, then that running ends within 40 frames.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExitTest extends Harness {

    @Test
    public void exitShowsItsMessageThenEndsTheMidlet() throws Exception {
        chooseEntry(5);
        waitFor(19);
        frames(4);
        assertTrue(GameMIDlet.running);
        for (int wait = 0; wait < 40 && GameMIDlet.running; ++wait) {
            frames(1);
        }
        assertFalse(GameMIDlet.running);
    }
}
