import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest extends Harness {

    @Test
    public void startShowsSplashesTitleAndMainMenu() throws Exception {
        press(0);
        assertEquals(-2, GameCanvas.currentState);
        waitFor(12);
        waitFor(2);
    }
}
