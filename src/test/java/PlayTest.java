/*
 * Plays gameplay scenarios on GameCanvas.instance.world: loading and the walk-in, keypad controls,
 * enemy contact and attacks, exits by edge and door, death and retry, continue, the in-play menu
 * and pause, and a new game after a finished one. Direct changes to the world run inside serially,
 * and the enemy test calls world.update() itself, one step per call. playIn's first argument is
 * the room asserted later, such as 3 for retry and 4 for continue.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest extends Harness {

    static GameWorld world() {
        return GameCanvas.instance.world;
    }

    @Test
    public void newGameLoadsWalksInAndPlays() throws Exception {
        chooseEntry(0);
        waitFor(1);
        frames(1);
        // Loading is under way one frame in; level 100, room 0 is where a new game starts.
        assertTrue(world().loadProgress > 0);
        waitFor(14);
        assertEquals(100, world().levelId);
        assertEquals(0, world().roomIndex);
        waitFor(16);
        frames(1);
        // He walks right by himself until the dialog is read, after which autoWalk is off.
        assertEquals(Player.ACTION_WALK_RIGHT, world().player.action);
        waitFor(10);
        readDialog();
        assertTrue(world().player.posX > 25);
        assertFalse(Player.autoWalk);
    }

    @Test
    public void controlsWalkJumpCrouchAttackAndOpenTheDrill() throws Exception {
        playIn(2, 100);
        // Three frames of right move him past x 100 and scroll the camera.
        hold(-4);
        frames(3);
        release(-4);
        Player player = world().player;
        assertTrue(player.posX > 100);
        assertTrue(Stage.cameraX > 0);
        assertEquals(Player.ACTION_STAND, player.action);
        // Keypad codes are the MIDP KEY_NUM values: 49 ('1') powers the drill forward and 50 ('2')
        // jumps, so a smaller y is higher; up in the air gives the up attack.
        press(49);
        assertTrue(player.powered && !player.reverse);
        hold(50);
        frames(2);
        assertTrue(player.posY < GameWorld.FLOOR_Y);
        hold(-1);
        assertEquals(Player.ACTION_ATTACK_UP, player.action);
        // Thirty frames bring him back to the floor; 56 ('8') crouches him to height 12.
        frames(30);
        assertEquals(GameWorld.FLOOR_Y, player.posY);
        hold(56);
        assertEquals(12, player.height());
        // Holding 51 ('3') gives the down attack and releasing it stands him; a press of 51 then
        // leaves the drill powered and reversed.
        hold(51);
        assertEquals(Player.ACTION_ATTACK_DOWN, player.action);
        release(51);
        assertEquals(Player.ACTION_STAND, player.action);
        press(51);
        assertTrue(player.powered && player.reverse);
    }

    @Test
    public void enemiesHurtUnlessAnAttackOrTheDrillSideMeetsThem() throws Exception {
        playIn(2, 20);
        serially(new Runnable() {
            public void run() {
                GameWorld world = world();
                Player player = world.player;
                int home = world.enemyX[0];
                world.update();
                // One update moves enemy 0 off its start.
                assertTrue(world.enemyX[0] != home);
                // Touching costs one hp, then none while he blinks.
                player.posX = world.enemyX[0] - 10;
                world.update();
                world.update();
                assertEquals(player.maxHp - 1, player.hp);
                assertTrue(world.enemyAlive[0]);
                // The reverse drill points behind him: facing left, it meets an enemy on his right.
                player.hurtTimer = 0;
                player.powered = true;
                player.reverse = true;
                player.facingLeft = true;
                world.update();
                assertFalse(world.enemyAlive[0]);
                assertTrue(world.sparkTimer > 0);
                // The forward drill does not: it points away.
                player.reverse = false;
                player.posX = world.enemyX[2] - 10;
                world.update();
                assertTrue(world.enemyAlive[2]);
                // hp at maxHp - 2 shows this contact hurt him.
                assertEquals(player.maxHp - 2, player.hp);
                // Crouched, the down attack destroys it; in the air, the up attack the flyer.
                player.setAction(Player.ACTION_ATTACK_DOWN);
                world.update();
                assertFalse(world.enemyAlive[2]);
                player.posX = world.enemyX[1];
                // Thirty above the floor at enemy 1's x puts him in the air, where the up attack
                // reaches the flyer.
                player.posY = GameWorld.FLOOR_Y - 30;
                player.setAction(Player.ACTION_ATTACK_UP);
                world.update();
                assertFalse(world.enemyAlive[1]);
            }
        });
    }

    @Test
    public void exitsLeadOnThroughEdgesAndDoorsAndBack() throws Exception {
        playIn(0, 300);
        // Leaving room 0 by its right edge enters room 1 from the left, so fromRight is false.
        walkOut(-4);
        waitFor(16);
        assertEquals(1, world().roomIndex);
        assertFalse(world().player.fromRight);
        waitFor(7);
        // Room 1 leads on through its door: 5 there, and he stands in room 2.
        serially(new Runnable() {
            public void run() {
                // At 52 short of the room's width, 53 ('5') enters state 15 and brings him into
                // room 2 at x 40 without the walk-in.
                world().player.posX = GameWorld.roomWidth(1) - 52;
            }
        });
        press(53);
        assertEquals(15, GameCanvas.currentState);
        waitFor(16);
        assertEquals(2, world().roomIndex);
        assertFalse(Player.autoWalk);
        assertEquals(40, world().player.posX);
        waitFor(7);
        // The left edge leads back: he walks in from the right, at room 1's door.
        walkOut(-3);
        waitFor(16);
        assertEquals(1, world().roomIndex);
        assertTrue(world().player.fromRight);
        waitFor(7);
        // Coming in from the right he walks left from the door, ending more than 60 pixels short
        // of it.
        assertTrue(world().player.posX < GameWorld.roomWidth(1) - 52 - 60);
    }

    @Test
    public void deathEndsInGameOverMenuWhoseRetryLoadsTheSavedRoom() throws Exception {
        playIn(3, 20);
        serially(new Runnable() {
            public void run() {
                world().saveCheckpoint();
                world().player.hp = 1;
                world().player.posX = world().enemyX[0] - 10;
            }
        });
        waitFor(15);
        waitFor(8);
        // The game over menu has three entries: up from 0 wraps to 2, two downs go 2, 0, 1, and up
        // then fire picks entry 0, retry.
        press(-1);
        assertEquals(2, GameCanvas.stateTimer);
        press(-2, -2);
        assertEquals(1, GameCanvas.stateTimer);
        press(-1, -5);
        waitFor(14);
        assertEquals(3, world().roomIndex);
        assertEquals(world().player.maxHp, world().player.hp);
    }

    @Test
    public void continueResumesInTheRoomLastLoaded() throws Exception {
        playIn(4, 20);
        serially(new Runnable() {
            public void run() {
                world().saveCheckpoint();
            }
        });
        chooseEntry(1);
        waitFor(14);
        // Continue reloads room 4, where the checkpoint was saved; 104 matches chapter one's 100
        // plus the room.
        assertEquals(4, world().roomIndex);
        assertEquals(104, world().levelId);
        assertEquals(1, Player.progress);
    }

    @Test
    public void inPlayMenuOpensEachScreenAndPauseStopsPlay() throws Exception {
        playIn(0, 100);
        press(-6);
        waitFor(3);
        waitForPanel();
        // Each pass presses down entry times from the top, so states 5, 4 and 6 come out only if
        // returning to state 3 puts the selection back on entry 0.
        for (int entry = 1; entry <= 3; ++entry) {
            for (int step = 0; step < entry; ++step) {
                press(-2);
            }
            press(-5);
            assertEquals(new int[]{0, 5, 4, 6}[entry], GameCanvas.currentState);
            frames(1);
            press(-5);
            assertEquals(3, GameCanvas.currentState);
        }
        // Entry 0 resumes play, state 7; the right soft key pauses into state 9, clearing active,
        // and pressing it again resumes.
        press(-5);
        assertEquals(7, GameCanvas.currentState);
        press(-7);
        assertEquals(9, GameCanvas.currentState);
        assertFalse(GameCanvas.instance.active);
        press(-7);
        assertEquals(7, GameCanvas.currentState);
        assertTrue(GameCanvas.instance.active);
        // Hidden, play pauses; shown again, it comes back to the pause screen.
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.hideNotify();
            }
        });
        assertEquals(9, GameCanvas.currentState);
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.showNotify();
            }
        });
        waitFor(9);
        // The pause screen's first frame ends the resume; a key before it would be paused again.
        while (GameCanvas.instance.resumeFromPause) {
            frames(1);
        }
        // Right soft resumes and left soft reopens the menu; up from the top wraps to its last
        // entry, which leads to the main menu.
        press(-7, -6);
        waitFor(3);
        waitForPanel();
        press(-1, -5);
        assertEquals(2, GameCanvas.currentState);
    }

    @Test
    public void newGameAfterAFinishedOneStartsInRoomZero() throws Exception {
        playIn(1, 20);
        serially(new Runnable() {
            public void run() {
                // Sets up a finished game; a new game must reset level, room, position, entry side
                // and progress.
                world().levelId = 211;
                world().roomInfo[2] = 0;
                world().roomInfo[3] = 1;
                Player.progress = 1;
            }
        });
        chooseEntry(0);
        waitFor(14);
        assertEquals(0, world().roomIndex);
        assertEquals(100, world().levelId);
        assertEquals(8, world().player.posX);
        assertFalse(world().player.fromRight);
        assertEquals(0, Player.progress);
    }
}
