/*
 * Runs the game's screens as a state machine on the static byte currentState, with paint doing one
 * frame of work per call and keyPressed reacting to input for the same state. Each paint starts or
 * stops the two music tracks, dispatches to the drawing or update method for the current state,
 * and then flushSprites draws everything queued through SpriteRenderer, sorted by depth. setState
 * is the usual way to change screens; it zeroes stateTimer and records previousState. stateTimer
 * is shared by every state and means different things: a frame counter in timed screens, a script
 * step in the intro, a cursor or page index in menus, and a frame counter in dialogs. Queued
 * drawing uses Stage.cameraX and Stage.cameraY plus a screen offset, so each state either
 * translates Graphics by the negated camera or moves the camera to the origin.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {

    public static byte mode = 0;
    /**
     * Track 0 plays for levels below 200 and track 1 from 200 up, as chosen in paint. Several
     * handlers create a new instance when this is null before using it.
     */
    SoundManager soundManager = new SoundManager();
    /**
     * Cleared when the game is paused with the right soft key; while false, paint stops both
     * tracks.
     */
    boolean active = true;
    /**
     * Toggled by the left and right keys on the settings screen; while true, paint and
     * drawSettingsScreen stop both tracks every frame.
     */
    boolean soundMuted;
    /**
     * Created in the constructor and holds the level, room tables, player and stage that gameplay,
     * loading and the transitions read and write.
     */
    GameWorld world;
    /**
     * Layout code throughout this class uses the literals 176, 208, 88 and 104 directly, so
     * changing these constants alone does not move anything.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    protected static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font MEDIUM_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * keyPressed switches on the raw numbers, not on these names, and treats -6 (left soft) and -5
     * (fire) alike as confirm in every menu.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_CLEAR = -11;
    /**
     * These are the character codes '0' to '9'; drawSplashImage feeds KEY_0 into keyPressed to
     * advance a splash, and the dialog accepts 53 ('5') like fire.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    /**
     * paint and keyPressed switch on these literal values, so renumbering a state means editing
     * both switches. The three negative states are the splash screens shown in order from -3.
     */
    protected static final byte STATE_SPLASH_1 = -3;
    protected static final byte STATE_SPLASH_2 = -2;
    protected static final byte STATE_SPLASH_3 = -1;
    protected static final byte STATE_INTRO_END = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_GAME_MENU = 3;
    protected static final byte STATE_SETTINGS = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_GAMEPLAY = 7;
    protected static final byte STATE_GAME_OVER = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_DIALOG = 10;
    protected static final byte STATE_BATTLE = 11;
    protected static final byte STATE_INTRO = 12;
    protected static final byte STATE_ENDING = 13;
    protected static final byte STATE_PLAY_TRANSITION = 14;
    protected static final byte STATE_ROUTE = 15;
    protected static final byte STATE_WALK_IN = 16;
    protected static final byte STATE_FADE = 17;
    protected static final byte STATE_EPILOGUE = 18;
    protected static final byte STATE_EXIT = 19;
    protected static final byte STATE_STARTUP = 20;
    protected static final byte STATE_RESET = 21;
    /**
     * Starts at the first splash. paint's gameplay branch writes 9 here directly, which leaves
     * stateTimer and previousState unchanged.
     */
    static byte currentState = -3;
    /**
     * Help and About return here through setState(previousState); Settings only returns when this
     * is 2 or 3.
     */
    static byte previousState = -1;
    /**
     * Reset to 0 by every setState. Example meanings: main menu cursor 0 to 5, game menu cursor 0
     * to 4, game-over cursor 0 to 2, help page index, intro script step, or frames elapsed in
     * splash, exit and epilogue.
     */
    static int stateTimer = 0;
    static int frameCounter = 0;
    static boolean firstRun = true;
    /**
     * Incremented once per paint by several states and by the menus, which wrap it to 0 or 1 for
     * the two-frame arrow; loading reads it modulo 2 and 4, walk-in modulo 15 and the intro's
     * first step modulo 5.
     */
    public static int animFrame = 0;
    /**
     * Set by a key press in state 0 once stateTimer is at least 40.
     */
    public static boolean exitRequested = false;
    public static boolean restartRequested = false;
    /**
     * Each entry is a source clip {x, y, width, height} into image 72; the selected set uses the
     * same rows from column 49, where the highlighted copies sit.
     */
    short[][] menuRects;
    short[][] menuRectsSelected;
    /**
     * Four clips into image 68, drawn one per step in intro steps 16 to 19.
     */
    short[][] buttonRects;
    /**
     * In startup this is the width of the red progress line and its frame counter: 0, 50, 100,
     * 150, 200, so the fifth startup paint sees 200 and moves on to the intro.
     */
    short slideOffset;
    /**
     * Grows by one per menu paint up to 14; each step reveals six more rows of the title, and the
     * menu items appear from 13. keyPressed ignores menu keys until it reaches 13.
     */
    byte revealStep;
    /**
     * textLength is refreshed by every drawTypewriterText call; textPage is the page that call
     * shows, counting from 0.
     */
    int textLength;
    int textPage;
    /**
     * Row of dialogTexts shown by the dialog box; column 0 is the spoken text and column 2 a
     * one-character speaker key checked by drawPortrait.
     */
    static short dialogIndex;
    static byte pendingTarget;
    static byte selectedSlot = -1;
    /**
     * Set by the confirm key once the last line pair is fully shown; drawDialogBox then waits out
     * its delay, clears this flag and advances world.eventStep.
     */
    static boolean textFinished = false;
    /**
     * Each box shows two lines of this many characters. The dialog key handler and drawDialogBox
     * also use the literals 20 and 10, which equal two lines and one line at the value 10.
     */
    static int CHARS_PER_LINE = 10;
    static int textColor = 0x000000;
    /**
     * drawTransitionOut counts this down and drawTransitionBars counts it up, each by one per
     * paint; the main menu sets it to 17 on any key so the first transition into play starts fully
     * black.
     */
    byte transitionStep = 17;
    /**
     * Drawn one line every 30 pixels from y 25, centred on x 88.
     */
    private static final String[] aboutLines = {"示例游戏有限公司", "客服电话：", "000-00000000 ", "客服EMAIL:", "service@company.example"};
    /**
     * Each row is read as [0] text and [2] speaker key; pageIndex and dialogIndex select what is
     * shown.
     */
    static String[][] dialogTexts;
    /**
     * Index of the first dialog line on screen; confirm advances it by two, one box's worth.
     */
    static int pageIndex = 0;
    /**
     * Intro animation parameters: panelOffset is how far the two strips have parted from the
     * centre, rowCount how many tile rows show between them, and offsetX and offsetY the shake
     * applied to those tiles.
     */
    byte panelOffset;
    byte rowCount;
    byte offsetX;
    byte offsetY;
    boolean dirty;
    /**
     * Characters revealed in the current line pair, from 0 up to twice CHARS_PER_LINE; the confirm
     * key jumps it to 20 to show the pair at once.
     */
    static byte revealCount;
    /**
     * Paged six entries at a time by drawHelpScreen. With these 33 entries pageCount is (33 - 1) /
     * 6 + 1 = 6, and the last page, starting at entry 30, shows three lines.
     */
    public static final String[] helpLines = {"游戏描述", "", "",
        "方向键左/数字键4", "向左移动", "方向键右/数字键6", "向右移动", "方向键上/数字键2", "前跳",
        "", "方向键下/数字键8", "蹲下", "", "数字键5", "开门/查看一下条", "信息",
        "", "数字键1", "打开正钻钻头", "", "数字键3", "打开反钻钻头", "",
		"在打开钻头并在跳", "起状态下按方向键",
		"上/数字键2向上攻", "击", "", "蹲下状态时按数字键", "1/数字键3向下攻击",
		"", "左软键:确定", "右软键:返回"};
    /**
     * Computed by drawHelpScreen on every paint; before the help screen has painted once it is 0,
     * and the right key on that screen then does nothing because 0 < -1 is false.
     */
    private int pageCount;
    /**
     * The left key always leaves this at 1 and the right key at 0, matching soundMuted;
     * drawSettingsScreen reads soundMuted rather than this field.
     */
    int settingsToggle = 0;
    /**
     * True from a key press until the next key release.
     */
    static boolean keyHeld;
    /**
     * Set by showNotify when returning to a paused game; paint then draws one gameplay frame,
     * switches to the pause state, and the pause branch clears it.
     */
    boolean resumeFromPause = false;

    /**
     * Sets the static instance before building the world, so the reference is already in place
     * while GameWorld is constructed.
     */
    public GameCanvas() {
        instance = this;
        world = new GameWorld();
    }

    /**
     * Because stateTimer is zeroed here, any cursor position or help page is lost on a state
     * change; calling this with the current state still overwrites previousState with that same
     * state.
     */
    public static void setState(byte newState) {
        stateTimer = 0;
        previousState = currentState;
        currentState = newState;
    }

    /**
     * Tiles image 60 in a 4 by 5 grid of 48-pixel cells, 192 by 240 pixels, which covers the 176
     * by 208 screen, then lays image 69 on top.
     */
    private void drawMapBackground() {
        for (int col = 0; col < 4; ++col) {
            for (int row = 0; row < 5; ++row) {
                // The anchor argument takes Graphics flags, as other calls pass them by name: 20
                // is TOP|LEFT, 36 BOTTOM|LEFT and 17 TOP|HCENTER.
                SpriteRenderer.drawImage(60, Stage.cameraX + col * 48, Stage.cameraY + row * 48 - 2, 20, (byte) 0, 0);
            }
        }

        // Anchored TOP|LEFT at 208 - 135 = 73 pixels below the camera's top edge.
        SpriteRenderer.drawImage(69, Stage.cameraX, Stage.cameraY + 208 - 135, 20, (byte) 0, 0);
    }

    /**
     * Shows a one-line message and exits on the eighth paint of this state: stateTimer goes 1 to 8
     * and only 8 passes the test.
     */
    private void drawExitScreen(Graphics graphics) {
        graphics.setFont(SMALL_FONT);
        String[] lines = new String[]{"正在退出游戏"};

        for (int index = 0; index < lines.length; ++index) {
            SpriteRenderer.drawOutlinedText((byte) 4, lines[index], 88, 25 + index * 20, Graphics.TOP | Graphics.HCENTER, 65535, 16711680, 1);
        }

        // Incremented before the comparison, so paints 1 to 7 only draw the message.
        if (++stateTimer > 7) {
            GameMIDlet.exitApp();
        }

    }

    /**
     * Traced from slideOffset 0: paint 1 loads world resources and grows the line to 50, paint 2
     * loads images 59 to 68 and builds buttonRects, paints 3 and 4 grow it to 150 and 200, and
     * paint 5 resets it and starts the intro.
     */
    public void updateStartup() {
        if (slideOffset == 0) {
            world.loadResources();
        }

        if (slideOffset == 50) {
            SpriteRenderer.loadImage(59);
            SpriteRenderer.loadImage(60);
            SpriteRenderer.loadImage(61);
            SpriteRenderer.loadImage(62);
            SpriteRenderer.loadImage(63);
            SpriteRenderer.loadImage(64);
            SpriteRenderer.loadImage(65);
            SpriteRenderer.loadImage(66);
            SpriteRenderer.loadImage(67);
            SpriteRenderer.loadImage(68);
            buttonRects = new short[][]{{0, 0, 63, 25}, {64, 0, 101, 40}, {0, 40, 134, 55}, {0, 95, 165, 66}};
        }

        // These are rebuilt on every frame of this state. drawGameMenu indexes menuRectsSelected
        // by the cursor, so both arrays need the same five entries.
        menuRects = new short[][]{{0, 78, 49, 13}, {0, 26, 49, 13}, {0, 39, 49, 13}, {0, 52, 49, 13}, {0, 91, 49, 13}};
        menuRectsSelected = new short[][]{{49, 78, 49, 13}, {49, 26, 49, 13}, {49, 39, 49, 13}, {49, 52, 49, 13}, {49, 91, 49, 13}};
        if (slideOffset < 176) {
            slideOffset = (short) (slideOffset + 50);
            SpriteRenderer.drawRect((byte) 1, 0, 0, 176, 208, true, 20, 0, 0);
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, 178 + Stage.cameraY, slideOffset, 1, true, 20, 16711680, 1);
        } else {
            // Resetting slideOffset here lets a later pass through this state reload resources and
            // images from the start.
            slideOffset = 0;
            animFrame = 0;
            setState(STATE_INTRO);
        }

    }

    /**
     * Draws the title reveal and, from revealStep 13, a six-item menu whose clips are computed
     * inline: item n uses source row n * 13 of image 72 and sits at y 48 + n * 20. The highlighted
     * copy from column 49 and two blinking arrows from image 73 mark the row given by stateTimer.
     */
    private void drawMainMenu(Graphics graphics) {
        drawMapBackground();
        // Image 70 shows its top revealStep * 6 rows ending at y 116; for example revealStep 5
        // draws 30 rows starting at y 86.
        SpriteRenderer.drawImageRegion(70, Stage.cameraX + 26, Stage.cameraY + 116 - revealStep * 6, 0, 0, 124, revealStep * 6, 20, (byte) 0, 1);
        // Image 71 shows its bottom revealStep * 6 rows starting at y 104; at revealStep 5 the
        // source starts at row 78 - 30 = 48.
        SpriteRenderer.drawImageRegion(71, Stage.cameraX + 26, Stage.cameraY + 104, 0, 78 - revealStep * 6, 124, revealStep * 6, 20, (byte) 0, 1);
        int item;
        if (revealStep >= 13) {
            for (item = 0; item < 6; ++item) {
                SpriteRenderer.drawImageRegion(72, Stage.cameraX + 63, Stage.cameraY + 48 + item * 20, 0, item * 13, 49, 13, 20, (byte) 0, 2);
            }

            // stateTimer is the cursor here, and keyPressed keeps it within 0 to 5, the six drawn
            // rows.
            SpriteRenderer.drawImageRegion(72, Stage.cameraX + 63, Stage.cameraY + 48 + stateTimer * 20, 49, stateTimer * 13, 49, 13, 20, (byte) 0, 3);
            // The arrows sit at x 50 and x 115, either side of the 49-pixel item at x 63, and use
            // frame animFrame of image 73, which is 7 pixels per frame.
            SpriteRenderer.drawImageRegion(73, Stage.cameraX + 50, Stage.cameraY + 51 + stateTimer * 20, 0, animFrame * 7, 7, 7, 20, (byte) 0, 3);
            SpriteRenderer.drawImageRegion(73, Stage.cameraX + 115, Stage.cameraY + 51 + stateTimer * 20, 0, animFrame * 7, 7, 7, 20, (byte) 0, 3);
            ++animFrame;
            animFrame %= 2;
        }

        // Stops at 14, one past the value that enables the items, so the reveal ends and keys stay
        // accepted.
        if (revealStep < 14) {
            ++revealStep;
        }

    }

    /**
     * Same reveal as drawMainMenu but with five items taken from menuRects, drawn at the same
     * positions as the main menu's first five.
     */
    private void drawGameMenu(Graphics graphics, int x, int y) {
        drawMapBackground();
        SpriteRenderer.drawImageRegion(70, Stage.cameraX + 26, Stage.cameraY + 116 - revealStep * 6, 0, 0, 124, revealStep * 6, 20, (byte) 0, 1);
        SpriteRenderer.drawImageRegion(71, Stage.cameraX + 26, Stage.cameraY + 104, 0, 78 - revealStep * 6, 124, revealStep * 6, 20, (byte) 0, 1);
        if (revealStep >= 13) {
            for (int item = 0; item < menuRects.length; ++item) {
                SpriteRenderer.drawImageClip(72, Stage.cameraX + 63, Stage.cameraY + 48 + item * 20, menuRects[item], 20, (byte) 0, 2);
            }

            // keyPressed wraps the cursor within 0 to 4 in this state, and setState starts it at
            // 0, which keeps the index inside the five selected clips.
            SpriteRenderer.drawImageClip(72, Stage.cameraX + 63, Stage.cameraY + 48 + stateTimer * 20, menuRectsSelected[stateTimer], 20, (byte) 0, 3);
            SpriteRenderer.drawImageRegion(73, Stage.cameraX + 50, Stage.cameraY + 51 + stateTimer * 20, 0, animFrame * 7, 7, 7, 20, (byte) 0, 3);
            SpriteRenderer.drawImageRegion(73, Stage.cameraX + 115, Stage.cameraY + 51 + stateTimer * 20, 0, animFrame * 7, 7, 7, 20, (byte) 0, 3);
            ++animFrame;
            animFrame %= 2;
        }

        if (revealStep < 14) {
            ++revealStep;
        }

    }

    /**
     * Fills directly through Graphics rather than the queue, so within the same paint everything
     * queued and drawn later by flushSprites lands on top of it.
     */
    public void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 208);
    }

    // Draws the current page of text, one character per grid cell.
    public void drawTypewriterText(int x, int y, int cols, int rows, String text, boolean outlined, int color) {
        // count is the index of the first character of textPage and total how many characters of
        // that page to draw.
        int total = 0;
        int count = this.textPage * cols * rows;
        this.textLength = text.length();
        char[] chars = text.toCharArray();
        // Example with 32 cells per page and a 70-character text: page 0 draws 0 to 31, page 2
        // starts at 64 and, since 64 + 32 > 70, draws 70 % 32 = 6 characters.
        if (count < this.textLength) {
            if (count + cols * rows > this.textLength) {
                total = this.textLength % (cols * rows);
            } else {
                total = cols * rows;
            }
        } else {
            // A page past the end falls back to the last partial page: page 5 of the same text
            // gives count 70 / 32 * 32 = 64 and total 6. When the length is an exact multiple of
            // the page, the remainder is 0 and nothing is drawn.
            count = this.textLength / (cols * rows) * (cols * rows);
            total = this.textLength % (cols * rows);
        }

        // Each character is its own text item in a grid of 18-pixel columns and 42-pixel rows;
        // with 8 columns and 4 rows, index 45 lands in column 45 % 8 = 5 and row 45 % 32 / 8 = 1.
        for (int iter = count; iter < count + total; ++iter) {
            String glyph = String.valueOf(chars[iter]);
            if (outlined) {
                SpriteRenderer.drawOutlinedText((byte) 4, glyph, x + iter % cols * 18, y + iter % (cols * rows) / cols * 42, 20, 16777215, 5529855, color);
            } else {
                SpriteRenderer.drawText((byte) 4, glyph, x + iter % cols * 18, y + iter % (cols * rows) / cols * 42, 20, 0, color);
            }
        }

    }

    /**
     * Shown by drawEpilogue in pages of 32 characters, 8 columns by 4 rows.
     */
    String epilogueText = "十年之后，代号CT的超合金机器人闪电般进攻了Z组织的各个基地，Z组织因丢失神秘融合剂，十年来机器人的装甲得不到强化这样的情形下，CT机器人迅速的将Z组织彻底瓦解，而传说CT的领导者就是当年发明神秘融合剂威尔家族的后人。";

    /**
     * Counts 150 paints and leaves on the 151st, returning to the main menu.
     */
    private void drawEpilogue() {
        // The epilogue runs 150 frames and turns the page every 30, so pages 0 to 5 are requested.
        // drawTypewriterText clamps any page past the text to its last page.
        if (++stateTimer > 150) {
            // Resetting the page lets the next epilogue start from its first page, and the origin
            // camera matches what the main menu draws against.
            this.textPage = 0;
            world.stage.setCamera(0, 0);
            setState(STATE_MAIN_MENU);
        } else {
            if (stateTimer % 30 == 0) {
                ++this.textPage;
            }

            this.drawTypewriterText(13, 18, 8, 4, this.epilogueText, true, 50);
        }
    }

    /**
     * Lasts one paint: draws the tiled background once and moves straight to the main menu.
     */
    private void drawIntroEnd() {
        drawMapBackground();
        setState(STATE_MAIN_MENU);
    }

    /**
     * Moves to state 0 without drawing, so states 17 and 0 take one paint each before the main
     * menu appears.
     */
    public void drawFadeOut(Graphics graphics) {
        setState(STATE_INTRO_END);
    }

    /**
     * Shows the image for one of the three splash states centred on a white screen through
     * Graphics directly, for 11 paints; the 12th paint advances by simulating a key press, and a
     * real key press advances at once.
     */
    private void drawSplashImage(Graphics graphics, int splash) {
        Image splashImage = null;
        switch (splash) {
            case -3:
                splashImage = SpriteRenderer.loadImage(35);
                break;
            case -2:
                splashImage = SpriteRenderer.loadImage(74);
                break;
            case -1:
                splashImage = SpriteRenderer.loadImage(5);
        }

        if (++stateTimer < 12) {
            clearScreen(graphics, 16777215);
            graphics.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // keyPressed in a splash state releases this splash's image and moves to the next
            // state, so the automatic and manual paths stay the same.
            keyPressed(KEY_0);
        }

    }

    /**
     * Set by the constructor so static code can reach the single canvas.
     */
    public static GameCanvas instance;

    /**
     * Each call renders one frame: music control first, then the state's work, then the queued
     * sprites. Most states keep their own timers, so each paint is one step of their animation.
     */
    protected void paint(Graphics graphics) {
        // Music is off during the splashes, loading and startup, while muted, and while inactive;
        // otherwise the track follows the level range.
        if (!soundMuted && (active && currentState != STATE_SPLASH_1 && currentState != STATE_SPLASH_3 && currentState != STATE_LOADING && currentState != STATE_SPLASH_2 && currentState != STATE_STARTUP)) {
            if (world.levelId < 200) {
                soundManager.play(0);
            } else {
                soundManager.play(1);
            }
        } else {
            soundManager.stop(0);
            soundManager.stop(1);
        }

        if (!active) {
            soundManager.stop(0);
            soundManager.stop(1);
        }


        // Reset to the large font every frame; states that draw small text switch to SMALL_FONT
        // themselves.
        graphics.setFont(LARGE_FONT);
        switch (GameCanvas.currentState) {
            case -3:
                drawSplashImage(graphics, STATE_SPLASH_1);
                break;
            case -2:
                drawSplashImage(graphics, STATE_SPLASH_2);
                break;
            case -1:
                drawSplashImage(graphics, STATE_SPLASH_3);
                break;
            // State 0 lasts one frame and moves on to 2; states 17 and 0 carry the end of the
            // intro script to the main menu.
            case 0:
                drawIntroEnd();
                break;
            case 1:
                ++animFrame;
                drawLoadingScreen(graphics);
                break;
            case 2:
                // The main menu does not translate, so its camera-based positions line up only
                // with the camera at the origin; the paths into this state from states 3, 8 and 18
                // set it there.
                clearScreen(graphics, 0);
                drawMainMenu(graphics);
                break;
            case 3:
                // Queued items use the camera position plus a screen offset; this translation
                // stays in effect through flushSprites, so they land at the screen offset.
                graphics.translate(-Stage.cameraX, -Stage.cameraY);
                drawGameMenu(graphics, Stage.cameraX, Stage.cameraY);
                break;
            case 4:
                graphics.translate(-Stage.cameraX, -Stage.cameraY);
                clearScreen(graphics, 0);
                drawSettingsScreen(graphics);
                graphics.setFont(SMALL_FONT);
                SpriteRenderer.drawOutlinedText((byte) 4, "确定", Stage.cameraX + 2, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                SpriteRenderer.drawOutlinedText((byte) 4, "返回", Stage.cameraX + 142, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                break;
            case 5:
                clearScreen(graphics, 0);
                drawHelpScreen(graphics);
                graphics.setFont(SMALL_FONT);
                SpriteRenderer.drawOutlinedText((byte) 4, "确定", Stage.cameraX + 2, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                SpriteRenderer.drawOutlinedText((byte) 4, "返回", Stage.cameraX + 142, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                break;
            case 6:
                // About draws its lines at screen positions, so the camera goes to the origin
                // for its soft-key labels too, as in the game-over menu.
                world.stage.setCamera(0, 0);
                clearScreen(graphics, 0);
                drawAboutScreen(graphics);
                graphics.setFont(SMALL_FONT);
                SpriteRenderer.drawOutlinedText((byte) 4, "确定", Stage.cameraX + 2, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                SpriteRenderer.drawOutlinedText((byte) 4, "返回", Stage.cameraX + 142, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                break;
            case 7:
                // Gameplay order: update the world, render it, update effects, then the HUD, all
                // queued before flushSprites.
                world.update();
                world.render(graphics, true);
                world.updateEffects();
                world.drawHud(graphics);
                ++animFrame;
                // After returning from the background, one gameplay frame is produced and the
                // state is switched to paused directly, without setState, so previousState and
                // stateTimer keep their values.
                if (resumeFromPause) {
                    GameCanvas.currentState = 9;
                }

                SpriteRenderer.drawOutlinedText((byte) 4, "菜单", Stage.cameraX + 2, Stage.cameraY + 208 - 5, Graphics.BOTTOM | Graphics.LEFT, 16777215, 5529855, 201);
                break;
            case 8:
                clearScreen(graphics, 0);
                drawGameOverMenu();
                break;
            case 9:
                // The pause label is drawn directly through Graphics, at screen centre, before the
                // queued sprites are flushed.
                graphics.setColor(16777215);
                graphics.drawString("暂 停", 88, 104, Graphics.TOP | Graphics.HCENTER);
                resumeFromPause = false;
                break;
            case 10:
                world.render(graphics, true);
                // The box is anchored at the bottom edge of the view, and 4 is the number of
                // paints before text appears.
                drawDialogBox(graphics, Stage.cameraX, Stage.cameraY + 208, 4);
                ++animFrame;
                break;
            case 11:
                // Renders the world with false as its flag and draws nothing else over it.
                world.render(graphics, false);
                ++animFrame;
                break;
            case 12:
                ++animFrame;
                drawIntro();
                break;
            // Renders the world and then the closing transition over it, which counts
            // transitionStep down to the walk-in.
            case 14:
                world.render(graphics, false);
                drawTransitionOut(graphics);
                break;
            case 15:
                drawTransitionBars(graphics);
                break;
            case 16:
                ++animFrame;
                drawWalkIn(graphics);
                break;
            case 17:
                drawFadeOut(graphics);
                break;
            case 18:
                clearScreen(graphics, 0);
                drawEpilogue();
                break;
            case 19:
                clearScreen(graphics, 0);
                drawExitScreen(graphics);
                break;
            case 20:
                updateStartup();
                break;
            // resetGame zeroes stateTimer and switches to loading, so this state lasts one paint.
            case 21:
                ++stateTimer;
                resetGame();
                break;
            default:
                break;
        }

        // Runs for every state, including the ones that draw nothing, so the queue is emptied
        // every frame.
        flushSprites(graphics);

    }

    /**
     * Moves the player onto the screen after a room loads and hands control back to gameplay. Room
     * records are read from world.roomData[roomInfo[3]] in blocks of 11 values at roomInfo[2] *
     * 11; this method reads slots 10 and 6.
     */
    private void drawWalkIn(Graphics out) {
        // The player advances every frame here, before the state checks, so movement from the
        // current action happens even on the frame that ends the walk-in.
        world.player.update();

        // Slot 10 equal to 0 selects the automatic walk: action 14 from the left until posX passes
        // 25, or action 38 from the right until posX is 60 short of the value in slot 6.
        if (world.roomData[world.roomInfo[3]][world.roomInfo[2] * 11 + 10] == 0) {
            if (!world.player.fromRight) {
                if (world.player.action != 14) {
                    world.player.setAction((byte) 14);
                }

                // On leaving, autoWalk is cleared and the player is put in action 9; in level 100
                // the event script is started at step 1.
                if (world.player.posX > 25) {
                    setState(STATE_GAMEPLAY);
                    Player.autoWalk = false;
                    world.player.setAction((byte) 9);
                    switch (world.levelId) {
                        case 100:
                            world.eventStep = 1;
                    }
                }
            } else {
                if (world.player.action != 38) {
                    world.player.setAction((byte) 38);
                }

                if (world.player.posX < world.roomData[world.roomInfo[3]][world.roomInfo[2] * 11 + 6] - 60) {
                    setState(STATE_GAMEPLAY);
                    Player.autoWalk = false;
                    world.player.setAction((byte) 9);
                    switch (world.levelId) {
                        case 100:
                            world.eventStep = 1;
                    }
                }
            }
        } else if (world.levelId != 200 && world.levelId != 201 && world.levelId != 208 && world.levelId != 209) {
            world.player.setAction((byte) 9);
            if (animFrame % 15 == 0) {
                Player.autoWalk = false;
                setState(STATE_GAMEPLAY);
            }
        } else {
            // In levels 200, 201, 208 and 209, actions 37, 34 and 35 are replaced by 36 instead of
            // forcing action 9.
            if (world.player.action == 37 || world.player.action == 34 || world.player.action == 35) {
                world.player.setAction((byte) 36);
            }

            if (animFrame % 15 == 0) {
                Player.autoWalk = false;
                setState(STATE_GAMEPLAY);
            }
        }

        world.render(out, true);
    }

    /**
     * Draws three fixed options with the cursor image beside the one at stateTimer; the camera is
     * moved to the origin each frame so these screen coordinates hold.
     */
    private void drawGameOverMenu() {
        world.stage.setCamera(0, 0);
        // Anchored BOTTOM|LEFT, so the cursor's bottom edge is at 87, 107 or 127, beside the item
        // tops at 70, 90 and 110.
        SpriteRenderer.drawImageRegion(23, 25, 87 + 20 * stateTimer, 0, 0, 15, 15, 36, (byte) 0, 1);
        SpriteRenderer.drawOutlinedText((byte) 4, "继续游戏", 88, 70, Graphics.TOP | Graphics.HCENTER, 16711680, 16777215, 1);
        SpriteRenderer.drawOutlinedText((byte) 4, "回主菜单", 88, 90, Graphics.TOP | Graphics.HCENTER, 16711680, 16777215, 1);
        SpriteRenderer.drawOutlinedText((byte) 4, "退出游戏", 88, 110, Graphics.TOP | Graphics.HCENTER, 16711680, 16777215, 1);
    }

    /**
     * Draws the loading frame: two halves of image 28 side by side, the second with transform 1,
     * the progress bar from world.loadProgress, and a row of 0 to 3 dots, until the world reports
     * loading is done.
     */
    private void drawLoadingScreen(Graphics out) {
        clearScreen(out, 0);
        out.translate(-Stage.cameraX, -Stage.cameraY);
        // The two halves alternate between source rows 0 and 16 on even and odd animFrame.
        if (animFrame % 2 == 0) {
            SpriteRenderer.drawImageRegion(28, Stage.cameraX + 31, Stage.cameraY + 110, 0, 0, 57, 16, 20, (byte) 0, 2);
            SpriteRenderer.drawImageRegion(28, Stage.cameraX + 88, Stage.cameraY + 110, 0, 0, 57, 16, 20, (byte) 1, 2);
        } else {
            SpriteRenderer.drawImageRegion(28, Stage.cameraX + 31, Stage.cameraY + 110, 0, 16, 57, 16, 20, (byte) 0, 2);
            SpriteRenderer.drawImageRegion(28, Stage.cameraX + 88, Stage.cameraY + 110, 0, 16, 57, 16, 20, (byte) 1, 2);
        }

        // The bar's width in pixels is world.loadProgress, starting at x 37 inside the frame.
        SpriteRenderer.drawRect((byte) 1, Stage.cameraX + 37, Stage.cameraY + 114, world.loadProgress, 7, true, 20, 8570930, 1);
        SpriteRenderer.drawImage(57, Stage.cameraX + 65, Stage.cameraY + 85, 20, (byte) 0, 2);

        for (int dot = 0; dot < animFrame % 4; ++dot) {
            SpriteRenderer.drawImage(58, Stage.cameraX + 106 + dot * 6, Stage.cameraY + 94, 20, (byte) 0, 2);
        }

        // On completion the camera is placed for the player's position before the closing
        // transition renders the world, and loadProgress is reset for the next load.
        if (world.isLoaded()) {
            Stage.cameraX = world.stage.cameraXFor(world.player.posX);
            Stage.cameraY = world.stage.cameraYFor(world.player.posY);
            world.loadProgress = 0;
            setState(STATE_PLAY_TRANSITION);
        }

    }

    /**
     * Plays the opening script with stateTimer as the step; each paint runs one step and most
     * steps advance by one. Step 0 waits for animFrame to reach a multiple of 5, steps 1 to 4 part
     * the strips, 4 to 15 shake the tiles, 10 to 15 flash images 61 to 66, 16 to 19 draw the
     * buttons, and 20 leaves for state 17.
     */
    private void drawIntro() {
        SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY, 176, 208, true, 20, 1842228, 0);
        switch (stateTimer) {
            case 0:
                if (animFrame % 5 == 0) {
                    ++stateTimer;
                }
                break;
            case 1:
                // panelOffset takes 12, 36, 60 and 86 on steps 1 to 4, and rowCount grows from 1
                // to 4 with it.
                panelOffset = 12;
                rowCount = 1;
                ++stateTimer;
                break;
            case 2:
                panelOffset = 36;
                rowCount = 2;
                ++stateTimer;
                break;
            case 3:
                rowCount = 3;
                panelOffset = 60;
                ++stateTimer;
                break;
            case 4:
                rowCount = 4;
                panelOffset = 86;
                // The shake alternates offsetY between -2 and 2 from step 6 to 14; step 15 leaves
                // the last value.
                offsetX = -2;
                offsetY = -2;
                ++stateTimer;
                break;
            case 5:
                rowCount = 4;
                offsetX = -2;
                offsetY = -2;
                ++stateTimer;
                break;
            case 6:
                offsetX = 0;
                offsetY = -2;
                ++stateTimer;
                break;
            case 7:
                offsetY = 2;
                ++stateTimer;
                break;
            case 8:
                offsetY = -2;
                ++stateTimer;
                break;
            case 9:
                offsetY = 2;
                ++stateTimer;
                break;
            case 10:
                offsetY = -2;
                // Images drawn inside a step show only on that step's paint; image 62 is drawn in
                // steps 11 to 15, so it stays for five paints.
                SpriteRenderer.drawImage(61, Stage.cameraX + 72, Stage.cameraY + 85, 20, (byte) 0, 2);
                ++stateTimer;
                break;
            case 11:
                offsetY = 2;
                SpriteRenderer.drawImage(62, Stage.cameraX + 41, Stage.cameraY + 70, 20, (byte) 0, 2);
                ++stateTimer;
                break;
            case 12:
                offsetY = -2;
                SpriteRenderer.drawImage(62, Stage.cameraX + 41, Stage.cameraY + 70, 20, (byte) 0, 2);
                SpriteRenderer.drawImage(63, Stage.cameraX + 60, Stage.cameraY + 74, 20, (byte) 0, 3);
                ++stateTimer;
                break;
            case 13:
                offsetY = 2;
                SpriteRenderer.drawImage(62, Stage.cameraX + 41, Stage.cameraY + 70, 20, (byte) 0, 2);
                SpriteRenderer.drawImage(64, Stage.cameraX + 49, Stage.cameraY + 61, 20, (byte) 0, 3);
                ++stateTimer;
                break;
            case 14:
                offsetY = -2;
                SpriteRenderer.drawImage(62, Stage.cameraX + 41, Stage.cameraY + 70, 20, (byte) 0, 2);
                SpriteRenderer.drawImage(65, Stage.cameraX + 30, Stage.cameraY + 56, 20, (byte) 0, 3);
                ++stateTimer;
                break;
            case 15:
                SpriteRenderer.drawImage(62, Stage.cameraX + 41, Stage.cameraY + 70, 20, (byte) 0, 2);
                SpriteRenderer.drawImage(66, Stage.cameraX + 15, Stage.cameraY + 40, 20, (byte) 0, 3);
                ++stateTimer;
                break;
            case 16:
                // buttonRects is created in updateStartup and set to null by releaseImages.
                // These steps need updateStartup to have run since the last releaseImages.
                SpriteRenderer.drawImageClip(68, Stage.cameraX + 53, Stage.cameraY + 166, buttonRects[0], 20, (byte) 0, 5);
                ++stateTimer;
                break;
            case 17:
                SpriteRenderer.drawImageClip(68, Stage.cameraX + 35, Stage.cameraY + 159, buttonRects[1], 20, (byte) 0, 5);
                ++stateTimer;
                break;
            case 18:
                SpriteRenderer.drawImageClip(68, Stage.cameraX + 18, Stage.cameraY + 153, buttonRects[2], 20, (byte) 0, 5);
                ++stateTimer;
                break;
            case 19:
                SpriteRenderer.drawImageClip(68, Stage.cameraX + 3, Stage.cameraY + 147, buttonRects[3], 20, (byte) 0, 5);
                ++stateTimer;
                break;
            case 20:
                stateTimer = 0;
                setState(STATE_FADE);
        }

        // This runs after the switch has incremented stateTimer, so the logo first appears on the
        // paint that ran step 13 and stays through step 19.
        if (stateTimer >= 14) {
            SpriteRenderer.drawImage(67, Stage.cameraX + 20, Stage.cameraY + 12, 20, (byte) 0, 4);
        }

        int col;
        for (col = 0; col < 4; ++col) {
            // Two strips of image 59 in four 52-pixel columns: the top strip is bottom-anchored at
            // 108 - panelOffset and the bottom strip starts at 110 + panelOffset. At panelOffset
            // 86 they sit at 22 and 196.
            SpriteRenderer.drawImageRegion(59, Stage.cameraX + col * 52, Stage.cameraY + 108 - panelOffset, 0, 0, 52, 24, 36, (byte) 0, 2);
            SpriteRenderer.drawImageRegion(59, Stage.cameraX + col * 52, Stage.cameraY + 110 + panelOffset, 0, 25, 52, 24, 20, (byte) 0, 2);
        }

        if (stateTimer > 0) {
            for (col = 0; col < 4; ++col) {
                for (int row = 0; row < rowCount; ++row) {
                    // Tile rows start at 106 - panelOffset and step 48 pixels; with panelOffset 86
                    // and four rows they cover y 20 to 212.
                    SpriteRenderer.drawImage(60, Stage.cameraX + col * 48 + offsetX, Stage.cameraY + 106 - panelOffset + row * 48 + offsetY, 20, (byte) 0, 1);
                }
            }
        }

    }

    /**
     * Picks one of two 20 by 19 regions of image 36 from the speaker key, bottom-anchored 38
     * pixels above y; any other key draws nothing.
     */
    public void drawPortrait(int x, int y, int status) {
        if (dialogTexts[dialogIndex][2].equals("安")) {
            SpriteRenderer.drawImageRegion(36, x + 2, y - 38, 0, 0, 20, 19, 36, (byte) 0, 5000);
        } else if (dialogTexts[dialogIndex][2].equals("格")) {
            SpriteRenderer.drawImageRegion(36, x + 2, y - 38, 21, 0, 20, 19, 36, (byte) 0, 5000);
        }

    }

    /**
     * Reveals the current line pair one character per paint after delay paints, then on finish
     * waits delay paints again before advancing the world's event step.
     */
    private void drawDialogBox(Graphics out, int x, int y, int delay) {
        if (!textFinished) {
            // Example with a 25-character text, pageIndex 0 and revealCount 14: the first line
            // shows characters 0 to 9 and the second line characters 10 to 13.
            if (stateTimer < delay) {
                revealCount = 0;
            } else {
                // Capped at 20, two full lines, which keeps the count inside byte range.
                revealCount = (byte) Math.min(++revealCount, CHARS_PER_LINE * 2);
                int length = dialogTexts[dialogIndex][0].length();
                drawPortrait(x, y, selectedSlot);
                SpriteRenderer.drawImageRegion(36, x, y, 0, 20, 176, 62, 36, (byte) 0, 4999);
                out.setFont(MEDIUM_FONT);
                // The start and end are clamped to the text length, so a short last line is cut at
                // the end of the text.
                SpriteRenderer.drawText((byte) 4, dialogTexts[dialogIndex][0].substring(Math.min(pageIndex * CHARS_PER_LINE, length), Math.min(length, pageIndex * CHARS_PER_LINE + Math.min(revealCount, CHARS_PER_LINE))), x + 25, y - 40, 20, textColor, 5001);
                // (length + 9) / 10 is the number of lines; the second line is drawn only when the
                // first is complete and a line follows pageIndex.
                if (revealCount >= 10 && pageIndex < (length + CHARS_PER_LINE - 1) / CHARS_PER_LINE - 1) {
                    SpriteRenderer.drawText((byte) 4, dialogTexts[dialogIndex][0].substring(Math.min((pageIndex + 1) * CHARS_PER_LINE, length), Math.min(length, (pageIndex + 1) * CHARS_PER_LINE + Math.min(revealCount - CHARS_PER_LINE, CHARS_PER_LINE))), x + 25, y - 20, 20, textColor, 5001);
                }
            }
        } else if (stateTimer >= delay) {
            // This branch runs after the confirm key set stateTimer to 0, so the box disappears
            // for delay paints before the next event step.
            textFinished = false;
            pageIndex = 0;
            ++world.eventStep;
        }

        // stateTimer counts 0 to 11 and then cycles from 5 to 11, so after the first delay it
        // stays above 4, the value the confirm key requires.
        stateTimer = stateTimer > 10 ? 5 : stateTimer + 1;
    }

    /**
     * Closes the screen over three phases while transitionStep counts up each paint, then loads
     * the next room and chooses where to go next. Steps 0 to 3 close red bars from top and bottom,
     * 4 to 9 shrink a centre line, and 10 to 16 fade a centre dot.
     */
    private void drawTransitionBars(Graphics ctx) {
        ctx.translate(-Stage.cameraX, -Stage.cameraY);
        int[] lineColors = new int[]{16711680, 16724787, 16737894, 16751001, 16755370, 16764108, 16777215};
        int[] dotColors = new int[]{16777215, 13421772, 11184810, 8947848, 6710886, 4473924, 2236962, 0};
        if (transitionStep < 4) {
            // At step 2 each bar is 2 * 208 / 8 = 52 pixels in: a red line with black behind it,
            // the top block bottom-anchored there and the bottom block starting at 156.
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + transitionStep * 208 / 8, 176, 1, true, 20, 16711680, 201);
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + transitionStep * 208 / 8, 176, transitionStep * 208 / 8, true, 36, 0, 200);
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + 208 - transitionStep * 208 / 8, 176, 1, true, 20, 16711680, 201);
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + 208 - transitionStep * 208 / 8, 176, transitionStep * 208 / 8, true, 20, 0, 200);
        }

        // The screen is black and the line at y 104 loses 29 pixels per step; step 6 starts at (2
        // * 176) / 6 / 2 = 29 with width 176 - 58 = 118. lineColors runs from red toward white.
        if (transitionStep >= 4 && transitionStep < 10) {
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY, 176, 208, true, 20, 0, 200);
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX + (transitionStep - 4) * 176 / 6 / 2, Stage.cameraY + 104, 176 - (transitionStep - 4) * 29, 1, true, 20, lineColors[transitionStep - 4], 201);
        }

        // A 2 by 2 dot at the centre, with dotColors running from white to black over steps 10 to
        // 16.
        if (transitionStep >= 10 && transitionStep < 17) {
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY, 176, 208, true, 20, 0, 200);
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX + 88 - 1, Stage.cameraY + 104 - 1, 2, 2, true, 20, dotColors[transitionStep - 10], 201);
        }

        // Only a living player changes rooms: slot 8 of the current room block chooses the entry
        // side and slot 5 gives the next room index.
        if (world.player.hp > 0 && transitionStep == 16) {
            if (world.roomData[world.roomIndex][world.roomInfo[2] * 11 + 8] == 0) {
                world.player.fromRight = false;
            } else {
                world.player.fromRight = true;
            }

            world.roomIndex = (byte) world.roomData[world.roomIndex][world.roomInfo[2] * 11 + 5];

            // An exception from loadRoom is caught with no action, and the sequence still reaches
            // step 17 on the next paint.
            try {
                world.loadRoom();
            } catch (Exception e) {
            }
        }

        // Step 17 picks the next screen once it is fully black. Level 112 restarts at level 200,
        // level 212 shows the epilogue, a dead player gets the menu in state 8, and otherwise
        // the level reloads through state 1.
        if (transitionStep == 17) {
            // Level 112 goes through state 21, which resets the level to 200 on its next paint.
            if (world.levelId == 112) {
                stateTimer = 0;
                setState(STATE_RESET);
            } else if (world.levelId == 212) {
                world.stage.setCamera(0, 0);

                setState(STATE_EPILOGUE);
            } else if (world.player.hp <= 0) {


                setState(STATE_GAME_OVER);
            } else {
                // The intro images are released before loading, so a later intro needs
                // updateStartup to load them again.
                releaseImages();
                setState(STATE_LOADING);
            }
        }

        // Incremented after the checks, so transitionStep holds 18 when loading starts the closing
        // transition.
        ++transitionStep;
    }

    /**
     * This frees the intro images and their clip table. buttonRects stays null until
     * updateStartup runs again.
     */
    public void releaseImages() {
        SpriteRenderer.releaseImage(33);
        SpriteRenderer.releaseImage(59);
        SpriteRenderer.releaseImage(60);
        SpriteRenderer.releaseImage(61);
        SpriteRenderer.releaseImage(62);
        SpriteRenderer.releaseImage(63);
        SpriteRenderer.releaseImage(64);
        SpriteRenderer.releaseImage(65);
        SpriteRenderer.releaseImage(66);
        SpriteRenderer.releaseImage(67);
        SpriteRenderer.releaseImage(68);
        buttonRects = null;
    }

    /**
     * Restarts from level 200, room 12, unpowered, and loads it; keyPressed in state 21 does the
     * same.
     */
    private void resetGame() {
        stateTimer = 0;
        world.levelId = 200;
        world.roomIndex = 12;
        world.player.powered = false;

        releaseImages();
        setState(STATE_LOADING);
    }

    /**
     * Plays the closing sequence in reverse over the rendered world, counting transitionStep down
     * each paint, and starts the walk-in at step 0.
     */
    private void drawTransitionOut(Graphics graphics) {
        // From step 4 up the screen is covered in black, so the world shows only while the bars of
        // steps 1 to 3 retract.
        if (transitionStep >= 4) {
            SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY, 176, 208, true, 20, 0, 200);
        }

        if (transitionStep > 0) {
            int[] lineColors = new int[]{16711680, 16724787, 16737894, 16751001, 16755370, 16764108, 16777215};
            int[] dotColors = new int[]{16777215, 13421772, 11184810, 8947848, 6710886, 4473924, 2236962, 0};
            if (transitionStep > 0 && transitionStep < 4) {
                SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + transitionStep * 208 / 8, 176, 1, true, 20, 16711680, 201);
                SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + transitionStep * 208 / 8, 176, transitionStep * 208 / 8, true, 36, 0, 200);
                SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + 208 - transitionStep * 208 / 8, 176, 1, true, 20, 16711680, 201);
                SpriteRenderer.drawRect((byte) 1, Stage.cameraX, Stage.cameraY + 208 - transitionStep * 208 / 8, 176, transitionStep * 208 / 8, true, 20, 0, 200);
            }

            if (transitionStep >= 4 && transitionStep < 10) {
                SpriteRenderer.drawRect((byte) 1, Stage.cameraX + (transitionStep - 4) * 176 / 6 / 2, Stage.cameraY + 104, 176 - (transitionStep - 4) * 29, 1, true, 20, lineColors[transitionStep - 4], 201);
            }

            if (transitionStep >= 10 && transitionStep < 17) {
                SpriteRenderer.drawRect((byte) 1, Stage.cameraX + 88 - 1, Stage.cameraY + 104 - 1, 2, 2, true, 20, dotColors[transitionStep - 10], 201);
            }
        }

        // The decrement after this check leaves transitionStep at -1 once the walk-in begins.
        if (transitionStep == 0) {
            setState(STATE_WALK_IN);
        }

        --transitionStep;
    }

    /**
     * Called after paint has moved the camera to the origin, so these fixed positions are screen
     * positions; the five lines sit at y 25 to 145.
     */
    private void drawAboutScreen(Graphics graphics) {
        graphics.setFont(SMALL_FONT);
        SpriteRenderer.drawOutlinedText((byte) 4, "关      于", 88, 4, Graphics.TOP | Graphics.HCENTER, 16777215, 5529855, 1);

        for (int index = 0; index < aboutLines.length; ++index) {
            SpriteRenderer.drawOutlinedText((byte) 4, aboutLines[index], 88, 25 + index * 30, Graphics.TOP | Graphics.HCENTER, 16777215, 5529855, 1);
        }

    }

    /**
     * Shows six helpLines per page with stateTimer as the page, plus a title and page arrows.
     */
    private void drawHelpScreen(Graphics out) {
        out.translate(-Stage.cameraX, -Stage.cameraY);
        // Recomputed each paint from the array length, so editing helpLines updates the paging.
        this.pageCount = (helpLines.length - 1) / 6 + 1;
        // Wraps an out-of-range page into range: with 6 pages, -1 becomes 5 and 7 becomes 1. The
        // keys clamp rather than wrap, so this only acts on values set elsewhere.
        if (stateTimer >= this.pageCount || stateTimer < 0) {
            stateTimer = (stateTimer + this.pageCount) % this.pageCount;
        }

        int first = stateTimer * 6;
        out.setFont(SMALL_FONT);
        SpriteRenderer.drawOutlinedText((byte) 4, "游戏帮助", 89 + Stage.cameraX, 30 + Stage.cameraY, 17, 16777215, 5529855, 111);

        // Stops at the array end, so the last page may show fewer than six lines.
        for (int row = 0; row < 6 && first + row < helpLines.length; ++row) {
            SpriteRenderer.drawOutlinedText((byte) 4, helpLines[first + row], Stage.cameraX + 88, 55 + row * 20 + Stage.cameraY, 17, 16777215, 5529855, 111);
        }

        if (stateTimer != 0) {
            // "<<" is right-anchored at x 87 and ">>" left-anchored at x 89, so they meet at the
            // centre; each shows only when a page exists in its direction.
            SpriteRenderer.drawOutlinedText((byte) 4, "<<", 87 + Stage.cameraX, 174 + Stage.cameraY, 24, 16777215, 5529855, 111);
        }

        if (stateTimer != this.pageCount - 1) {
            SpriteRenderer.drawOutlinedText((byte) 4, ">>", 89 + Stage.cameraX, 174 + Stage.cameraY, Graphics.TOP | Graphics.LEFT, 16777215, 5529855, 111);
        }

    }

    /**
     * Shows one setting, sound, with its on or off label chosen by soundMuted, which the left and
     * right keys change.
     */
    private void drawSettingsScreen(Graphics out) {
        SpriteRenderer.drawPanel((byte) 1, Stage.cameraX, Stage.cameraY, 176, 208, 20, 0, 5);
        SpriteRenderer.drawOutlinedText((byte) 4, "游戏设置", 89 + Stage.cameraX, 30 + Stage.cameraY, 17, 16777215, 5529855, 10);
        String[] sections = new String[]{"声音"};
        String[] options = new String[]{"开", "关"};

        for (int i = 0; i < sections.length; ++i) {
            SpriteRenderer.drawOutlinedText((byte) 4, sections[i], 70 + Stage.cameraX, 90 + 30 * i + Stage.cameraY, Graphics.TOP | Graphics.HCENTER, 16777215, 5529855, 10);
            // Option 0 is shown when sound is on, so the right key, which unmutes, selects the
            // first label.
            SpriteRenderer.drawOutlinedText((byte) 4, options[soundMuted ? 1 : 0], 110 + Stage.cameraX, 90 + 30 * i + Stage.cameraY, Graphics.TOP | Graphics.HCENTER, 16777215, 5529855, 10);
            if (soundMuted) {
                soundManager.stop(0);
                soundManager.stop(1);
            }
        }

    }

    /**
     * Handles a key for the current state only; in states with no case the key is ignored apart
     * from keyHeld.
     */
    public void keyPressed(int key) {
        keyHeld = true;

        switch (GameCanvas.currentState) {
            // Any key skips a splash: its image is released and the next splash, or startup after
            // the third, begins.
            case -3:
                SpriteRenderer.releaseImage(35);
                setState(STATE_SPLASH_2);
                break;
            case -2:
                SpriteRenderer.releaseImage(74);
                setState(STATE_SPLASH_3);
                break;
            case -1:
                SpriteRenderer.releaseImage(5);
                setState(STATE_STARTUP);
                break;
            case 0:
                if (stateTimer >= 40) {
                    exitRequested = true;
                    stateTimer = 0;
                }
                break;
            case 1:
            default:
                break;
            case 2:
                // Every key in the main menu, navigation included, first resets the level to 100,
                // room 0, unpowered, and the transition to 17, so only the checkpoint option
                // starts elsewhere.
                world.levelId = 100;
                world.roomIndex = 0;
                world.player.powered = false;
                transitionStep = 17;
                // Keys are ignored until the reveal has reached 13, the step at which the items
                // appear.
                if (revealStep >= 13) {
                    switch (key) {
                        case -7:
                            break;
                        case -6:
                        case -5:
                            // Cursor 0 frees the menu images and loads level 100, 1 also restores
                            // the checkpoint and saved progress, 2 to 4 open help, settings and
                            // about, and 5 closes sound and exits.
                            switch (stateTimer) {
                                case 0:
                                    // Resetting revealStep makes the title reveal replay the next
                                    // time a menu is shown.
                                    revealStep = 0;
                                    SpriteRenderer.releaseImage(60);
                                    SpriteRenderer.releaseImage(69);
                                    SpriteRenderer.releaseImage(72);
                                    SpriteRenderer.releaseImage(70);
                                    SpriteRenderer.releaseImage(71);
                                    SpriteRenderer.releaseImage(73);
                                    releaseImages();
                                    setState(STATE_LOADING);
                                    break;
                                case 1:
                                    revealStep = 0;
                                    SpriteRenderer.releaseImage(60);
                                    SpriteRenderer.releaseImage(69);
                                    SpriteRenderer.releaseImage(72);
                                    SpriteRenderer.releaseImage(70);
                                    SpriteRenderer.releaseImage(71);
                                    SpriteRenderer.releaseImage(73);
                                    world.loadCheckpoint();
                                    Player.progress = Player.savedProgress;
                                    releaseImages();
                                    setState(STATE_LOADING);
                                    break;
                                case 2:
                                    setState(STATE_HELP);
                                    stateTimer = 0;
                                    break;
                                case 3:
                                    setState(STATE_SETTINGS);
                                    stateTimer = 0;
                                    break;
                                case 4:
                                    setState(STATE_ABOUT);
                                    stateTimer = 0;
                                    break;
                                case 5:
                                    soundManager.close();
                                    setState(STATE_EXIT);
                            }
                            break;
                        case -4:
                        default:
                            break;
                        // Down and up wrap over the six rows: down from 5 goes to 0, up from 0 to
                        // 5.
                        case -2:
                            if (stateTimer < 5) {
                                ++stateTimer;
                            } else {
                                stateTimer = 0;
                            }
                            break;
                        case -1:
                            if (stateTimer > 0) {
                                --stateTimer;
                            } else {
                                stateTimer = 5;
                            }
                    }
                }
                break;
            // The game menu has five rows, 0 to 4, wrapping like the main menu. Row 0 returns to
            // play without reloading the level, and row 4 returns to the main menu with the camera
            // at the origin.
            case 3:
                if (revealStep >= 13) {
                    switch (key) {
                        case -6:
                        case -5:
                            switch (stateTimer) {
                                case 0:
                                    revealStep = 0;
                                    SpriteRenderer.releaseImage(60);
                                    SpriteRenderer.releaseImage(69);
                                    SpriteRenderer.releaseImage(72);
                                    SpriteRenderer.releaseImage(70);
                                    SpriteRenderer.releaseImage(71);
                                    SpriteRenderer.releaseImage(73);
                                    setState(STATE_GAMEPLAY);
                                    break;
                                case 1:
                                    setState(STATE_HELP);
                                    stateTimer = 0;
                                    break;
                                case 2:
                                    setState(STATE_SETTINGS);
                                    stateTimer = 0;
                                    break;
                                case 3:
                                    setState(STATE_ABOUT);
                                    stateTimer = 0;
                                    break;
                                case 4:
                                    setState(STATE_MAIN_MENU);
                                    world.stage.setCamera(0, 0);
                            }
                            break;
                        default:
                            break;
                        case -2:
                            if (stateTimer < 4) {
                                ++stateTimer;
                            } else {
                                stateTimer = 0;
                            }
                            break;
                        case -1:
                            if (stateTimer > 0) {
                                --stateTimer;
                            } else {
                                stateTimer = 4;
                            }
                    }
                }
                break;
            // Any confirm or back key leaves settings, but only when previousState is 2 or 3.
            // Right turns sound on and left turns it off.
            case 4:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        if (previousState == STATE_MAIN_MENU) {
                            setState(STATE_MAIN_MENU);
                        } else if (previousState == STATE_GAME_MENU) {
                            setState(STATE_GAME_MENU);
                        }
                        break;
                    case -4:
                        soundMuted = false;
                        if (soundManager == null) {
                            soundManager = new SoundManager();
                        }

                        if (settingsToggle == 1) {
                            --settingsToggle;
                        } else {
                            settingsToggle = 0;
                        }
                        break;
                    case -3:
                        soundMuted = true;
                        if (settingsToggle == 0) {
                            ++settingsToggle;
                        } else {
                            settingsToggle = 1;
                        }
                        break;
                    default:
                }
                break;
            // Confirm, back and clear return to the screen that opened help with the page reset;
            // left and right turn the page and stop at the first and last page.
            case 5:
                switch (key) {
                    case -11:
                    case -7:
                    case -6:
                    case -5:
                        stateTimer = 0;
                        setState(previousState);
                        break;
                    case -4:
                        if (stateTimer < pageCount - 1) {
                            ++stateTimer;
                        }
                        break;
                    case -3:
                        if (stateTimer > 0) {
                            --stateTimer;
                        }
                }
                break;
            // Confirm, back and clear return to previousState; the fall-through into the empty
            // default has no effect.
            case 6:
                switch (key) {
                    case -11:
                    case -7:
                    case -6:
                    case -5:
                        setState(previousState);
                    default:
                }
                break;
            // The world sees every gameplay key, soft keys included, before this switch reacts to
            // them.
            case 7:
                world.handleKeyPressed(key);
                switch (key) {
                    // Right soft pauses; clearing active stops the music until the pause is left.
                    case -7:
                        active = false;
                        setState(STATE_PAUSED);
                        break;
                    case -6:
                        setState(STATE_GAME_MENU);
                    default:
                }
                break;
            // Confirm acts on the cursor: 0 restores the checkpoint and reloads, 1 refills hp,
            // resets the action and goes to the main menu, and 2 exits.
            case 8:
                switch (key) {
                    case -6:
                    case -5:
                        switch (stateTimer) {
                            case 0:
                                world.loadCheckpoint();
                                Player.progress = Player.savedProgress;
                                releaseImages();
                                setState(STATE_LOADING);
                                break;
                            case 1:
                                world.player.setAction((byte) 9);
                                world.player.hp = world.player.maxHp;
                                setState(STATE_MAIN_MENU);
                                break;
                            case 2:
                                setState(STATE_EXIT);
                        }
                        break;
                    case -2:
                        // Down and up wrap over three rows: down from 2 gives 0, up from 0 gives
                        // 2.
                        stateTimer = stateTimer + 1 >= 3 ? 0 : stateTimer + 1;
                        break;
                    case -1:
                        stateTimer = stateTimer - 1 <= -1 ? 2 : stateTimer - 1;
                        break;
                    default:
                }
                break;
            // Only right soft leaves the pause, restoring active and the music.
            case 9:
                switch (key) {
                    case -7:
                        active = true;
                        if (soundManager == null) {
                            soundManager = new SoundManager();
                        }

                        setState(STATE_GAMEPLAY);
                    default:
                }
                break;
            // Fire or the '5' key advances dialog, and only once stateTimer is past 4, which
            // drawDialogBox reaches after its reveal delay.
            case 10:
                switch (key) {
                    case -6:
                        break;
                    case -5:
                    case 53:
                        if (!textFinished && stateTimer > 4) {
                            // While more than two lines remain past pageIndex, the first press
                            // completes the current pair and the second moves to the next pair.
                            // Example with 45 characters, five lines: pageIndex 0 and 2 advance,
                            // and at 4 the pair is the last.
                            if (pageIndex < (dialogTexts[dialogIndex][0].length() + CHARS_PER_LINE - 1) / CHARS_PER_LINE - 2) {
                                if (revealCount < 20) {
                                    revealCount = 20;
                                } else {
                                    pageIndex += 2;
                                    revealCount = 0;
                                }
                                break;
                            }

                            // On the last pair the first press completes it and the second marks
                            // the dialog finished, with stateTimer zeroed to time the exit delay.
                            if (revealCount < 20) {
                                revealCount = 20;
                                break;
                            }

                            textFinished = true;
                            stateTimer = 0;
                        }
                        break;
                    default:
                }
                break;
            // Left soft skips the rest of the intro script.
            case 12:
                switch (key) {
                    case -6:
                        setState(STATE_FADE);
                    default:
                }
                break;
            // A key can only arrive here before the single paint of state 21, which performs the
            // same reset through resetGame.
            case 21:
                switch (key) {
                    case -6:
                        world.levelId = 200;
                        world.roomIndex = 12;
                        world.player.powered = false;
                        releaseImages();
                        setState(STATE_LOADING);
                    default:
                }
        }

    }

    /**
     * Only gameplay forwards releases, and the world is not told which key was released.
     */
    public void keyReleased(int key) {
        keyHeld = false;
        if (GameCanvas.currentState == STATE_GAMEPLAY) {
            world.handleKeyReleased();
        }

    }

    /**
     * Draws three nested round rectangles, two outlines and a filled interior, each inset one
     * pixel further than the last.
     */
    public void drawBorder(Graphics graphics, int x, int y, int width, int height) {
        SpriteRenderer.drawRoundRect((byte) 0, x, y, width, height, 3, 3, false, Graphics.TOP | Graphics.LEFT, 16777215, 100);
        SpriteRenderer.drawRoundRect((byte) 0, x + 1, y + 1, width - 2, height - 2, 3, 3, false, Graphics.TOP | Graphics.LEFT, 9079434, 101);
        SpriteRenderer.drawRoundRect((byte) 0, x + 2, y + 2, width - 3, height - 3, 3, 3, true, Graphics.TOP | Graphics.LEFT, 1199984, 102);
    }

    // Draws all queued items in depth order and empties the queue.
    private void flushSprites(Graphics graphics) {
        // queueOrder holds indices into the queue's per-item arrays, so the sort moves only
        // indices and the items stay in place.
        sortSprites();

        for (int index = 0; index < SpriteRenderer.queueSize; ++index) {
            SpriteRenderer.render(graphics, SpriteRenderer.queueOrder[index]);
        }

        // Resetting the count empties the queue for the next frame; items queued after this are
        // drawn on the following paint.
        SpriteRenderer.queueSize = 0;
    }

    // Insertion sort of the draw queue by depth.
    private void sortSprites() {
        // The strict less-than keeps items of equal depth in the order they were queued. Example
        // with depths [5, 3, 5] and order [0, 1, 2]: the pass at 1 gives [1, 0, 2], and the pass
        // at 2 makes no move.
        for (int current = 1; current < SpriteRenderer.queueSize; ++current) {
            if (SpriteRenderer.queueDepth[SpriteRenderer.queueOrder[current]] < SpriteRenderer.queueDepth[SpriteRenderer.queueOrder[current - 1]]) {
                int item = SpriteRenderer.queueOrder[current];

                int slot = current - 1;
                // The first shift is done without a test because the if has already shown the
                // previous item is deeper; the loop ends at slot -1 before reading index -1.
                do {
                    SpriteRenderer.queueOrder[slot + 1] = SpriteRenderer.queueOrder[slot];
                } while (--slot >= 0 && SpriteRenderer.queueDepth[item] < SpriteRenderer.queueDepth[SpriteRenderer.queueOrder[slot]]);

                SpriteRenderer.queueOrder[slot + 1] = item;
            }
        }

    }

    /**
     * When the canvas is shown again in the paused state, play is resumed for one frame with music
     * held off, and paint then returns the game to pause until the right soft key.
     */
    public void showNotify() {
        if (soundManager == null) {
            soundManager = new SoundManager();
        }

        if (currentState == STATE_PAUSED) {
            setState(STATE_GAMEPLAY);
            active = false;
            resumeFromPause = true;
            repaint();
        }

    }

    /**
     * Stops the track paint would be playing; at level 109 track 0 is not stopped here.
     */
    public void hideNotify() {
        if (!soundMuted && active && currentState != STATE_SPLASH_1 && currentState != STATE_SPLASH_3 && currentState != STATE_LOADING && currentState != STATE_SPLASH_2 && currentState != STATE_STARTUP) {
            if (world.levelId < 200) {
                if (world.levelId != 109) {
                    soundManager.stop(0);
                }
            } else {
                soundManager.stop(1);
            }
        }

        // Going into the background from gameplay pauses the game, but active stays as it was.
        if (currentState == STATE_GAMEPLAY) {
            setState(STATE_PAUSED);
        }

    }
}
