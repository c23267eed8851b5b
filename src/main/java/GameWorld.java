import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The rooms, the player and the enemies of play. Rooms 0-12 lie in a row; chapter 1 walks them
 * right from room 0 (levels 100-112), chapter 2 walks them back left from room 12 (levels
 * 200-212).
 */
public class GameWorld {

    static final int FLOOR_Y = 180;
    static final int ROOM_COUNT = 13;
    static final int ENEMY_COUNT = 3;
    int levelId = 100;
    byte roomIndex;
    // Per room, 11 shorts an exit: 0-3 its rectangle, 4 a door (1) or an edge (0), 5 the target
    // room, 6 and 7 where the player appears there, 8 the side he enters from (0 left, 1 right),
    // 9 unused, 10 whether he walks in (0) or stands (1). Exit 0 is the left edge, back to the
    // room before; exit 1 leads on. Room 0's exit 0 is where a new game enters and room 12's
    // exit 1 leads nowhere: neither can be taken.
    short[][] roomData;
    // 2: the exit just taken; 3: the room it was taken in. 0 and 1 are unused.
    short[] roomInfo = new short[4];
    int eventStep;
    int loadProgress;
    // Set when loadCheckpoint found a save, so that loading does not start a new game.
    boolean resumed;
    Stage stage = new Stage();
    Player player = new Player();
    int[] enemyX = new int[ENEMY_COUNT];
    int[] enemyY = new int[ENEMY_COUNT];
    int[] enemyHome = new int[ENEMY_COUNT];
    int[] enemySpeed = new int[ENEMY_COUNT];
    boolean[] enemyAlive = new boolean[ENEMY_COUNT];
    int sparkX;
    int sparkY;
    int sparkTimer;

    public GameWorld() {
        GameCanvas.dialogTexts = new String[][]{
            {"格，前面就是Z组织的基地，神秘融合剂就藏在里面。", "安", "安"},
            {"安，基地里到处是他们的机器人，千万小心。", "格", "格"},
            {"放心，我的钻头能钻穿它们的装甲。", "安", "安"},
            {"融合剂是威尔家族的心血，一定要夺回来！", "格", "格"}};
    }

    static int roomWidth(int room) {
        return GameCanvas.SCREEN_WIDTH * (2 + room % 3);
    }

    public void loadResources() {
        SpriteRenderer.loadImage(1);
        SpriteRenderer.loadImage(2);
        roomData = new short[ROOM_COUNT][];
        for (int room = 0; room < ROOM_COUNT; ++room) {
            int width = roomWidth(room);
            // Odd rooms lead on through a door near their right end, even rooms at their edge.
            short[] on = room % 2 == 1
                ? new short[]{(short) (width - 64), FLOOR_Y - 48, 24, 48, 1, (short) (room + 1), 40, FLOOR_Y, 0, 0, 1}
                : new short[]{(short) (width - 8), 0, 8, GameCanvas.SCREEN_HEIGHT, 0, (short) (room + 1), 8, FLOOR_Y, 0, 0, 0};
            // Back into a door room, he appears at its door.
            short[] back = room == 0
                ? new short[]{0, 0, 0, 0, 0, 0, 8, FLOOR_Y, 0, 0, 0}
                : new short[]{0, 0, 8, GameCanvas.SCREEN_HEIGHT, 0, (short) (room - 1), (short) (roomWidth(room - 1) - (room % 2 == 0 ? 52 : 8)), FLOOR_Y, 1, 0, 0};
            if (room == ROOM_COUNT - 1) {
                on[2] = 0;
            }
            roomData[room] = new short[22];
            System.arraycopy(back, 0, roomData[room], 0, 11);
            System.arraycopy(on, 0, roomData[room], 11, 11);
        }
    }

    // One step of loading a call, the bar growing 17 px to 102.
    public boolean isLoaded() {
        loadProgress += 17;
        if (loadProgress == 17) {
            // A new game from the main menu starts at the left of room 0, event not seen.
            if (GameCanvas.previousState == GameCanvas.STATE_MAIN_MENU && !resumed) {
                roomInfo[2] = 0;
                roomInfo[3] = 0;
                Player.progress = 0;
                player.hp = player.maxHp;
            }
            resumed = false;
            loadRoom();
        } else if (loadProgress >= 102) {
            saveCheckpoint();
            return true;
        }
        return false;
    }

