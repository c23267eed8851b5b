/*
 * Checks story dialogs and the chapter numbering held in world.levelId: the level 100 event at a
 * new game's start, the door into chapter two, the closing text at room 0 in chapter two, and
 * loadRoom's levelId for given chapters and rooms. setLevel writes levelId inside serially before
 * playIn, so the room loads in that chapter.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoryTest extends Harness {

    static GameWorld world() {
        return GameCanvas.instance.world;
    }

    // Presses fire until the entry is read, once the box takes keys, and counts the presses.
    static int pressesToRead(int entry) throws InterruptedException {
        int presses = 0;
        // Each press waits for stateTimer to pass 4; afterwards it waits for dialogIndex to leave
        // the entry, so the next call starts on a fresh one.
        while (!GameCanvas.textFinished) {
            while (GameCanvas.stateTimer <= 4) {
                frames(1);
            }
            press(-5);
            ++presses;
        }
        while (GameCanvas.dialogIndex == entry) {
            frames(1);
        }
        return presses;
    }

    // Picks the chapter that playIn's room is loaded in.
    static void setLevel(final int levelId) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                world().levelId = levelId;
            }
        });
    }

    @Test
    public void levelHundredEventPlaysOnceAGame() throws Exception {
        chooseEntry(0);
        waitFor(10);
        assertEquals(0, GameCanvas.dialogIndex);
        frames(10);
        // Ten frames in, the text is still revealing: some characters shown, fewer than 20.
        assertTrue(GameCanvas.revealCount > 0 && GameCanvas.revealCount < 20);
        // Entry 0 has three lines: complete two, next two, complete, end. Entry 1 has two.
        assertEquals(4, pressesToRead(0));
        assertEquals(1, GameCanvas.dialogIndex);
        assertEquals(2, pressesToRead(1));
        readDialog();
        // Reading both entries sets progress to 1 and returns eventStep to 0.
        assertEquals(1, Player.progress);
        assertEquals(0, world().eventStep);
        // On into room 1 and back: room 0 does not replay it.
        serially(new Runnable() {
            public void run() {
                world().player.posX = 330;
            }
        });
        walkOut(-4);
        waitFor(7);
        walkOut(-3);
        waitFor(16);
        waitFor(7);
        frames(3);
        // Back in room 0, state 7 shows play went on without the event.
        assertEquals(7, GameCanvas.currentState);
        assertEquals(0, world().roomIndex);
        // A new game does.
        chooseEntry(0);
        waitFor(10);
    }

    @Test
    public void levelHundredTwelveStartsChapterTwoInRoomTwelve() throws Exception {
        setLevel(100);
        playIn(11, GameWorld.roomWidth(11) - 52);
        assertEquals(111, world().levelId);
        press(53);
        waitFor(14);
        // The door in room 11 leads to level 200, room 12, and switches from track 0 to track 1.
        assertEquals(200, world().levelId);
        assertEquals(12, world().roomIndex);
        waitFor(7);
        frames(2);
        SoundManager sound = GameCanvas.instance.soundManager;
        assertEquals(javax.microedition.media.Player.STARTED, sound.players[1].getState());
        assertTrue(sound.players[0].getState() != javax.microedition.media.Player.STARTED);
        walkOut(-3);
        waitFor(14);
        assertEquals(11, world().roomIndex);
        // Going back left in chapter two gives room 11 levelId 201, not chapter one's 111.
        assertEquals(201, world().levelId);
    }

    @Test
    public void reachingRoomZeroInChapterTwoShowsTheClosingText() throws Exception {
        setLevel(200);
        playIn(1, 20);
        assertEquals(211, world().levelId);
        walkOut(-3);
        waitFor(18);
        // From room 1 into room 0 in chapter two gives 212, and its text pages start turning.
        assertEquals(212, world().levelId);
        frames(40);
        assertTrue(GameCanvas.instance.textPage > 0);
        waitFor(2);
    }

    @Test
    public void levelIdFollowsTheRoomInEachChapter() throws Exception {
        toMainMenu();
        serially(new Runnable() {
            public void run() {
                GameWorld world = world();
                // Each case is levelId before, room, levelId after loadRoom: 100 becomes 100 plus
                // the room, 200 and 207 stay in rooms 12 and 5, and 201 in room 0 becomes 212.
                int[][] cases = {{100, 12, 112}, {100, 0, 100}, {200, 12, 200}, {207, 5, 207}, {201, 0, 212}};
                for (int i = 0; i < cases.length; ++i) {
                    world.levelId = cases[i][0];
                    world.roomIndex = (byte) cases[i][1];
                    world.loadRoom();
                    assertEquals(cases[i][2], world.levelId);
                }
            }
        });
    }
}
