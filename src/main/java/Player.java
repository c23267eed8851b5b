/**
 * The player: posX is the middle of his feet and posY their height, in room coordinates.
 */
public class Player {

    static final byte ACTION_STAND = 9;
    static final byte ACTION_WALK_RIGHT = 14;
    static final byte ACTION_JUMP = 15;
    static final byte ACTION_CROUCH = 16;
    static final byte ACTION_ATTACK_UP = 17;
    static final byte ACTION_ATTACK_DOWN = 18;
    static final byte ACTION_WALK_LEFT = 38;
    int posX;
    int posY = GameWorld.FLOOR_Y;
    int hp = 5;
    int maxHp = 5;
    byte action = ACTION_STAND;
    boolean fromRight;
    boolean facingLeft;
    // powered: the drill is open; reverse: it is the reverse drill, pointing behind him.
    boolean powered;
    boolean reverse;
    int speedX;
    int speedY;
    // After a hit he cannot be hurt again for this many frames.
    int hurtTimer;
    static boolean autoWalk;
    // 1 once the level-100 event has been seen.
    static int progress;
    static int savedProgress;

    public void setAction(byte newAction) {
        action = newAction;
        if (action == ACTION_WALK_RIGHT) {
            facingLeft = false;
        } else if (action == ACTION_WALK_LEFT) {
            facingLeft = true;
        } else if (action == ACTION_JUMP) {
            // A jump goes forward: 36 px up and 3 px a frame the way he faces.
            speedY = -9;
            speedX = facingLeft ? -3 : 3;
        }
    }

    // The open drill points the way he faces, the reverse one behind him.
    public boolean drillRight() {
        return facingLeft == reverse;
    }

    public int height() {
        return action == ACTION_CROUCH || action == ACTION_ATTACK_DOWN ? 12 : 24;
    }

    public void update() {
        if (action == ACTION_WALK_RIGHT) {
            posX += 3;
        } else if (action == ACTION_WALK_LEFT) {
            posX -= 3;
        }

        // In the air gravity slows the jump and brings him back to the floor.
        if (speedY != 0 || posY < GameWorld.FLOOR_Y) {
            posX += speedX;
            posY += ++speedY;
            if (posY >= GameWorld.FLOOR_Y) {
                posY = GameWorld.FLOOR_Y;
                speedX = 0;
                speedY = 0;
                if (action == ACTION_JUMP || action == ACTION_ATTACK_UP) {
                    action = ACTION_STAND;
                }
            }
        }

        posX = Math.max(8, Math.min(posX, Stage.width - 8));
        if (hurtTimer > 0) {
            --hurtTimer;
        }
    }
}