    public void loadRoom() {
        // levelId follows the room: 100 + room in chapter 1, 212 - room in chapter 2.
        levelId = levelId < 200 ? 100 + roomIndex : 212 - roomIndex;
        Stage.width = roomWidth(roomIndex);
        // The player appears where the exit taken leads.
        short[] exit = roomData[roomInfo[3]];
        int field = roomInfo[2] * 11;
        player.posX = exit[field + 6];
        player.posY = exit[field + 7];
        player.fromRight = exit[field + 8] != 0;
        player.speedX = 0;
        player.speedY = 0;
        player.setAction(Player.ACTION_STAND);
        Player.autoWalk = exit[field + 10] == 0;
        // Every room but the first has two enemies on the floor and one in the air between them.
        for (int enemy = 0; enemy < ENEMY_COUNT; ++enemy) {
            enemyAlive[enemy] = roomIndex > 0;
            enemyHome[enemy] = enemyX[enemy] = Stage.width * (enemy + 1) / (ENEMY_COUNT + 1);
            enemyY[enemy] = enemy == 1 ? FLOOR_Y - 40 : FLOOR_Y;
            enemySpeed[enemy] = enemy == 1 ? 2 : 1;
        }
    }

    void saveCheckpoint() {
        Player.savedProgress = Player.progress;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(levelId);
            out.writeByte(roomIndex);
            out.writeShort(roomInfo[2]);
            out.writeShort(roomInfo[3]);
            out.writeInt(Player.savedProgress);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("checkpoint", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void loadCheckpoint() {
        player.hp = player.maxHp;
        try {
            RecordStore store = RecordStore.openRecordStore("checkpoint", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            levelId = in.readShort();
            roomIndex = in.readByte();
            roomInfo[2] = in.readShort();
            roomInfo[3] = in.readShort();
            Player.savedProgress = in.readInt();
            resumed = true;
        } catch (Exception e) {
            // No save yet: the new-game values stay.
        }
    }

    // The exit of that kind (0 an edge, 1 a door) whose rectangle the player stands in, or -1.
    int exitAt(int kind) {
        short[] data = roomData[roomIndex];
        for (int exit = 0; exit < 2; ++exit) {
            int field = exit * 11;
            if (data[field + 4] == kind && player.posX + 8 > data[field] && player.posX - 8 < data[field] + data[field + 2]
                    && player.posY > data[field + 1] && player.posY - player.height() < data[field + 1] + data[field + 3]) {
                return exit;
            }
        }
        return -1;
    }

    void takeExit(int exit) {
        roomInfo[2] = (short) exit;
        roomInfo[3] = roomIndex;
        GameCanvas.instance.transitionStep = 0;
        GameCanvas.setState(GameCanvas.STATE_ROUTE);
    }

    public void update() {
        player.update();
        for (int enemy = 0; enemy < ENEMY_COUNT; ++enemy) {
            if (!enemyAlive[enemy]) {
                continue;
            }
            // Each patrols 40 px either side of where it started.
            enemyX[enemy] += enemySpeed[enemy];
            if (Math.abs(enemyX[enemy] - enemyHome[enemy]) >= 40) {
                enemySpeed[enemy] = -enemySpeed[enemy];
            }
            if (Math.abs(enemyX[enemy] - player.posX) < 16 && enemyY[enemy] > player.posY - player.height() && enemyY[enemy] - 16 < player.posY) {
                // An up or down attack, or the open drill on the side it touches, destroys it;
                // anything else costs hp.
                boolean right = enemyX[enemy] > player.posX;
                if (player.action == Player.ACTION_ATTACK_UP || player.action == Player.ACTION_ATTACK_DOWN
                        || player.powered && right == player.drillRight()) {
                    enemyAlive[enemy] = false;
                    sparkX = enemyX[enemy];
                    sparkY = enemyY[enemy] - 8;
                    sparkTimer = 6;
                } else if (player.hurtTimer == 0) {
                    --player.hp;
                    player.hurtTimer = 20;
                }
            }
        }

        if (player.hp <= 0) {
            GameCanvas.instance.transitionStep = 0;
            GameCanvas.setState(GameCanvas.STATE_ROUTE);
            return;
        }

        int exit = exitAt(0);
        if (exit >= 0) {
            takeExit(exit);
        }
    }

    // The level-100 event: eventStep n shows dialog entry n - 1, and the dialog box raises
    // eventStep when an entry has been read. After the last one, or when the event has been seen,
    // play resumes.
    void stepEvent() {
        if (eventStep == 0) {
            return;
        }
        if (Player.progress > 0 || eventStep > GameCanvas.dialogTexts.length) {
            eventStep = 0;
            Player.progress = 1;
            if (GameCanvas.currentState == GameCanvas.STATE_DIALOG) {
                GameCanvas.setState(GameCanvas.STATE_GAMEPLAY);
            }
        } else if (GameCanvas.currentState != GameCanvas.STATE_DIALOG || GameCanvas.dialogIndex != eventStep - 1) {
            // setState restarts the box's reveal for each entry.
            GameCanvas.dialogIndex = (short) (eventStep - 1);
            GameCanvas.setState(GameCanvas.STATE_DIALOG);
        }
    }

    public void render(Graphics g, boolean live) {
        if (live) {
            stage.setCamera(stage.cameraXFor(player.posX), stage.cameraYFor(player.posY));
            stepEvent();
        }
        g.translate(-Stage.cameraX - g.getTranslateX(), -Stage.cameraY - g.getTranslateY());
        // The sky, then the floor in 16 px tiles of two colours, so that it shows the scrolling.
        SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 3162208, 0);
        for (int x = Stage.cameraX / 16 * 16; x < Stage.cameraX + GameCanvas.SCREEN_WIDTH; x += 16) {
            SpriteRenderer.drawRect((byte) 1, x, FLOOR_Y, 16, GameCanvas.SCREEN_HEIGHT - FLOOR_Y, true, 20, x / 16 % 2 == 0 ? 8413248 : 7360560, 0);
        }
        short[] data = roomData[roomIndex];
        if (data[15] == 1) {
            SpriteRenderer.drawRect((byte) 1, data[11], data[12], data[13], data[14], true, 20, 10518528, 1);
        }
        for (int enemy = 0; enemy < ENEMY_COUNT; ++enemy) {
            if (enemyAlive[enemy]) {
                SpriteRenderer.drawImage(2, enemyX[enemy], enemyY[enemy], Graphics.BOTTOM | Graphics.HCENTER, (byte) (enemySpeed[enemy] < 0 ? 1 : 0), 2);
            }
        }
        // He blinks while he cannot be hurt; the open drill shows on its side.
        if (player.hurtTimer % 2 == 0) {
            SpriteRenderer.drawImageRegion(1, player.posX, player.posY, 0, 0, 16, player.height(), Graphics.BOTTOM | Graphics.HCENTER, (byte) (player.facingLeft ? 1 : 0), 3);
        }
        if (player.powered) {
            SpriteRenderer.drawRect((byte) 1, player.drillRight() ? player.posX + 8 : player.posX - 16, player.posY - player.height() / 2 - 3, 8, 6, true, 20, 12632256, 3);
        }
    }

    // A short spark where an enemy was destroyed.
    public void updateEffects() {
        if (sparkTimer > 0) {
            --sparkTimer;
            SpriteRenderer.drawRoundRect((byte) 0, sparkX, sparkY, 4 + sparkTimer * 3, 4 + sparkTimer * 3, 4, 4, true, Graphics.HCENTER | Graphics.VCENTER, 16776960, 4);
        }
    }

    public void drawHud(Graphics g) {
        GameCanvas.instance.drawBorder(g, Stage.cameraX + 2, Stage.cameraY + 2, 56, 12);
        SpriteRenderer.drawRect((byte) 1, Stage.cameraX + 6, Stage.cameraY + 6, 48 * player.hp / player.maxHp, 5, true, 20, 16711680, 103);
        if (player.powered) {
            SpriteRenderer.drawOutlinedText((byte) 4, player.reverse ? "反钻" : "正钻", Stage.cameraX + 174, Stage.cameraY + 2, Graphics.TOP | Graphics.RIGHT, 16777215, 5529855, 103);
        }
    }

    public void handleKeyPressed(int key) {
        boolean onFloor = player.posY >= FLOOR_Y;
        switch (key) {
            case GameCanvas.KEY_LEFT:
            case GameCanvas.KEY_4:
                player.setAction(Player.ACTION_WALK_LEFT);
                break;
            case GameCanvas.KEY_RIGHT:
            case GameCanvas.KEY_6:
                player.setAction(Player.ACTION_WALK_RIGHT);
                break;
            case GameCanvas.KEY_UP:
            case GameCanvas.KEY_2:
                // Up jumps forward; in the air with the drill open it attacks upward.
                if (onFloor) {
                    player.setAction(Player.ACTION_JUMP);
                } else if (player.powered) {
                    player.setAction(Player.ACTION_ATTACK_UP);
                }
                break;
            case GameCanvas.KEY_DOWN:
            case GameCanvas.KEY_8:
                if (onFloor) {
                    player.setAction(Player.ACTION_CROUCH);
                }
                break;
            case GameCanvas.KEY_1:
            case GameCanvas.KEY_3:
                // Crouched, 1 and 3 attack downward; else 1 opens the forward drill, 3 the reverse.
                if (player.action == Player.ACTION_CROUCH) {
                    player.setAction(Player.ACTION_ATTACK_DOWN);
                } else {
                    player.powered = true;
                    player.reverse = key == GameCanvas.KEY_3;
                }
                break;
            case GameCanvas.KEY_5:
                int exit = exitAt(1);
                if (exit >= 0) {
                    takeExit(exit);
                }
                break;
            default:
                break;
        }
    }

    // Releasing a key stands the player.
    public void handleKeyReleased() {
        player.setAction(Player.ACTION_STAND);
    }
}
