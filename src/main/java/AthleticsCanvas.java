/*
 * Runs a five-event athletics game on a full-screen canvas. It loads sprites, a bitmap font and
 * the saved record table, then moves between menus, event steps and result screens, all chosen by
 * the single integer screenState. runGame blocks in runLoop, where each runFrame calls updateState
 * to advance the current step by one frame and refresh to paint it through render. When keyPressed
 * stores a key, runGame turns it into an input from 0 to 4 and handleMenuInput applies it to the
 * current screen. Events write their running result into attemptResults, and handleMenuKey turns
 * finished rounds into rankings, tournament points and stored top-eight records; loadGame must run
 * first, since drawing and scoring use the sprites and tables it creates.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AthleticsCanvas extends FullCanvas {
    final int sprintStart;
    final int sprintStep;
    final int jumpStart;
    final int backgroundColor;
    /**
     * pitStart, trackLength, finishLine and eventEnd hold 308, 2024, 396 and 2200, the world x
     * where the long-jump board, the dash finish, the javelin line and the hurdles finish are
     * drawn. drawScene, updateState and the threshold calls write these numbers as literals rather
     * than reading the fields, so a distance has to be changed in those places as well.
     */
    final int pitStart;
    final int trackLength;
    final int finishLine;
    final int eventEnd;
    final int boxWidth;
    /**
     * A 92 by 54 panel whose top-left corner the constructor centers on the screen.
     */
    int panelWidth;
    int panelHeight;
    int panelX;
    int panelY;
    Image bufferImage;
    Graphics bufferGraphics;
    public Image titleImage;
    public Image logoImage;
    public Sprite grassSprite;
    public Sprite bannerSprite;
    public Sprite skySprite;
    public Sprite hurdleSprite;
    public Sprite discoSprite;
    public Sprite hillSprite;
    public Sprite scoreSprite;
    public Sprite trackSprite;
    public Sprite lineSprite;
    public Sprite lineEndSprite;
    public Sprite sandSprite;
    public Sprite pitSprite;
    public Sprite throwerSprite;
    public Sprite runnerSprite;
    public Sprite jumperSprite;
    public Sprite spareSprite;
    public Sprite javelinSprite;
    public Sprite jumpSprite;
    public Sprite jumpAirSprite;
    public Sprite cornerSprite;
    public Sprite ringSprite;
    public Sprite throwerSprite2;
    public Sprite discusSprite;
    public Sprite discusShadowSprite;
    public Sprite fieldSprite;
    public Sprite fieldEndSprite;
    /**
     * Three buttons cut from one image, one per row; drawButtons lights frame 1 of the button that
     * matches expectedKey and draws frame 0 for the others.
     */
    public Sprite[] buttonSprites;
    /**
     * Top cap, middle piece and bottom cap of the text box, cut with heights 11, 14 and 14 from
     * one image and stacked by drawBox and drawNameList.
     */
    public Sprite[] boxSprites;
    /**
     * Indexed by attemptIndex (0 to 2) on the screens shown before a field-event attempt.
     */
    static String[] attemptNames;
    static String[] eventNames;
    /**
     * Hall-of-fame names by [event][slot], eight slots per event, kept in step with recordTimes by
     * insertScore and written next to them by saveScores.
     */
    public String[][] recordNames;
    /**
     * Ten default names; only the first playerCount entries, at most 8, are played, ranked or
     * renamed.
     */
    public String[] playerNames;
    String[] mainMenuItems;
    String[] optionItems;
    String[] resultTitles;
    String pressAnyKeyText;
    /**
     * Current screen. 0 is the title menu and 1 the event list; for events, (eventIndex + 1) * 100
     * plus a step from 0 to 5 gives values such as 300 to 305; 1000 to 1004 are option, rename,
     * result and tournament screens; 5000 to 5002 are the records, standings and best-results
     * lists. updateState and render both switch on it.
     */
    int screenState;
    /**
     * Frame countdown set together with each screen. updateState lowers it by one per frame while
     * it is positive, and many steps wait for it to fall below 1 before moving on or accepting a
     * key.
     */
    int stateTimer;
    /**
     * Selected row of the current menu; each menu wraps it within its own number of rows.
     */
    int menuCursor;
    /**
     * Chooses the ground strip drawScene draws: 0 is the title scroll with no ground row, and 1 to
     * 5 are events 0 to 4, set as 1 + eventIndex by startEvent.
     */
    int phase;
    /**
     * 0, 1 or 2: which of the three buttons (left, center, right) must be pressed next to gain
     * speed.
     */
    int expectedKey;
    /**
     * Scroll distance along the track in world pixels; ground pieces, hurdles and boards are drawn
     * at their world x minus this value.
     */
    int trackPosition;
    /**
     * Player whose attempt is running; index into playerNames and second index of the per-event
     * result tables.
     */
    int playerIndex;
    /**
     * Screen size and center, kept in statics so the static helpers drawText and drawClipped can
     * read them; each constructed canvas overwrites them.
     */
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    /**
     * textY is the fixed y of the blinking press-any-key box; resultY, centerY - 25, is the y of
     * the event name list and the status boxes such as the one for the countdown.
     */
    static int textY;
    static int resultY;
    /**
     * 0 dash, 1 long jump, 2 javelin, 3 hurdles, 4 discus, matching eventNames; it is the first
     * index of every per-event table.
     */
    int eventIndex;
    int spareCount;
    /**
     * Running speed from 1 to 5: a correct key adds one, a wrong steering key resets it to 1, and
     * frames without a correct key lower it; it is 0 when the athlete has stopped.
     */
    int athleteSpeed;
    int spareValue;
    int competitionMode;
    /**
     * Screen x of the athlete's center, 50 at the start; throws move it left as the world scrolls
     * so the athlete stays put in world terms.
     */
    int athleteX;
    /**
     * Bottom of the athlete on screen, screenHeight - 22 at the start; the long jump moves it up
     * and down during the jump.
     */
    int runnerY;
    /**
     * Screen position of the thrown javelin or discus and of the javelin aim line.
     */
    int jumperX;
    int jumperY;
    /**
     * Vertical speed of the thrown object: halved per frame for the javelin, divided by 8 for the
     * discus; negative values move it up.
     */
    int jumpVelocity;
    /**
     * Blink counter running from 10 down to 0 and wrapping; blinking text is drawn only while it
     * is below 5.
     */
    int menuBlink;
    /**
     * Zero or negative shift of the scrolling lists; updateState moves it one pixel per frame.
     */
    int scrollOffset;
    /**
     * Number of players from 1 to 8; the player menus wrap it at both ends.
     */
    int playerCount;
    /**
     * 0 practice, 1 single event, 2 tournament, set by the main menu; it decides whether attempts
     * are counted, when scores are saved and what follows the results.
     */
    int menuMode;
    /**
     * In the long jump it holds the takeoff speed (1 to 5) and sets the jump timing; in the
     * javelin it swings from 35 to 55 while aiming and becomes the distance from 45 at release.
     */
    int pitchAngle;
    /**
     * Counts completed passes through all players in the field events, 0 to 2; it is cleared when
     * the round ends.
     */
    int attemptIndex;
    /**
     * Frame of the current sprite animation; its range depends on the event and pose.
     */
    int animFrame;
    /**
     * 0 waiting at the start, 1 running, 2 the event's action or finished pose, 3 hurdle jump;
     * drawAthlete picks the sprite from this and eventIndex.
     */
    int athletePose;
    int scrollDelay;
    /**
     * Run-up speed kept at javelin aim time; it becomes the scroll speed after release.
     */
    int pendingSpeed;
    /**
     * Adds 3 + athleteSpeed per update and steps the run cycle each time it reaches 12.
     */
    int animTimer;
    /**
     * In the javelin, 1 raises pitchAngle and 0 lowers it; in the discus, it counts updates
     * between spin frames, and only the zero value lets the discus run-up move.
     */
    int animReverse;
    /**
     * Frames since the last key press; when it reaches 13 - athleteSpeed the speed drops one step.
     */
    int timeout;
    int anchorTopCenter;
    int anchorBottomCenter;
    int anchorTopLeft;
    int anchorTopRight;
    int anchorBottomLeft;
    int anchorBottomRight;
    /**
     * Hall-of-fame results by [event][slot], eight slots per event, best first; 0 marks an empty
     * slot.
     */
    public int[][] recordTimes;
    /**
     * Raw result of the running attempt by [event][player]: frames elapsed for the dash and
     * hurdles, accumulated distance for the others. formatResult scales it for display.
     */
    public int[][] attemptResults;
    /**
     * Best positive result of each player over the attempts of the current round; cleared when the
     * round ends.
     */
    public int[][] bestResults;
    /**
     * Player indexes per event in finishing order, filled by sortRanking.
     */
    public int[][] rankOrder;
    /**
     * World x of the ten hurdles, from 275 for the first to 1925 for the last.
     */
    public int[] hurdlePositions;
    /**
     * 1 for each hurdle knocked over in this run; startEvent clears it.
     */
    public int[] hurdleHit;
    /**
     * Tournament player order and point totals. Both are indexed by player while points are handed
     * out, and by place after the final sort.
     */
    public int[] rankPlayerOrder;
    public int[] rankScores;
    /**
     * Needle end offsets for angles 35 to 55 (index pitchAngle - 35), used by render in screen
     * 303; x falls from 38 to 0 as y rises from 0 to 38.
     */
    public final int[] jumpArcX;
    public final int[] jumpArcY;
    /**
     * Once set, runFrame stops, runLoop returns and runGame's loop ends; resetEvent and runGame
     * clear it.
     */
    boolean exitRequested;
    /**
     * Set by markPaused, cleared by markResumed; the game thread blocks in waitWhilePaused while
     * it is true.
     */
    boolean paused;
    boolean spareFlag;
    boolean extraFlag;
    boolean eventActive;
    boolean resultReady;
    boolean rankingShown;
    /**
     * False while saveScores is working; result screens show the saving text until it turns true.
     */
    boolean scoresSaved;
    /**
     * Direction of the list auto-scroll: false moves the list up, true moves it back down to
     * offset 0.
     */
    boolean scrollReverse;
    /**
     * Graphics of the paint in progress, stored by render so the draw helpers can reach it; it is
     * only meaningful during a paint.
     */
    Graphics graphicsContext;
    MainCanvas gameFrame;
    Font smallFont;
    Font highlightFont;
    Font largeFont;
    /**
     * Monitor the paused game thread waits on; markResumed notifies it.
     */
    Object waitLock;
    private boolean inputGrabbed;
    /**
     * Set before the game itself hides the canvas (back key, rename prompt, instructions, leaving
     * runGame) so hideNotify does not open the menu a second time; showNotify clears it.
     */
    private boolean skipHideNotify;
    /**
     * Clock granularity measured at class load; runFrame never treats a frame as shorter than
     * this.
     */
    static long frameBudget;
    /**
     * Monitor for the per-frame wait; keyPressed notifies it so a key ends the wait early.
     */
    Object frameLock;
    /**
     * Raw code and game action of the first key since pendingKey was last cleared; 0 means no key
     * yet.
     */
    int pendingKey;
    int pendingAction;
    /**
     * Seeded from the clock at class load and shared by randomInt.
     */
    static Random random;
    static final int maxOffset = 45;
    /**
     * One image strip holding every glyph side by side; drawText shows one glyph at a time through
     * a clip.
     */
    static Image fontImage;
    /**
     * Glyph widths by charIndex; index 0, the fallback for unknown characters, has width 0, so
     * such characters take no space.
     */
    static final int[] charWidths;
    static final int lineHeight = 14;
    static final int lineHeightAlt = 14;
    /**
     * Start x of each glyph in the font strip, filled in the static block.
     */
    static final int[] charOffsets;

    static {
        attemptNames = new String[] { "First try", "Second try", "Final try" };
        eventNames = new String[] { "100 Meter Dash", "Long Jump", "Javelin", "110 M. Hurdles", "Discus" };
        // Measures the granularity of the system clock
        final long startTime = System.currentTimeMillis();
        long endTime;
        for (endTime = System.currentTimeMillis(); startTime == endTime; endTime = System.currentTimeMillis()) {}
        // The loop spins until the clock value changes, so the difference is the smallest step the
        // clock reports, for example 10 if it ticks in 10 ms steps.
        AthleticsCanvas.frameBudget = endTime - startTime;
        AthleticsCanvas.random = new Random(System.currentTimeMillis());
        AthleticsCanvas.fontImage = DeviceUtil.loadImage("font");
        charWidths = new int[] { 0, 8, 8, 8, 8, 8, 8, 8, 8, 4, 7, 8, 7, 10, 8, 8, 8, 8, 8, 8, 8, 8, 8, 10, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 6, 6, 6 };
        charOffsets = new int[46];
        int offset = 0;
        // Running sum: each offset is the total width of the glyphs before it, so offsets start 0,
        // 0, 8, 16 because glyph 0 is zero-wide.
        for (int i = 0; i < 46; ++i) {
            AthleticsCanvas.charOffsets[i] = offset;
            offset += AthleticsCanvas.charWidths[i];
        }
    }
    
    /**
     * Sets fixed layout values and screen-size statics only; sprites, fonts and tables are created
     * by loadGame, so painting before loadGame would reach null sprites.
     */
    AthleticsCanvas(final MainCanvas gameFrame) {
        this.sprintStart = 10;
        this.sprintStep = 4;
        this.jumpStart = 50;
        this.backgroundColor = 12143;
        this.pitStart = 308;
        this.trackLength = 2024;
        this.finishLine = 396;
        this.eventEnd = 2200;
        this.boxWidth = 88;
        this.panelWidth = 92;
        this.panelHeight = 54;
        // (width - 92) >> 1 centers the panel; on a 128-pixel-wide screen panelX is 18.
        this.panelX = this.getWidth() - this.panelWidth >> 1;
        // Vertical center plus 3 pixels; on a 128-pixel-high screen (128 - 54) >> 1 = 37, so
        // panelY is 40.
        this.panelY = (this.getHeight() - this.panelHeight >> 1) + 3;
        this.playerNames = new String[] { "Player 1", "Player 2", "Player 3", "Player 4", "Player 5", "Player 6", "Player 7", "Player 8", "Player 9", "Player 10" };
        this.mainMenuItems = new String[] { "Practice", "Single event", "Tournament!", "Hall of fame", "Instructions", "Main menu" };
        this.optionItems = new String[] { "Try again", "Select event", "Main menu", "Players", "Rename players", "Start!" };
        this.resultTitles = new String[] { "World record:", "Final standings", "Saving...", "Best results:" };
        this.pressAnyKeyText = "Press any key";
        this.phase = 0;
        this.playerIndex = 0;
        this.eventIndex = 0;
        this.competitionMode = 0;
        this.menuBlink = 10;
        this.playerCount = 1;
        this.animTimer = 0;
        this.anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
        this.anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
        this.anchorTopLeft = Graphics.TOP | Graphics.LEFT;
        this.anchorTopRight = Graphics.TOP | Graphics.RIGHT;
        this.anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
        this.anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
        // 21 entries each, one per whole degree from 35 to 55, indexed by pitchAngle - 35.
        this.jumpArcX = new int[] { 38, 38, 38, 37, 36, 35, 34, 32, 31, 29, 27, 25, 22, 20, 17, 15, 12, 9, 6, 3, 0 };
        this.jumpArcY = new int[] { 0, 3, 6, 9, 12, 15, 17, 20, 22, 25, 27, 29, 31, 32, 34, 35, 36, 37, 38, 38, 38 };
        this.eventActive = false;
        this.resultReady = false;
        this.rankingShown = false;
        this.waitLock = new Object();
        this.inputGrabbed = true;
        this.skipHideNotify = false;
        this.frameLock = new Object();
        // Screen size is read once here and used by all later drawing, so a later size change is
        // not picked up.
        AthleticsCanvas.screenWidth = this.getWidth();
        AthleticsCanvas.screenHeight = this.getHeight();
        AthleticsCanvas.centerX = AthleticsCanvas.screenWidth >> 1;
        AthleticsCanvas.centerY = AthleticsCanvas.screenHeight >> 1;
        this.gameFrame = gameFrame;
        AthleticsCanvas.textY = 37;
        // centerY minus one 14-pixel line minus 11; on a 128-pixel-high screen this is 64 - 25 =
        // 39.
        AthleticsCanvas.resultY = AthleticsCanvas.centerY - 14 - 11;
    }
    
    void vibrate(final int duration) {
        SoundPlayer.vibrate(duration);
    }
    
    protected void markPaused() {
        this.paused = true;
    }
    
    /**
     * Wakes every thread waiting in waitWhilePaused so it rechecks the flags at once instead of
     * after its 5-second wait.
     */
    protected void markResumed() {
        this.paused = false;
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
    }
    
    protected void requestExit() {
        this.exitRequested = true;
    }
    
    /**
     * Blocks the calling thread while paused and no exit is requested. Each wait lasts at most 5
     * seconds, so the flags are rechecked even without a notify; an interrupt ends the loop
     * through the catch.
     */
    protected void waitWhilePaused() {
        try {
            while (!this.exitRequested && this.paused) {
                synchronized (this.waitLock) {
                    this.waitLock.wait(5000L);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The platform calls this when the canvas stops being shown. Unless the game caused the change
     * itself, the menu frame is shown from here; pausing happens in both cases.
     */
    protected void hideNotify() {
        if (!this.skipHideNotify) {
            this.gameFrame.showMenuFrom(this);
        }
        this.markPaused();
    }
    
    /**
     * Resumes the game thread and rearms the menu on the next hide.
     */
    protected void showNotify() {
        this.markResumed();
        this.skipHideNotify = false;
    }
    
    /**
     * Advances the loading progress by one step and asks for garbage collection between large
     * asset loads.
     */
    void collectGarbage() {
        MainCanvas.incrementProgress();
        System.gc();
    }
    
    Image[] loadImages() {
        return new Image[0];
    }
    
    void update() {
    }
    
    /**
     * Builds the back buffer, tables, fonts, sounds and sprites in order, then loads the saved
     * records and shows the title. The progress maximum 24 equals the number of collectGarbage
     * calls below. An exception at any step ends loading there without a report, and the steps
     * after it, including loadScores and the switch to the title, do not run.
     */
    public void loadGame() {
        try {
            MainCanvas.setProgressMax(24);
            this.bufferImage = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = this.bufferImage.getGraphics();
            this.recordTimes = new int[5][8];
            this.recordNames = new String[5][8];
            this.bestResults = new int[5][8];
            this.attemptResults = new int[5][8];
            this.rankOrder = new int[5][8];
            this.rankPlayerOrder = new int[8];
            this.rankScores = new int[8];
            // All 40 slots start with a placeholder name and zero results, so loadScores only has
            // to overwrite what the store holds.
            for (int n = 0; n < 5; ++n) {
                for (int n2 = 0; n2 < 8; ++n2) {
                    this.recordTimes[n][n2] = 0;
                    this.recordNames[n][n2] = "MrG";
                    this.attemptResults[n][n2] = 0;
                    this.bestResults[n][n2] = 0;
                }
            }
            this.collectGarbage();
            this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.collectGarbage();
            this.highlightFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.collectGarbage();
            this.largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.collectGarbage();
            SoundPlayer.loadSounds();
            this.collectGarbage();
            // Sprite arguments give frame width and height, source x and y, whether the image
            // holds several frames, and the frame count.
            this.grassSprite = new Sprite(66, 43, 0, 0, false, 1, DeviceUtil.loadImage("nurzi"));
            this.collectGarbage();
            this.sandSprite = new Sprite(22, 40, 0, 0, false, 1, DeviceUtil.loadImage("hiekka"));
            this.collectGarbage();
            this.trackSprite = new Sprite(22, 40, 0, 0, false, 1, DeviceUtil.loadImage("rata"));
            this.collectGarbage();
            this.skySprite = new Sprite(128, 49, 0, 0, false, 1, DeviceUtil.loadImage("taivas"));
            this.collectGarbage();
            this.hillSprite = new Sprite(128, 36, 0, 0, false, 1, DeviceUtil.loadImage("jepaa"));
            this.scoreSprite = new Sprite(176, 21, 0, 0, false, 1, DeviceUtil.loadImage("score1"));
            this.bannerSprite = new Sprite(128, 19, 0, 0, false, 1, DeviceUtil.loadImage("banner"));
            this.collectGarbage();
            // Two hurdle frames: 0 standing and 1 knocked over.
            this.hurdleSprite = new Sprite(28, 35, 0, 0, true, 2, DeviceUtil.loadImage("aidat"));
            this.collectGarbage();
            this.pitSprite = new Sprite(44, 40, 0, 0, false, 1, DeviceUtil.loadImage("lankku"));
            this.collectGarbage();
            this.lineSprite = new Sprite(26, 40, 0, 0, false, 1, DeviceUtil.loadImage("viiva"));
            this.collectGarbage();
            this.lineEndSprite = new Sprite(26, 40, 0, 0, false, 1, DeviceUtil.loadImage("viiva"));
            this.collectGarbage();
            this.fieldSprite = new Sprite(88, 42, 0, 0, false, 1, DeviceUtil.loadImage("nurtsi"));
            this.fieldEndSprite = new Sprite(44, 42, 0, 0, false, 1, DeviceUtil.loadImage("nurtsi_end"));
            this.ringSprite = new Sprite(114, 42, 0, 0, false, 1, DeviceUtil.loadImage("rinki"));
            this.collectGarbage();
            this.cornerSprite = new Sprite(46, 46, 0, 0, false, 1, DeviceUtil.loadImage("kulma"));
            this.collectGarbage();
            // Runner, thrower and discus sheets hold 12, 12 and 8 frames; updateAthlete cycles
            // frames 0 to 11 for running and 0 to 6 for the discus spin.
            final Image jumperImage = DeviceUtil.loadImage("c1");
            this.jumperSprite = new Sprite(32, 48, 0, 0, true, 12, jumperImage);
            this.collectGarbage();
            this.javelinSprite = new Sprite(32, 48, 0, 0, false, 1, DeviceUtil.loadImage("jthrow"));
            this.collectGarbage();
            final Image throwerImage = DeviceUtil.loadImage("c2");
            this.throwerSprite = new Sprite(32, 48, 0, 0, true, 12, throwerImage);
            this.collectGarbage();
            final Image discoImage = DeviceUtil.loadImage("disco");
            this.discoSprite = new Sprite(32, 48, 0, 0, true, 8, discoImage);
            this.collectGarbage();
            final Image poseImage = DeviceUtil.loadImage("c4");
            // jumpSprite, jumpAirSprite, runnerSprite and throwerSprite2 share one image, starting
            // at x 0, 96, 192 and 160.
            this.jumpSprite = new Sprite(32, 48, 0, 0, true, 3, poseImage);
            this.collectGarbage();
            this.jumpAirSprite = new Sprite(32, 48, 96, 0, true, 2, poseImage);
            this.collectGarbage();
            this.runnerSprite = new Sprite(38, 48, 192, 0, true, 1, poseImage);
            this.collectGarbage();
            this.throwerSprite2 = new Sprite(32, 48, 160, 0, true, 1, poseImage);
            this.buttonSprites = new Sprite[3];
            final Image image = DeviceUtil.loadImage("buts");
            // The button image holds two frame columns (unlit and lit) and three rows, one row per
            // button.
            this.buttonSprites[0] = new Sprite(image.getWidth() >> 1, image.getHeight() / 3, 0, 0, true, 2, image);
            this.buttonSprites[1] = new Sprite(image.getWidth() >> 1, image.getHeight() / 3, 0, image.getHeight() / 3, true, 2, image);
            this.buttonSprites[2] = new Sprite(image.getWidth() >> 1, image.getHeight() / 3, 0, image.getHeight() * 2 / 3, true, 2, image);
            this.boxSprites = new Sprite[3];
            final Image image2 = DeviceUtil.loadImage("boxi");
            // The box image is cut at heights 11, 14 and 14 from y 0, 11 and 25.
            this.boxSprites[0] = new Sprite(image2.getWidth(), 11, 0, 0, false, 1, image2);
            this.boxSprites[1] = new Sprite(image2.getWidth(), 14, 0, 11, false, 1, image2);
            this.boxSprites[2] = new Sprite(image2.getWidth(), 14, 0, 25, false, 1, image2);
            this.discusSprite = new Sprite(10, 7, 0, 0, false, 1, DeviceUtil.loadImage("discus"));
            this.discusShadowSprite = new Sprite(8, 4, 0, 0, false, 1, DeviceUtil.loadImage("dshad"));
            this.hurdleHit = new int[10];
            this.hurdlePositions = new int[10];
            for (int n3 = 0; n3 < 10; ++n3) {
                // (3 + 2n) * 2200 / 24 spaces the hurdles evenly: 275 for n = 0, 458 for n = 1,
                // 1925 for n = 9.
                this.hurdlePositions[n3] = (3 + n3 + n3) * 2200 / 24;
            }
            this.collectGarbage();
            this.loadScores();
            // Title screen with a 40-frame timer.
            this.setNextScreen(0, 40);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Multiplies a raw result by an event factor over 256; for event 0 a raw 300 gives 300 * 380
     * >> 8 = 445. Unknown events are returned unchanged.
     */
    private int scaleByEvent(final int eventIndex, final int raw) {
        int scaled;
        if (eventIndex == 0) {
            scaled = raw * 380;
        }
        else if (eventIndex == 1) {
            scaled = raw * 395;
        }
        else if (eventIndex == 2) {
            scaled = raw * 370;
        }
        else if (eventIndex == 3) {
            scaled = raw * 448;
        }
        else if (eventIndex == 4) {
            scaled = raw * 206;
        }
        else {
            scaled = raw;
        }
        return scaled >> 8;
    }
    
    /**
     * Turns a raw result into display text from the scaled value; any event index outside 0 to 4
     * gives the empty string, which drawScene reads as no score bar.
     */
    public String formatResult(final int eventIndex, final int raw) {
        String text = "";
        final int scaled = this.scaleByEvent(eventIndex, raw);
        switch (eventIndex) {
            case 0:
            case 3: {
                // Timed events show the quotient and remainder by 60 as two zero-padded fields:
                // scaled 445 gives 07:25.
                final int remainder = scaled % 60;
                final int minutes = scaled / 60;
                String remainderText;
                if (remainder < 10) {
                    remainderText = "0" + remainder;
                }
                else {
                    remainderText = "" + remainder;
                }
                String minutesText;
                if (minutes < 10) {
                    minutesText = "0" + minutes;
                }
                else {
                    minutesText = "" + minutes;
                }
                text = minutesText + ":" + remainderText;
                break;
            }
            case 1: {
                // Half the scaled value in hundredths: raw 200 scales to 200 * 395 >> 8 = 308,
                // halved to 154, shown as 1.54 m.
                final int halved = scaled >> 1;
                final int cents = halved % 100;
                final int meters = halved / 100;
                String centsText;
                if (cents < 10) {
                    centsText = "0" + cents;
                }
                else {
                    centsText = "" + cents;
                }
                text = meters + "." + centsText + " m";
                break;
            }
            case 2: {
                // Raw 100 scales to 144, shown as 36 m; the discus uses 206 / 256 and divides by
                // 5, so raw 100 gives 80 and 16 m.
                text = scaled / 4 + " m";
                break;
            }
            case 4: {
                text = scaled / 5 + " m";
                break;
            }
        }
        return text;
    }
    
    /**
     * Draws a box tall enough for all lines, with its first text row at y and centered on the
     * screen.
     */
    public void drawNameList(final String[] lines, final int y) {
        final int x = AthleticsCanvas.screenWidth >> 1;
        // The top cap sits just above y, one middle piece per entry follows, then the bottom cap.
        this.boxSprites[0].drawFrame(this.graphicsContext, 0, x, y - this.boxSprites[0].height, this.anchorTopCenter);
        for (int i = 0; i < lines.length; ++i) {
            this.boxSprites[1].drawFrame(this.graphicsContext, 0, x, y + i * this.boxSprites[1].height, this.anchorTopCenter);
        }
        this.boxSprites[2].drawFrame(this.graphicsContext, 0, x, y + lines.length * this.boxSprites[1].height, this.anchorTopCenter);
        // Text rows step 15 pixels (14 plus 1) down from y.
        for (int j = 0; j < lines.length; ++j) {
            drawText(this.graphicsContext, lines[j], x, y + j * 14 + j, this.anchorTopCenter);
        }
    }
    
    /**
     * One-line box: top cap above y, a middle piece at y, bottom cap below it, with the text
     * centered at x.
     */
    public void drawBox(final String text, final int color, final int gap, final int x, final int y) {
        this.boxSprites[0].drawFrame(this.graphicsContext, 0, x, y - this.boxSprites[0].height, this.anchorTopCenter);
        this.boxSprites[1].drawFrame(this.graphicsContext, 0, x, y, this.anchorTopCenter);
        this.boxSprites[2].drawFrame(this.graphicsContext, 0, x, y + this.boxSprites[1].height, this.anchorTopCenter);
        drawText(this.graphicsContext, text, x, y, this.anchorTopCenter);
    }
    
    /**
     * Draws the scrolling backdrop in five stacked rows (sky, hills, banner, grass, then the
     * ground strip chosen by phase) and the score bar during events. In phase 0 it also advances
     * trackPosition by one per call, which is what scrolls the title backdrop.
     */
    public void drawScene(final Graphics graphics) {
        // Bottom edge of the sky row; the sky height is subtracted and added back, so the rows
        // stack down to exactly screenHeight. With row heights 40, 43, 19 and 36 on a 208-pixel
        // screen it is 70, and the later rows end at 106, 125, 168 and 208.
        final int n2 = AthleticsCanvas.screenHeight - this.trackSprite.height - this.grassSprite.height - this.bannerSprite.height - this.hillSprite.height - this.skySprite.height + this.skySprite.height;
        // Parallax layers scroll at different fractions of the track position
        int n3 = -((this.trackPosition >> 2) % this.skySprite.width);
        // Each row starts at the negative of the scroll modulo the tile width and repeats until
        // past the right edge; sky at trackPosition 600 gives (600 >> 2) % 128 = 22, so the first
        // tile is at -22.
        while (n3 < AthleticsCanvas.screenWidth) {
            this.skySprite.drawFrame(graphics, 0, n3, n2, this.anchorBottomLeft);
            n3 += this.skySprite.width;
        }
        final int n4 = n2 + this.hillSprite.height;
        // Hills move at 3/8 of trackPosition, the banner at 1/2 and the grass at the full rate, so
        // nearer rows slide faster.
        int n5 = -((this.trackPosition * 3 >> 3) % this.hillSprite.width);
        while (n5 < AthleticsCanvas.screenWidth) {
            this.hillSprite.drawFrame(graphics, 0, n5, n4, this.anchorBottomLeft);
            n5 += this.hillSprite.width;
        }
        final int n6 = n4 + this.bannerSprite.height;
        int n7 = -((this.trackPosition >> 1) % this.bannerSprite.width);
        while (n7 < AthleticsCanvas.screenWidth) {
            this.bannerSprite.drawFrame(graphics, 0, n7, n6, this.anchorBottomLeft);
            n7 += this.bannerSprite.width;
        }
        final int n8 = n6 + this.grassSprite.height;
        int n9 = -(this.trackPosition % this.grassSprite.width);
        while (n9 < AthleticsCanvas.screenWidth) {
            this.grassSprite.drawFrame(graphics, 0, n9, n8, this.anchorBottomLeft);
            n9 += this.grassSprite.width;
        }
        int n10 = n8 + this.trackSprite.height;
        switch (this.phase) {
            case 0: {
                // The title screen has no ground strip; this increment drives the title parallax.
                ++this.trackPosition;
                break;
            }
            case 1: {
                // While the start area is on screen (trackPosition up to 22 + 22 + 26 = 70 with
                // the tiles loadGame creates), two track tiles and the start line are pinned to
                // world x 0, 22 and 44, and tiling continues from screen x 70 - trackPosition.
                int n22 = -(this.trackPosition % this.trackSprite.width);
                if (this.trackSprite.width + this.trackSprite.width + this.lineSprite.width - this.trackPosition >= 0) {
                    this.trackSprite.drawFrame(graphics, 0, -this.trackPosition, n10, this.anchorBottomLeft);
                    this.trackSprite.drawFrame(graphics, 0, this.trackSprite.width - this.trackPosition, n10, this.anchorBottomLeft);
                    this.lineSprite.drawFrame(graphics, 0, this.trackSprite.width + this.trackSprite.width - this.trackPosition, n10, this.anchorBottomLeft);
                    n22 = this.trackSprite.width + this.trackSprite.width + this.lineSprite.width - this.trackPosition;
                }
                // Track tiles stop at world 2024; once that point is within one screen width the
                // finish line is drawn there and tiles after it fill the rest.
                while (n22 < AthleticsCanvas.screenWidth && this.trackPosition + n22 < 2024) {
                    this.trackSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.trackSprite.width;
                }
                if (2024 - this.trackPosition < AthleticsCanvas.screenWidth) {
                    this.lineSprite.drawFrame(graphics, 0, 2024 - this.trackPosition, n10, this.anchorBottomLeft);
                    n22 = 2024 - this.trackPosition + this.lineSprite.width;
                }
                while (n22 < AthleticsCanvas.screenWidth) {
                    this.trackSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.trackSprite.width;
                }
                break;
            }
            case 2: {
                // Long jump: track up to the board at world 308, the board piece there, then sand
                // to the right edge.
                int n22 = -(this.trackPosition % this.trackSprite.width);
                while (n22 < AthleticsCanvas.screenWidth && n22 + this.trackPosition < 308) {
                    this.trackSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.trackSprite.width;
                }
                if (308 - this.trackPosition < AthleticsCanvas.screenWidth) {
                    this.pitSprite.drawFrame(graphics, 0, 308 - this.trackPosition, n10, this.anchorBottomLeft);
                    n22 = 308 - this.trackPosition + this.pitSprite.width;
                }
                while (n22 < AthleticsCanvas.screenWidth) {
                    this.sandSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.sandSprite.width;
                }
                break;
            }
            case 3: {
                // Javelin: track up to world 396, an end piece there, then field tiles.
                int n22 = -(this.trackPosition % this.trackSprite.width);
                while (n22 < AthleticsCanvas.screenWidth && n22 + this.trackPosition < 396) {
                    this.trackSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.trackSprite.width;
                }
                if (396 - this.trackPosition < AthleticsCanvas.screenWidth) {
                    this.fieldEndSprite.drawFrame(graphics, 0, 396 - this.trackPosition, n10, this.anchorBottomLeft);
                    n22 = 396 - this.trackPosition + this.fieldEndSprite.width;
                }
                while (n22 < AthleticsCanvas.screenWidth) {
                    this.fieldSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.fieldSprite.width;
                }
                break;
            }
            case 4: {
                // Hurdles use the dash layout with the finish at world 2200 instead of 2024.
                int n22 = -(this.trackPosition % this.trackSprite.width);
                if (this.trackSprite.width + this.trackSprite.width + this.lineSprite.width - this.trackPosition >= 0) {
                    this.trackSprite.drawFrame(graphics, 0, -this.trackPosition, n10, this.anchorBottomLeft);
                    this.trackSprite.drawFrame(graphics, 0, this.trackSprite.width - this.trackPosition, n10, this.anchorBottomLeft);
                    this.lineSprite.drawFrame(graphics, 0, this.trackSprite.width + this.trackSprite.width - this.trackPosition, n10, this.anchorBottomLeft);
                    n22 = this.trackSprite.width + this.trackSprite.width + this.lineSprite.width - this.trackPosition;
                }
                while (n22 < AthleticsCanvas.screenWidth && this.trackPosition + n22 < 2200) {
                    this.trackSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.trackSprite.width;
                }
                if (2200 - this.trackPosition < AthleticsCanvas.screenWidth) {
                    this.lineSprite.drawFrame(graphics, 0, 2200 - this.trackPosition, n10, this.anchorBottomLeft);
                    n22 = 2200 - this.trackPosition + this.lineSprite.width;
                }
                while (n22 < AthleticsCanvas.screenWidth) {
                    this.trackSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.trackSprite.width;
                }
                break;
            }
            case 5: {
                // Discus: the throwing ring starts at world 0 and field tiles follow; the ring is
                // drawn at -trackPosition even once it has scrolled off.
                int n22 = -this.trackPosition;
                this.ringSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                n22 += this.ringSprite.width;
                while (n22 < AthleticsCanvas.screenWidth) {
                    this.fieldSprite.drawFrame(graphics, 0, n22, n10, this.anchorBottomLeft);
                    n22 += this.fieldSprite.width;
                }
                break;
            }
        }
        // formatResult gives text for every event from 0 to 4, so the bar appears throughout an
        // event phase.
        String formatResult = "";
        if (this.phase >= 1 && this.phase <= 5) {
            formatResult = this.formatResult(this.eventIndex, this.attemptResults[this.eventIndex][this.playerIndex]);
        }
        if (formatResult.length() > 0) {
            // drawText draws from the bitmap font image, so the Graphics font set around it does
            // not change how this text looks.
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.scoreSprite.draw(graphics, 0, 0, this.anchorTopLeft);
            // The result is right-aligned 6 pixels from the edge and the player's name
            // left-aligned, both 4 pixels from the top over the score sprite.
            drawText(graphics, formatResult, AthleticsCanvas.screenWidth - 6, 4, this.anchorTopRight);
            drawText(graphics, this.playerNames[this.playerIndex], 6, 4, this.anchorTopLeft);
            graphics.setFont(this.smallFont);
        }
    }
    
    /**
     * serviceRepaints makes the paint finish before this returns, so updateState and render
     * alternate on the caller's thread; yield gives the input thread a chance to deliver keys.
     */
    private void refresh() {
        this.repaint();
        this.serviceRepaints();
        Thread.yield();
    }
    
    /**
     * Clears every event result and returns to the title with phase 0, so drawScene resumes the
     * title scroll from position 0.
     */
    void resetEvent() {
        this.exitRequested = false;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 8; ++j) {
                this.attemptResults[i][j] = 0;
            }
        }
        this.setNextScreen(0, 5);
        this.phase = 0;
        this.trackPosition = 0;
        this.menuCursor = 0;
        // randomInt is never negative, so the remainder is 0, 1 or 2.
        this.expectedKey = randomInt() % 3;
        this.refresh();
    }
    
    /**
     * Runs frames until a key arrives or exit is requested; clearing pendingKey first means only
     * keys pressed from now on count.
     */
    void runLoop() {
        this.pendingKey = 0;
        while (this.pendingKey == 0 && !this.exitRequested) {
            this.runFrame();
        }
    }
    
    /**
     * Runs one update and paint, then waits so that a frame takes about 50 ms. Work shorter than
     * frameBudget counts as frameBudget: with a 10 ms budget, 12 ms of work waits 38 ms and 3 ms
     * of work waits 40 ms; 50 ms or more does not wait. Returns whether a key is pending.
     */
    boolean runFrame() {
        if (this.exitRequested) {
            return false;
        }
        if (this.paused) {
            this.waitWhilePaused();
        }
        final long currentTimeMillis = System.currentTimeMillis();
        this.updateState();
        this.refresh();
        final long currentTimeMillis2 = System.currentTimeMillis();
        long n = currentTimeMillis2 - currentTimeMillis;
        if (n < AthleticsCanvas.frameBudget) {
            n = AthleticsCanvas.frameBudget;
        }
        long n2 = 50L - n;
        if (n2 < 0L) {
            n2 = 0L;
        }
        if (n2 > 0L) {
            // Waiting on frameLock rather than sleeping lets keyPressed end the wait as soon as a
            // key arrives.
            synchronized (this.frameLock) {
                try {
                    this.frameLock.wait(n2);
                }
                catch (Exception ex) {}
            }
        }
        return this.pendingKey != 0;
    }
    
    /**
     * Clears any pending key, waits up to n ms unless a key ends the wait, and reports whether a
     * key arrived; a wait exception reaches the caller.
     */
    private boolean sleepMs(final int n) throws Exception {
        if (this.paused) {
            this.waitWhilePaused();
        }
        this.pendingKey = 0;
        synchronized (this.frameLock) {
            this.frameLock.wait(n);
        }
        if (this.paused) {
            this.waitWhilePaused();
        }
        return this.pendingKey != 0;
    }
    
    /**
     * While the menu frame is the current display, keys go to it. Otherwise keys are dropped
     * during a pause, the back key pauses and opens the menu, and other keys are stored for the
     * game thread.
     */
    protected void keyPressed(final int keyCode) {
        if (Start.display.getCurrent() == this.gameFrame) {
            this.gameFrame.keyPressed(keyCode);
            return;
        }
        if (this.paused) {
            return;
        }
        if (DeviceUtil.isBackKey(keyCode)) {
            // The game opens the menu itself here, so the hideNotify that follows must not open it
            // again.
            this.skipHideNotify = true;
            this.markPaused();
            this.gameFrame.showMenuFrom(this);
        }
        else {
            // Only the first key since the game thread last cleared pendingKey is kept; later keys
            // before that are dropped but still wake the frame wait below.
            if (this.pendingKey == 0) {
                this.pendingKey = keyCode;
                try {
                    // getGameAction rejects invalid key codes with an exception; action 0 then
                    // sends runGame to its key-code switch.
                    this.pendingAction = this.getGameAction(keyCode);
                }
                catch (Exception ex) {
                    this.pendingAction = 0;
                }
            }
            synchronized (this.frameLock) {
                this.frameLock.notifyAll();
            }
        }
    }
    
    public void setNextScreen(final int screenState, final int stateTimer) {
        this.screenState = screenState;
        this.stateTimer = stateTimer;
    }
    
    /**
     * The unsigned shift clears the sign bit, giving 0 to 2^31 - 1, so callers can take remainders
     * directly.
     */
    static int randomInt() {
        return AthleticsCanvas.random.nextInt() >>> 1;
    }
    
    /**
     * Merges each player's result for one event into the eight-slot hall of fame. For each player
     * with a nonzero result it finds the first slot the result belongs in, shifts that slot and
     * those below down by one (the last entry drops out) and writes the name and result. A result
     * that fits no slot is left out.
     */
    private void insertScore(final int eventIndex) {
        for (int i = 0; i < 8; ++i) {
            // Players beyond playerCount are not merged, whatever their table slots hold.
            if (i >= this.playerCount) {
                return;
            }
            final int newScore = this.attemptResults[eventIndex][i];
            final String newName = this.playerNames[i];
            if (newScore != 0) {
                boolean inserted = false;
                for (int j = 0; j < this.recordTimes[eventIndex].length && !inserted; ++j) {
                    if (eventIndex == 0 || eventIndex == 3) {
                        // Timed events: lower is better, empty slots accept any time
                        if (this.recordTimes[eventIndex][j] < newScore && this.recordTimes[eventIndex][j] != 0) {
                            continue;
                        }
                        for (int k = this.recordTimes[eventIndex].length - 1; k > j; --k) {
                            this.recordTimes[eventIndex][k] = this.recordTimes[eventIndex][k - 1];
                            this.recordNames[eventIndex][k] = this.recordNames[eventIndex][k - 1];
                        }
                        this.recordNames[eventIndex][j] = newName;
                        this.recordTimes[eventIndex][j] = newScore;
                        inserted = true;
                    }
                    else {
                        // Distance events: larger is better, and a result equal to a stored one
                        // goes above it. Example: slots 500, 300, 0 and new 400 lands in slot 1,
                        // pushing 300 to slot 2.
                        if (this.recordTimes[eventIndex][j] > newScore) {
                            continue;
                        }
                        for (int l = this.recordTimes[eventIndex].length - 1; l > j; --l) {
                            this.recordTimes[eventIndex][l] = this.recordTimes[eventIndex][l - 1];
                            this.recordNames[eventIndex][l] = this.recordNames[eventIndex][l - 1];
                        }
                        this.recordNames[eventIndex][j] = newName;
                        this.recordTimes[eventIndex][j] = newScore;
                        inserted = true;
                    }
                }
            }
        }
    }
    
    /**
     * Writes all 40 name and result pairs, event by event, as one record. Any exception is
     * swallowed, so scoresSaved ends up true whether or not the write succeeded.
     */
    private void saveScores() {
        this.scoresSaved = false;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < this.recordTimes[i].length; ++j) {
                    dataOutputStream.writeUTF(this.recordNames[i][j]);
                    dataOutputStream.writeInt(this.recordTimes[i][j]);
                }
            }
            DeviceUtil.writeRecord("Scores", byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
        this.scoresSaved = true;
    }
    
    /**
     * Reads the pairs in the order saveScores wrote them. If reading fails, entries read before
     * the failure keep their loaded values and the rest keep what loadGame set.
     */
    private void loadScores() {
        try {
            final byte[] record = DeviceUtil.readRecord("Scores");
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < this.recordTimes[i].length; ++j) {
                    this.recordNames[i][j] = dataInputStream.readUTF();
                    this.recordTimes[i][j] = dataInputStream.readInt();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Handles a steering key during the discus spin: only inputs 0, 2 and 3 count, and select (4)
     * returns here without effect.
     */
    public void handleAttemptKey(final int action) {
        if (action != 0 && action != 2 && action != 3) {
            return;
        }
        // expectedKey says which key speeds the athlete up: 0 needs key 2 (left), 1 needs key 0
        // (up), 2 needs key 3 (right). These match the lit button in drawButtons.
        switch (this.expectedKey) {
            case 0: {
                if (action == 2) {
                    // The sound index is 8 plus the speed before the increment.
                    SoundPlayer.play(8 + this.athleteSpeed);
                    ++this.athleteSpeed;
                    break;
                }
                SoundPlayer.play(14);
                this.athleteSpeed = 1;
                break;
            }
            case 1: {
                if (action == 0) {
                    SoundPlayer.play(8 + this.athleteSpeed);
                    ++this.athleteSpeed;
                    break;
                }
                SoundPlayer.play(14);
                this.athleteSpeed = 1;
                break;
            }
            case 2: {
                if (action == 3) {
                    SoundPlayer.play(8 + this.athleteSpeed);
                    ++this.athleteSpeed;
                    break;
                }
                SoundPlayer.play(14);
                this.athleteSpeed = 1;
                break;
            }
        }
        // Speed tops out at 5; a correct key at 5 still plays its sound and picks a new button.
        if (this.athleteSpeed > 5) {
            this.athleteSpeed = 5;
        }
        // Pick a different button for the next press
        for (int previous = this.expectedKey; previous == this.expectedKey; this.expectedKey = randomInt() % 3) {}
        // A key press restarts the frame count used to drain speed.
        this.timeout = 0;
    }
    
    public boolean isPastBoard(final int lineX) {
        this.athleteX = 50;
        // athleteX is set to 50 first, so the line lies at lineX - 34 in track terms. Example: 88
        // is passed once trackPosition > 54.
        if (this.trackPosition > lineX + 16 - this.athleteX) {
            return true;
        }
        // With no line reached, speed drops one step every 13 - speed frames, for example every 8
        // frames at speed 5, and never below 1.
        if (++this.timeout >= 13 - this.athleteSpeed) {
            if (this.athleteSpeed > 1) {
                --this.athleteSpeed;
            }
            this.timeout = 0;
        }
        return false;
    }
    
    /**
     * Same steering rule as handleAttemptKey, used for the dash, long jump, javelin and hurdles.
     * Input 4 returns before the switch, so select never changes speed.
     */
    public void handleJumpKey(final int action) {
        if (action != 0 && action != 2 && action != 3) {
            return;
        }
        // Same key rule as handleAttemptKey: the key matching expectedKey speeds up by one, any
        // other steering key resets speed to 1.
        switch (this.expectedKey) {
            case 0: {
                if (action == 2) {
                    SoundPlayer.play(8 + this.athleteSpeed);
                    ++this.athleteSpeed;
                    break;
                }
                SoundPlayer.play(14);
                this.athleteSpeed = 1;
                break;
            }
            case 1: {
                if (action == 0) {
                    SoundPlayer.play(8 + this.athleteSpeed);
                    ++this.athleteSpeed;
                    break;
                }
                SoundPlayer.play(14);
                this.athleteSpeed = 1;
                break;
            }
            case 2: {
                if (action == 3) {
                    SoundPlayer.play(8 + this.athleteSpeed);
                    ++this.athleteSpeed;
                    break;
                }
                SoundPlayer.play(14);
                this.athleteSpeed = 1;
                break;
            }
        }
        if (this.athleteSpeed > 5) {
            this.athleteSpeed = 5;
        }
        // A new button is drawn until it differs from the previous one.
        for (int previous = this.expectedKey; previous == this.expectedKey; this.expectedKey = randomInt() % 3) {}
        this.timeout = 0;
    }
    
    /**
     * Checks whether the athlete has crossed the line at world lineX and otherwise drains speed
     * over time like isPastBoard.
     */
    public boolean checkLanding(final int lineX, final boolean endEvent) {
        this.athleteX = 50;
        // Same lineX - 34 threshold as isPastBoard. Example: 2024 is crossed at trackPosition > 1990.
        if (this.trackPosition > lineX + 16 - this.athleteX) {
            if (endEvent) {
                return true;
            }
            // With endEvent false, each call past the line slows by one. It only reports finished once
            // speed falls below 1, and speed is then held at 0.
            if (--this.athleteSpeed < 1) {
                this.athleteSpeed = 0;
                return true;
            }
            return false;
        }
        // The count runs on every frame, but speed only drains when the athlete is not in the
        // hurdle jump pose 3, so a jump does not cost speed.
        ++this.timeout;
        if (this.athletePose != 3 && this.timeout >= 13 - this.athleteSpeed) {
            if (this.athleteSpeed > 1) {
                --this.athleteSpeed;
            }
            this.timeout = 0;
        }
        return false;
    }
    
    /**
     * Checks the athlete's world x, trackPosition + athleteX, against each hurdle. Only the first
     * hurdle within 4 pixels is handled: if it is still up and the athlete is not jumping (pose
     * 3), it falls, speed drops to 1 and feedback plays. Example: with athleteX 50 the first
     * hurdle at 275 is in range for trackPosition 222 to 228.
     */
    public void checkHurdles() {
        final int n = this.trackPosition + this.athleteX;
        for (int i = 0; i < 10; ++i) {
            if (Math.abs(this.hurdlePositions[i] - n) < 4) {
                if (this.hurdleHit[i] == 0 && this.athletePose != 3) {
                    this.hurdleHit[i] = 1;
                    this.athleteSpeed = 1;
                    SoundPlayer.play(2);
                    this.vibrate(60);
                }
                return;
            }
        }
    }
    
    /**
     * Advances the athlete animation for the current event; it changes nothing for the dash and
     * hurdles unless the pose is 1.
     */
    public void updateAthlete() {
        switch (this.eventIndex) {
            case 0:
            case 1:
            case 3: {
                // 3 + speed is added each update and a frame advances every 12, so speed 1 steps
                // every third update and speed 5 about every one and a half.
                if (this.athletePose == 1 && (this.animTimer += 3 + this.athleteSpeed) >= 12) {
                    this.animTimer -= 12;
                    if (++this.animFrame > 11) {
                        this.animFrame = 0;
                    }
                }
                break;
            }
            case 2: {
                if (this.athletePose == 1) {
                    if ((this.animTimer += 3 + this.athleteSpeed) >= 12) {
                        this.animTimer -= 12;
                        if (++this.animFrame > 11) {
                            this.animFrame = 0;
                        }
                    }
                    // The javelin bobs with the run cycle: the x offset runs 0, -1 to -6 then back
                    // to -1 over frames 0 to 11, y the same amounts downward, centered 25 pixels
                    // right of athleteX minus half the sprite width.
                    this.jumperX = this.athleteX + 25 + ((this.animFrame <= 6) ? -this.animFrame : (this.animFrame - 12)) - (this.jumperSprite.width >> 1);
                    this.jumperY = this.runnerY - 38 + ((this.animFrame <= 6) ? this.animFrame : (12 - this.animFrame));
                }
                // The throwing pose shows frame 0 of the javelin sprite, so the cycle restarts
                // here.
                if (this.athletePose == 2) {
                    this.animFrame = 0;
                }
                break;
            }
            case 4: {
                switch (this.athletePose) {
                    case 0: {
                        this.animReverse = 0;
                        return;
                    }
                    default: {
                        // The spin frame advances once the counter passes 5 - speed: every sixth
                        // update at speed 1, every update at speed 5; frames run 0 to 6, and frame
                        // 7 is kept for the release pose.
                        if (++this.animReverse > 5 - this.athleteSpeed) {
                            this.animReverse = 0;
                            if (++this.animFrame > 6) {
                                this.animFrame = 0;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Acts on one of three menu actions. Action 0 starts the event chosen on the event list (row 5
     * leads back to the title). Action 1 ends an attempt: practice goes to the options screen,
     * while single events and tournaments move to the next player, the next attempt or the
     * ranking. Action 2 leaves the results screen for the single-event menu, or for the next
     * tournament event or the final standings.
     */
    public void handleMenuKey(final int action) {
        switch (action) {
            case 0: {
                switch (this.menuCursor) {
                    case 5: {
                        this.setNextScreen(0, 3);
                        this.menuCursor = 0;
                        break;
                    }
                    default: {
                        this.startEvent(this.menuCursor);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.menuMode) {
                    case 0: {
                        this.menuCursor = 0;
                        this.setNextScreen(1000, 3);
                        break;
                    }
                    case 1:
                    case 2: {
                        // Keeps each player's best positive result across attempts; a zero never
                        // replaces it.
                        if (this.attemptResults[this.eventIndex][this.playerIndex] > 0 && this.bestResults[this.eventIndex][this.playerIndex] < this.attemptResults[this.eventIndex][this.playerIndex]) {
                            this.bestResults[this.eventIndex][this.playerIndex] = this.attemptResults[this.eventIndex][this.playerIndex];
                        }
                        // Every player takes the current attempt before the attempt count moves
                        // on.
                        if (this.playerIndex < this.playerCount - 1) {
                            ++this.playerIndex;
                            this.startEvent(this.eventIndex);
                            break;
                        }
                        // A round ends after one run per player in the dash and hurdles, or after
                        // the third pass through all players (attemptIndex reaching 3) in the
                        // field events.
                        if (this.eventIndex == 0 || this.eventIndex == 3 || ++this.attemptIndex >= 3) {
                            for (int i = 0; i < 8; ++i) {
                                // Best results become the event results for ranking and records.
                                // Slots past playerCount take their cleared 0, so no result of an
                                // earlier game is ranked. The best array is then cleared for the
                                // next event.
                                this.attemptResults[this.eventIndex][i] = this.bestResults[this.eventIndex][i];
                            }
                            for (int j = 0; j < 8; ++j) {
                                this.bestResults[this.eventIndex][j] = 0;
                            }
                            // The order must be sorted before points are given, because
                            // countSameRank walks rankOrder place by place.
                            this.sortRanking();
                            // Award 3, 2 and 1 points to the top places; ties share the points
                            int place = 0;
                            int points = 3;
                            while (place < this.playerCount && points > 0) {
                                // Each call gives points to the player at place and to every
                                // following player with the same result, then returns the index of
                                // the first player with a different result.
                                final int sameRank = this.countSameRank(place, points);
                                // sameRank equals the incremented place only when nobody tied, and
                                // the next place then gets one point less. Two sharing 3 points
                                // leave 1 for the next place, two sharing 2 use the points up,
                                // three or more sharing 3 or 2 end the awards, and ties at 1 end
                                // them too. Example with results 10, 10, 8: both 10s get 3,
                                // sameRank is 2, points become 1 and the 8 gets 1.
                                if (sameRank != ++place) {
                                    if (points == 3 || points == 2) {
                                        if (sameRank - place >= 2) {
                                            break;
                                        }
                                        points -= 2;
                                    }
                                    else {
                                        --points;
                                    }
                                    place = sameRank;
                                }
                                else {
                                    --points;
                                }
                            }
                            // Runs after attemptResults holds the round's best results, so each
                            // player enters the hall of fame with one result per round.
                            this.insertScore(this.eventIndex);
                            this.scrollOffset = 0;
                            this.scrollReverse = false;
                            this.scrollDelay = 15;
                            this.setNextScreen(1003, 3);
                            this.attemptIndex = 0;
                            // Single events save at once; in a tournament, updateState saves when
                            // the results screen's timer runs out.
                            if (this.menuMode != 2) {
                                this.scoresSaved = false;
                                this.saveScores();
                            }
                            this.menuCursor = 0;
                            break;
                        }
                        // More attempts remain: the next pass starts with the first player.
                        this.playerIndex = 0;
                        this.startEvent(this.eventIndex);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.menuMode) {
                    case 1: {
                        this.setNextScreen(1001, 3);
                        break;
                    }
                    case 2: {
                        // The next tournament event starts with the first player; after event 4
                        // the standings are built.
                        ++this.eventIndex;
                        if (this.eventIndex <= 4) {
                            this.playerIndex = 0;
                            this.startEvent(this.eventIndex);
                            break;
                        }
                        this.eventIndex = 0;
                        for (int k = 0; k < 8; ++k) {
                            for (int l = 0; l < 7; ++l) {
                                // Eight bubble passes sort totals in descending order, moving
                                // player indexes along with them. Strict comparison keeps equal
                                // totals in player order, so unused slots, which hold 0, stay
                                // behind any playing player with 0 points.
                                if (this.rankScores[l] < this.rankScores[l + 1]) {
                                    final int n4 = this.rankScores[l + 1];
                                    this.rankScores[l + 1] = this.rankScores[l];
                                    this.rankScores[l] = n4;
                                    final int n5 = this.rankPlayerOrder[l + 1];
                                    this.rankPlayerOrder[l + 1] = this.rankPlayerOrder[l];
                                    this.rankPlayerOrder[l] = n5;
                                }
                            }
                        }
                        this.scrollOffset = 0;
                        this.scrollReverse = false;
                        this.scrollDelay = 15;
                        // Best-results screen, with a 20-frame timer before keys are taken.
                        this.setNextScreen(5002, 20);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Adds value points to the player at startIndex in the event's order and to every following
     * player with the same result, and returns the index of the first player whose result differs,
     * or playerCount if none does.
     */
    private int countSameRank(final int startIndex, final int value) {
        try {
            // rankScores is indexed by player here; the tournament sort later reorders it by
            // place.
            this.rankScores[this.rankOrder[this.eventIndex][startIndex]] += value;
        }
        catch (Exception ex) {}
        int i = startIndex + 1;
        while (i < this.playerCount) {
            try {
                if (this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][startIndex]] != this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][i]]) {
                    return i;
                }
                this.rankScores[this.rankOrder[this.eventIndex][i]] += value;
            }
            catch (Exception ex) {}
            ++i;
        }
        return i;
    }
    
    /**
     * Orders the player indexes of the current event by result with eight bubble passes over all
     * eight slots, starting from index order.
     */
    public void sortRanking() {
        for (int i = 0; i < 8; ++i) {
            this.rankOrder[this.eventIndex][i] = i;
        }
        switch (this.eventIndex) {
            case 0:
            case 3: {
                for (int j = 0; j < 8; ++j) {
                    for (int k = 0; k < 7; ++k) {
                        // Ascending for timed events; the swap requires the later result to be
                        // positive, so a zero result is never moved ahead of another player.
                        if (this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][k]] > this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][k + 1]]) {
                            if (this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][k + 1]] > 0) {
                                final int n = this.rankOrder[this.eventIndex][k + 1];
                                this.rankOrder[this.eventIndex][k + 1] = this.rankOrder[this.eventIndex][k];
                                this.rankOrder[this.eventIndex][k] = n;
                            }
                        }
                    }
                }
                break;
            }
            default: {
                for (int l = 0; l < 8; ++l) {
                    for (int n2 = 0; n2 < 7; ++n2) {
                        // Descending for distances; a positive later result moves ahead of a zero,
                        // so players without a result end up behind those with one.
                        if (this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][n2]] < this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][n2 + 1]]) {
                            if (this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][n2 + 1]] > 0) {
                                final int n3 = this.rankOrder[this.eventIndex][n2 + 1];
                                this.rankOrder[this.eventIndex][n2 + 1] = this.rankOrder[this.eventIndex][n2];
                                this.rankOrder[this.eventIndex][n2] = n3;
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Counts 10 down to 0 and wraps, an 11-frame cycle of which blinking text is visible for 5
     * frames.
     */
    public void decrementTimer() {
        if (--this.menuBlink < 0) {
            this.menuBlink = 10;
        }
    }
    
    /**
     * Prepares one attempt of an event for the current player and shows its intro screen, for
     * example 300 for event 2, with a 5-frame timer. The player's result is cleared, the track
     * resets and the ground strip is switched to the event.
     */
    public void startEvent(final int eventIndex) {
        this.setNextScreen((eventIndex + 1) * 100, 5);
        if (this.attemptIndex < 0 && this.attemptIndex > 2) {
            this.attemptIndex = 0;
        }
        this.resultReady = false;
        this.eventActive = false;
        this.animFrame = 0;
        this.athletePose = 0;
        this.athleteX = 50;
        this.runnerY = AthleticsCanvas.screenHeight - 22;
        this.eventIndex = eventIndex;
        this.attemptResults[eventIndex][this.playerIndex] = 0;
        this.trackPosition = 0;
        this.phase = 1 + eventIndex;
        // With animFrame 0 the javelin starts 25 pixels right of athleteX minus half the 32-pixel
        // sprite: x 59, and 38 pixels above runnerY.
        this.jumperX = this.athleteX + 25 + ((this.animFrame <= 6) ? -this.animFrame : (this.animFrame - 12)) - (this.jumperSprite.width >> 1);
        this.jumperY = this.runnerY - 38 + ((this.animFrame <= 6) ? this.animFrame : (12 - this.animFrame));
        for (int i = 0; i < 10; ++i) {
            this.hurdleHit[i] = 0;
        }
    }
    
    /**
     * Advances the current screen by one frame. Intro and finished screens only blink, countdowns
     * move on when their timer runs out, and event steps move the athlete, add to the result and
     * switch to the next step when a line or the ground is reached.
     */
    public void updateState() {
        switch (this.screenState) {
            case 1: {
                // Keeps the event list starting from the first player.
                this.playerIndex = 0;
                break;
            }
            case 100:
            case 105:
            case 200:
            case 202:
            case 204:
            case 300:
            case 302:
            case 305:
            case 400:
            case 405:
            case 500:
            case 502:
            case 504: {
                this.decrementTimer();
                break;
            }
            case 101: {
                // Ready, get set, go: each step waits out its 10-frame timer before the next one.
                if (this.stateTimer < 1) {
                    this.setNextScreen(102, 10);
                    SoundPlayer.play(15);
                }
                break;
            }
            case 102: {
                if (this.stateTimer < 1) {
                    this.setNextScreen(103, 10);
                    SoundPlayer.play(15);
                }
                break;
            }
            case 103: {
                if (this.stateTimer < 1) {
                    // Running starts at speed 1 with the run cycle pose.
                    this.athletePose = 1;
                    this.athleteSpeed = 1;
                    this.setNextScreen(104, 10);
                    SoundPlayer.play(7);
                }
                break;
            }
            case 104: {
                this.updateAthlete();
                // The dash result is the number of frames run, counted before the move.
                ++this.attemptResults[this.eventIndex][this.playerIndex];
                this.trackPosition += this.athleteSpeed;
                // The dash finishes once trackPosition passes 1990; the finished screen is 105.
                if (this.checkLanding(2024, true)) {
                    SoundPlayer.play(19);
                    this.setNextScreen(105, 10);
                }
                break;
            }
            case 201: {
                this.updateAthlete();
                this.trackPosition += this.athleteSpeed;
                // Reaching the board at 308 (trackPosition past 274) without jumping ends the
                // attempt on the foul screen 202.
                if (this.checkLanding(308, true)) {
                    this.athleteSpeed = 0;
                    this.setNextScreen(202, 10);
                    SoundPlayer.play(6);
                }
                break;
            }
            case 203: {
                // Jump arc: rise, hang, then land
                switch (this.animFrame) {
                    case 0: {
                        if (this.stateTimer > 0) {
                            --this.runnerY;
                            break;
                        }
                        if (this.stateTimer < 1) {
                            this.animFrame = 1;
                            // After rising one pixel per frame for pitchAngle frames, the athlete
                            // hangs while the timer counts from pitchAngle + 9 down to pitchAngle
                            // + 4, then sinks one pixel per frame until it reaches 0.
                            this.stateTimer = this.pitchAngle + 10;
                        }
                        break;
                    }
                    case 1: {
                        if (this.stateTimer > this.pitchAngle + 3) {
                            break;
                        }
                        if (this.stateTimer > 0) {
                            ++this.runnerY;
                            break;
                        }
                        this.animFrame = 2;
                        // Zero makes the landing check below pass on the next frame.
                        this.stateTimer = 0;
                        break;
                    }
                    case 2: {
                        if (this.stateTimer < 1) {
                            this.setNextScreen(204, 10);
                            SoundPlayer.play(5);
                            this.vibrate(50);
                            this.athleteSpeed = 0;
                        }
                        break;
                    }
                }
                // The jump keeps moving forward: (speed + 5) * 3 / 4 per frame, 7 at speed 5 and 4
                // at speed 1.
                this.trackPosition += (this.athleteSpeed + 5) * 3 / 4;
                // Distance only counts once the athlete's world x passes the board plus one track
                // tile, 330 with 22-pixel tiles: 5 * (speed + 5) plus 0 to 7 per frame, for
                // example 50 to 57 at speed 5.
                if (this.trackPosition + this.athleteX >= 308 + this.trackSprite.width) {
                    this.attemptResults[this.eventIndex][this.playerIndex] += 5 * (this.athleteSpeed + 5) + (randomInt() & 0x7);
                }
                break;
            }
            case 301: {
                this.updateAthlete();
                this.trackPosition += this.athleteSpeed;
                // Running into the line at 396 before starting to aim is a foul.
                if (this.checkLanding(396, true)) {
                    this.setNextScreen(302, 10);
                    SoundPlayer.play(6);
                    this.athleteSpeed = 0;
                }
                break;
            }
            case 303: {
                this.updateAthlete();
                this.trackPosition += this.athleteSpeed;
                // While aiming the run goes on, and passing the same point (trackPosition past 362
                // at athleteX 50) is also a foul.
                if (this.trackPosition > 412 - this.athleteX) {
                    this.setNextScreen(302, 10);
                    SoundPlayer.play(6);
                    this.athleteSpeed = 0;
                }
                // Swing the throwing angle between 35 and 55
                if (this.animReverse > 0) {
                    ++this.pitchAngle;
                    if (this.pitchAngle >= 55) {
                        this.pitchAngle = 55;
                        this.animReverse = 0;
                    }
                    break;
                }
                --this.pitchAngle;
                if (this.pitchAngle <= 35) {
                    this.pitchAngle = 35;
                    this.animReverse = 1;
                }
                break;
            }
            case 304: {
                // Half the velocity is added per frame and the velocity grows by one up to 12,
                // giving a rise, a peak and a fall.
                this.jumperY += this.jumpVelocity >> 1;
                if (this.jumpVelocity < 12) {
                    ++this.jumpVelocity;
                }
                // Landing happens when the next step would pass the ground at screenHeight - 26;
                // the javelin is placed on it and the scroll advances one last time.
                if (this.jumperY + this.jumpVelocity > AthleticsCanvas.screenHeight - 25 - 1) {
                    this.jumperY = AthleticsCanvas.screenHeight - 25 - 1 - this.jumpVelocity;
                    this.trackPosition += this.athleteSpeed * 2;
                    this.setNextScreen(305, 10);
                    SoundPlayer.play(5);
                    this.vibrate(50);
                    this.athleteSpeed = 0;
                }
                if (this.athleteSpeed == 0) {
                    // The speed kept at release becomes the scroll speed once the javelin is past
                    // screen x 40; before that the javelin itself moves right by that amount.
                    if (this.jumperX > 40) {
                        this.athleteSpeed = this.pendingSpeed;
                        this.pendingSpeed = 0;
                    }
                    else {
                        this.jumperX += this.pendingSpeed;
                    }
                    // Distance counts while the javelin is past world 396: the scroll speed plus 0
                    // or 1 per frame.
                    if (this.trackPosition + this.jumperX > 396) {
                        this.attemptResults[this.eventIndex][this.playerIndex] += this.athleteSpeed + (randomInt() & 0x1);
                    }
                }
                else if (this.trackPosition + this.jumperX > 396) {
                    this.attemptResults[this.eventIndex][this.playerIndex] += this.athleteSpeed + (randomInt() & 0x1);
                }
                // The world scrolls by twice the speed and the athlete moves left by the same
                // amount, so the athlete keeps its world position while the view follows the
                // javelin.
                this.trackPosition += this.athleteSpeed * 2;
                this.athleteX -= this.athleteSpeed * 2;
                this.updateAthlete();
                break;
            }
            case 401: {
                if (this.stateTimer < 1) {
                    this.setNextScreen(402, 10);
                    SoundPlayer.play(15);
                }
                break;
            }
            case 402: {
                if (this.stateTimer < 1) {
                    this.setNextScreen(403, 10);
                    SoundPlayer.play(15);
                }
                break;
            }
            case 403: {
                if (this.stateTimer < 1) {
                    this.athletePose = 1;
                    this.athleteSpeed = 1;
                    this.setNextScreen(404, 10);
                    SoundPlayer.play(7);
                }
                break;
            }
            case 404: {
                this.updateAthlete();
                ++this.attemptResults[this.eventIndex][this.playerIndex];
                // Hurdles are checked before the move, at the position of the previous frame's
                // end.
                this.checkHurdles();
                this.trackPosition += this.athleteSpeed;
                if (this.athletePose > 2) {
                    // A hurdle jump starts with the timer at 38: the air frame appears below 34
                    // and running resumes below 30, so a jump lasts nine frames.
                    if (this.stateTimer < 34 && this.animFrame == 0) {
                        this.animFrame = 1;
                    }
                    if (this.stateTimer < 30) {
                        this.athletePose = 1;
                        this.stateTimer = 0;
                    }
                }
                // The hurdles finish once trackPosition passes 2166.
                if (this.checkLanding(2200, true)) {
                    this.setNextScreen(405, 10);
                    SoundPlayer.play(19);
                }
                break;
            }
            case 501: {
                this.updateAthlete();
                // The spin only creeps forward one pixel on updates where the spin counter has
                // just wrapped to 0.
                if (this.animReverse == 0) {
                    ++this.trackPosition;
                }
                // Drifting past the circle edge at 88 (trackPosition past 54) ends the attempt as
                // a foul.
                if (this.isPastBoard(88)) {
                    this.setNextScreen(502, 10);
                    SoundPlayer.play(6);
                    this.athleteSpeed = 0;
                }
                break;
            }
            case 503: {
                // An eighth of the velocity per frame with 5 added each time: starting from -80
                // the discus rises 10 pixels in the first frame and falls after 16 frames.
                this.jumperY += this.jumpVelocity >> 3;
                this.jumpVelocity += 5;
                // The discus lands on the row 23 pixels above the bottom.
                if (this.jumperY >= AthleticsCanvas.screenHeight - 23) {
                    this.jumperY = AthleticsCanvas.screenHeight - 23;
                    this.setNextScreen(504, 10);
                    SoundPlayer.play(7);
                    this.vibrate(50);
                    this.athleteSpeed = 0;
                }
                if (this.trackPosition + this.jumperX > 88) {
                    // Past world 88 the distance grows by 2 * speed plus 0 to speed per frame, for
                    // example 10 to 15 at speed 5; at speed 0 the remainder by 1 adds nothing.
                    this.attemptResults[this.eventIndex][this.playerIndex] += this.athleteSpeed + this.athleteSpeed + randomInt() % (this.athleteSpeed + 1);
                }
                this.trackPosition += this.athleteSpeed * 2;
                this.athleteX -= this.athleteSpeed * 2;
                break;
            }
            case 1002: {
                // Asks for each player's name in turn, blocking on the prompt; skipHideNotify is
                // set each time so the display change does not open the menu.
                this.playerIndex = 0;
                while (this.playerIndex < this.playerCount) {
                    this.skipHideNotify = true;
                    this.playerNames[this.playerIndex] = this.gameFrame.promptInput("Rename player " + (this.playerIndex + 1), this.playerNames[this.playerIndex]);
                    ++this.playerIndex;
                }
                // The canvas is shown again and the menu for the current mode follows.
                Start.display.setCurrent(this);
                if (this.menuMode == 1) {
                    this.setNextScreen(1001, 3);
                    break;
                }
                this.setNextScreen(1004, 3);
                break;
            }
            case 1003:
            case 5001: {
                if (this.scrollDelay < 1) {
                    if (!this.scrollReverse) {
                        // While the list is taller than the space above the bottom text, it moves
                        // up one pixel per frame, pauses 5 frames, moves back to 0 and pauses
                        // again. With 8 players on a 128-pixel screen, 14 * 9 = 126 exceeds 106,
                        // so the list scrolls to -20.
                        if (getLineHeight() * (1 + this.playerCount) + this.scrollOffset > AthleticsCanvas.screenHeight - getLineHeight() - 8) {
                            --this.scrollOffset;
                        }
                        else {
                            this.scrollDelay = 5;
                            this.scrollReverse = true;
                        }
                    }
                    else if (this.scrollOffset < 0) {
                        ++this.scrollOffset;
                    }
                    else {
                        this.scrollDelay = 5;
                        this.scrollReverse = false;
                    }
                }
                else {
                    --this.scrollDelay;
                }
                this.decrementTimer();
                // In a tournament the records are saved once the timer runs out; the large timer
                // keeps the save from repeating for a long time.
                if (this.stateTimer < 1 && this.menuMode == 2) {
                    this.rankingShown = false;
                    this.scoresSaved = false;
                    this.saveScores();
                    this.stateTimer = 10000;
                }
                break;
            }
            case 5000: {
                if (this.scrollDelay < 1) {
                    if (!this.scrollReverse) {
                        // Same auto-scroll as the results list, over the eight records, with 6
                        // extra pixels for the record heading.
                        if (getLineHeight() * (1 + 8) + this.scrollOffset + 6 > AthleticsCanvas.screenHeight - getLineHeight() - 8) {
                            --this.scrollOffset;
                            break;
                        }
                        this.scrollDelay = 5;
                        this.scrollReverse = true;
                        break;
                    }
                    if (this.scrollOffset < 0) {
                        ++this.scrollOffset;
                        break;
                    }
                    this.scrollDelay = 5;
                    this.scrollReverse = false;
                    break;
                }
                --this.scrollDelay;
                break;
            }
            case 5002: {
                if (this.scrollDelay < 1) {
                    if (!this.scrollReverse) {
                        // Five event blocks of two lines plus 5 pixels, after a 5-pixel top
                        // margin: 5 + 33 * 5 = 170 pixels to fit, with 15-frame pauses at each
                        // end.
                        if (5 + (getLineHeight() * 2 + 5) * 5 + this.scrollOffset > AthleticsCanvas.screenHeight - getLineHeight() - 8) {
                            --this.scrollOffset;
                        }
                        else {
                            this.scrollDelay = 15;
                            this.scrollReverse = true;
                        }
                    }
                    else if (this.scrollOffset < 0) {
                        ++this.scrollOffset;
                    }
                    else {
                        this.scrollDelay = 15;
                        this.scrollReverse = false;
                    }
                }
                else {
                    --this.scrollDelay;
                }
                this.decrementTimer();
                break;
            }
        }
        // Runs after the state step, so a timer set this frame is lowered once before it is first
        // painted; setNextScreen(104, 10) is drawn with 9.
        if (this.stateTimer > 0) {
            --this.stateTimer;
        }
    }
    
    /**
     * Runs the game until exit is requested, feeding each stored key to handleMenuInput as 0 up, 1
     * down, 2 left, 3 right or 4 select. Returns -1 when it ends on an exit request and 0 when an
     * exception ends it otherwise.
     */
    public int runGame() {
        try {
            this.gameFrame.useAltMenu();
            this.setNextScreen(0, 10);
            this.exitRequested = false;
            while (!this.exitRequested) {
                this.runLoop();
                // Game actions first, then numeric keypad keys
                switch (this.pendingAction) {
                    case UP: {
                        this.handleMenuInput(0);
                        continue;
                    }
                    case LEFT: {
                        this.handleMenuInput(2);
                        continue;
                    }
                    case RIGHT: {
                        this.handleMenuInput(3);
                        continue;
                    }
                    case DOWN: {
                        this.handleMenuInput(1);
                        continue;
                    }
                    case FIRE: {
                        this.handleMenuInput(4);
                        continue;
                    }
                    default: {
                        // Keys without a game action: 2 and 8 act as up and down, 1, 4 and 7 as
                        // left, 3, 6 and 9 as right, and 5, star, pound and code -11 as select.
                        switch (this.pendingKey) {
                            case -11:
                            case KEY_POUND:
                            case KEY_STAR: {
                                this.handleMenuInput(4);
                                continue;
                            }
                            case KEY_NUM1: {
                                this.handleMenuInput(2);
                                continue;
                            }
                            case KEY_NUM2: {
                                this.handleMenuInput(0);
                                continue;
                            }
                            case KEY_NUM3: {
                                this.handleMenuInput(3);
                                continue;
                            }
                            case KEY_NUM4: {
                                this.handleMenuInput(2);
                                continue;
                            }
                            case KEY_NUM5: {
                                this.handleMenuInput(4);
                                continue;
                            }
                            case KEY_NUM6: {
                                this.handleMenuInput(3);
                                continue;
                            }
                            case KEY_NUM7: {
                                this.handleMenuInput(2);
                                continue;
                            }
                            case KEY_NUM8: {
                                this.handleMenuInput(1);
                                continue;
                            }
                            case KEY_NUM9: {
                                this.handleMenuInput(3);
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        // The canvas is about to be left by the game itself, so the next hideNotify must not
        // reopen the menu.
        this.skipHideNotify = true;
        return this.exitRequested ? -1 : 0;
    }
    
    /**
     * Draws the athlete for the current event and pose at athleteX with its bottom at runnerY;
     * poses that have no case for the event draw nothing.
     */
    public void drawAthlete() {
        switch (this.eventIndex) {
            case 0:
            case 3: {
                switch (this.athletePose) {
                    case 0:
                    case 2: {
                        this.runnerSprite.drawFrame(this.graphicsContext, 0, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                    case 1: {
                        this.throwerSprite.drawFrame(this.graphicsContext, this.animFrame, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                    case 3: {
                        // The hurdle jump sprite is lifted 12 pixels and uses animFrame 0 or 1
                        // from updateState.
                        this.jumpAirSprite.drawFrame(this.graphicsContext, this.animFrame, this.athleteX, this.runnerY - 12, this.anchorBottomCenter);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.athletePose) {
                    case 0: {
                        this.throwerSprite2.drawFrame(this.graphicsContext, 0, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                    case 1: {
                        this.throwerSprite.drawFrame(this.graphicsContext, this.animFrame, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                    case 2: {
                        this.jumpSprite.drawFrame(this.graphicsContext, this.animFrame, this.athleteX, this.runnerY - 5, this.anchorBottomCenter);
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.athletePose) {
                    case 0:
                    case 1: {
                        this.jumperSprite.drawFrame(this.graphicsContext, this.animFrame, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                    case 2: {
                        this.javelinSprite.drawFrame(this.graphicsContext, 0, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (this.athletePose) {
                    case 0:
                    case 1: {
                        this.discoSprite.drawFrame(this.graphicsContext, this.animFrame, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                    case 2: {
                        // Frame 7, past the 0 to 6 spin cycle, is the release frame.
                        this.discoSprite.drawFrame(this.graphicsContext, 7, this.athleteX, this.runnerY, this.anchorBottomCenter);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * The box appears only during the lit part of the menuBlink cycle, which decrementTimer
     * drives.
     */
    public void drawPressAny() {
        final String pressAnyKeyText = "Press any key";
        if (this.menuBlink < 5) {
            this.drawBox(pressAnyKeyText, 16777215, 0, AthleticsCanvas.centerX, AthleticsCanvas.textY);
        }
    }
    
    public void drawMarkers() {
        // Draws no hurdle until the first hurdle is within one screen width ahead.
        if (this.trackPosition < this.hurdlePositions[0] - AthleticsCanvas.screenWidth) {
            return;
        }
        // Every hurdle goes to drawFrame, including those off either side of the screen; standing
        // and knocked-over hurdles differ only in frame.
        for (int i = 0; i < 10; ++i) {
            if (this.hurdleHit[i] == 0) {
                this.hurdleSprite.drawFrame(this.graphicsContext, 0, this.hurdlePositions[i] - this.trackPosition, AthleticsCanvas.screenHeight - 17, this.anchorBottomLeft);
            }
            else {
                this.hurdleSprite.drawFrame(this.graphicsContext, 1, this.hurdlePositions[i] - this.trackPosition, AthleticsCanvas.screenHeight - 17, this.anchorBottomLeft);
            }
        }
    }
    
    public void drawButtons() {
        switch (this.expectedKey) {
            case 0: {
                // The lit frame (1) marks the key to press next. Buttons sit left, center and
                // right, in the same order as expectedKey 0, 1 and 2.
                this.buttonSprites[0].drawFrame(this.graphicsContext, 1, 5, 27, this.anchorTopLeft);
                this.buttonSprites[1].drawFrame(this.graphicsContext, 0, AthleticsCanvas.centerX, 27, this.anchorTopCenter);
                this.buttonSprites[2].drawFrame(this.graphicsContext, 0, AthleticsCanvas.screenWidth - 5, 27, this.anchorTopRight);
                break;
            }
            case 1: {
                this.buttonSprites[0].drawFrame(this.graphicsContext, 0, 5, 27, this.anchorTopLeft);
                this.buttonSprites[1].drawFrame(this.graphicsContext, 1, AthleticsCanvas.centerX, 27, this.anchorTopCenter);
                this.buttonSprites[2].drawFrame(this.graphicsContext, 0, AthleticsCanvas.screenWidth - 5, 27, this.anchorTopRight);
                break;
            }
            case 2: {
                this.buttonSprites[0].drawFrame(this.graphicsContext, 0, 5, 27, this.anchorTopLeft);
                this.buttonSprites[1].drawFrame(this.graphicsContext, 0, AthleticsCanvas.centerX, 27, this.anchorTopCenter);
                this.buttonSprites[2].drawFrame(this.graphicsContext, 1, AthleticsCanvas.screenWidth - 5, 27, this.anchorTopRight);
                break;
            }
            default: {
                this.buttonSprites[0].drawFrame(this.graphicsContext, 0, 5, 27, this.anchorTopLeft);
                this.buttonSprites[1].drawFrame(this.graphicsContext, 0, AthleticsCanvas.centerX, 27, this.anchorTopCenter);
                this.buttonSprites[2].drawFrame(this.graphicsContext, 0, AthleticsCanvas.screenWidth - 5, 27, this.anchorTopRight);
                break;
            }
        }
    }
    
    /**
     * Draws a line centered on x whose tilt and length follow angle: half-length (50 - |angle|) >>
     * 1, ends at groundY minus and plus angle. For angle -7 it runs 21 pixels each way from (x -
     * 21, groundY + 7) up to (x + 21, groundY - 7).
     */
    public void drawAimLine(final Graphics graphics, final int x, final int groundY, final int angle, final boolean foul) {
        final int leftX = x - (50 - Math.abs(angle) >> 1);
        final int rightX = x + (50 - Math.abs(angle) >> 1);
        final int topY = groundY - angle;
        final int bottomY = groundY + angle;
        // Yellow line with black lines one pixel above and below. With foul set, a dark green
        // line is drawn at ground level.
        graphics.setColor(0xFFFF00);
        graphics.drawLine(leftX, topY, rightX, bottomY);
        graphics.setColor(0);
        graphics.drawLine(leftX, topY + 1, rightX, bottomY + 1);
        graphics.drawLine(leftX, topY - 1, rightX, bottomY - 1);
        if (foul) {
            graphics.setColor(0x6F00);
            graphics.drawLine(leftX, AthleticsCanvas.screenHeight - 25, rightX, AthleticsCanvas.screenHeight - 25);
        }
    }
    
    /**
     * Painting is delegated to render, which also serves as the shared drawing path.
     */
    public void paint(final Graphics graphics) {
        this.render(graphics);
    }
    
    /**
     * Draws the screen for screenState: the scene or a plain background first, then the overlays
     * of the current step.
     */
    public void render(final Graphics graphicsContext) {
        this.graphicsContext = graphicsContext;
        clipTo(this.graphicsContext, 0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
        this.graphicsContext.setFont(this.smallFont);
        // Event screens (51 to 999) and screen 20 draw on the scrolling scene; other screens start
        // from a filled background.
        if (this.screenState == 20 || (this.screenState > 50 && this.screenState < 1000)) {
            this.drawScene(this.graphicsContext);
        }
        else {
            this.graphicsContext.setColor(12143);
            this.graphicsContext.fillRect(0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
        }
        // Menu row pitch: the 14-pixel font height plus one.
        final int n = getLineHeight() + 1;
        switch (this.screenState) {
            case 0: {
                // Five rows centered with bottom anchors: on a 128-pixel screen (128 - 75) >> 1 =
                // 26, plus one row, puts the first row's bottom at 41.
                int n2 = (AthleticsCanvas.screenHeight - 5 * n >> 1) + n;
                this.graphicsContext.setColor(12143);
                if (this.menuCursor == 0) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.mainMenuItems[0] + " <", AthleticsCanvas.centerX, n2, this.anchorBottomCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.mainMenuItems[0], AthleticsCanvas.centerX, n2, this.anchorBottomCenter);
                }
                n2 += n;
                if (this.menuCursor == 1) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.mainMenuItems[1] + " <", AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.mainMenuItems[1], AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                }
                n2 += n;
                if (this.menuCursor == 2) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.mainMenuItems[2] + " <", AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.mainMenuItems[2], AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                }
                n2 += n;
                if (this.menuCursor == 3) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.mainMenuItems[3] + " <", AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.mainMenuItems[3], AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                }
                n2 += n;
                if (this.menuCursor == 4) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.mainMenuItems[4] + " <", AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                    this.graphicsContext.setFont(this.smallFont);
                    return;
                }
                drawText(this.graphicsContext, this.mainMenuItems[4], AthleticsCanvas.screenWidth >> 1, n2, this.anchorBottomCenter);
                return;
            }
            case 1: {
                this.graphicsContext.setColor(12143);
                // Six top-anchored rows, the five events and the way back to the title, centered
                // vertically.
                int n3 = AthleticsCanvas.screenHeight - 6 * n >> 1;
                for (int i = 0; i < 5; ++i) {
                    if (this.menuCursor == i) {
                        this.graphicsContext.setFont(this.highlightFont);
                        drawText(this.graphicsContext, "> " + eventNames[i] + " <", AthleticsCanvas.screenWidth >> 1, n3, this.anchorTopCenter);
                        this.graphicsContext.setFont(this.smallFont);
                    }
                    else {
                        drawText(this.graphicsContext, eventNames[i], AthleticsCanvas.screenWidth >> 1, n3, this.anchorTopCenter);
                    }
                    n3 += n;
                }
                if (this.menuCursor == 5) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.mainMenuItems[5] + " <", AthleticsCanvas.screenWidth >> 1, n3, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                    return;
                }
                drawText(this.graphicsContext, this.mainMenuItems[5], AthleticsCanvas.screenWidth >> 1, n3, this.anchorTopCenter);
                return;
            }
            // Hurdle screens 400 to 403 draw the hurdles, then fall through to the matching dash
            // case 100 to 103 for the rest.
            case 400: {
                this.drawMarkers();
            }
            case 100: {
                this.drawAthlete();
                this.drawPressAny();
                this.drawNameList(new String[] { eventNames[this.eventIndex], this.playerNames[this.playerIndex] }, AthleticsCanvas.resultY);
                return;
            }
            case 401: {
                this.drawMarkers();
            }
            case 101: {
                this.drawAthlete();
                return;
            }
            case 402: {
                this.drawMarkers();
            }
            case 102: {
                this.drawAthlete();
                this.drawBox("Ready", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                return;
            }
            case 403: {
                this.drawMarkers();
            }
            case 103: {
                this.drawAthlete();
                this.drawBox("Get Set", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                return;
            }
            case 104: {
                this.drawAthlete();
                this.drawButtons();
                // The box shows while the timer is above 1; screen 104 starts at 10, already 9 at
                // the first paint, so it stays eight frames.
                if (this.stateTimer > 1) {
                    this.drawBox("GO!", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                    return;
                }
                return;
            }
            case 105:
            case 405: {
                this.drawAthlete();
                this.drawPressAny();
                this.drawBox("Finished", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                return;
            }
            case 200:
            case 500: {
                this.drawAthlete();
                this.drawPressAny();
                // Practice (menuMode 0) counts no attempts, so the attempt name is left out.
                if (this.menuMode > 0) {
                    this.drawNameList(new String[] { eventNames[this.eventIndex], attemptNames[this.attemptIndex], this.playerNames[this.playerIndex] }, AthleticsCanvas.resultY);
                    return;
                }
                this.drawNameList(new String[] { eventNames[this.eventIndex], this.playerNames[this.playerIndex] }, AthleticsCanvas.resultY);
                return;
            }
            case 201: {
                this.drawAthlete();
                this.drawButtons();
                return;
            }
            case 202: {
                this.drawAthlete();
                this.drawBox("FOUL", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                this.drawPressAny();
                return;
            }
            case 203: {
                this.drawAthlete();
                return;
            }
            case 204: {
                this.drawAthlete();
                this.drawPressAny();
                return;
            }
            case 300: {
                // Before release the aim line is drawn at a fixed tilt of -7 around the javelin's
                // position.
                this.drawAimLine(this.graphicsContext, this.jumperX, this.jumperY, -7, false);
                this.drawAthlete();
                this.drawPressAny();
                if (this.menuMode > 0) {
                    this.drawNameList(new String[] { eventNames[this.eventIndex], attemptNames[this.attemptIndex], this.playerNames[this.playerIndex] }, AthleticsCanvas.resultY);
                    return;
                }
                this.drawNameList(new String[] { eventNames[this.eventIndex], this.playerNames[this.playerIndex] }, AthleticsCanvas.resultY);
                return;
            }
            case 301: {
                this.drawAimLine(this.graphicsContext, this.jumperX, this.jumperY, -7, false);
                this.drawAthlete();
                this.drawButtons();
                return;
            }
            case 302: {
                this.drawAimLine(this.graphicsContext, this.jumperX, this.jumperY, -7, false);
                this.drawAthlete();
                this.drawBox("FOUL", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                this.drawPressAny();
                return;
            }
            case 303: {
                this.drawAimLine(this.graphicsContext, this.jumperX, this.jumperY, -7, false);
                this.drawAthlete();
                // The angle gauge sits above the athlete: centered on athleteX, with its top a
                // sprite height plus 1 plus the gauge height above runnerY.
                final int n7 = this.athleteX - (this.cornerSprite.width >> 1);
                final int n8 = this.runnerY - this.jumperSprite.height - 1 - this.cornerSprite.height;
                this.cornerSprite.drawFrame(this.graphicsContext, 0, n7, n8, this.anchorTopLeft);
                this.graphicsContext.setColor(16777215);
                // Three lines one pixel apart make a thick needle from the gauge's lower left; it
                // lies flat at 35 (38, 0) and stands upright at 55 (0, 38).
                this.graphicsContext.drawLine(n7 + 3, n8 + 42, n7 + 3 + this.jumpArcX[this.pitchAngle - 35], n8 + 42 - this.jumpArcY[this.pitchAngle - 35]);
                this.graphicsContext.drawLine(n7 + 3, n8 + 41, n7 + 3 + this.jumpArcX[this.pitchAngle - 35], n8 + 41 - this.jumpArcY[this.pitchAngle - 35]);
                this.graphicsContext.drawLine(n7 + 4, n8 + 42, n7 + 4 + this.jumpArcX[this.pitchAngle - 35], n8 + 42 - this.jumpArcY[this.pitchAngle - 35]);
                return;
            }
            case 304: {
                // In flight the tilt follows jumpVelocity, so the javelin line turns as it climbs
                // and drops, and the ground line is drawn as well.
                this.drawAimLine(this.graphicsContext, this.jumperX, this.jumperY, this.jumpVelocity, true);
                this.drawAthlete();
                return;
            }
            case 305: {
                this.drawAimLine(this.graphicsContext, this.jumperX, this.jumperY, this.jumpVelocity, true);
                this.drawAthlete();
                this.drawPressAny();
                return;
            }
            case 404: {
                this.drawMarkers();
                this.drawAthlete();
                this.drawButtons();
                // The box shows while the timer is from 2 to 9; a hurdle jump sets it to 38 and
                // then 0, which keeps it hidden afterwards.
                if (this.stateTimer > 1 && this.stateTimer < 10) {
                    this.drawBox("GO!", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                    return;
                }
                return;
            }
            case 501: {
                this.drawButtons();
                this.drawAthlete();
                return;
            }
            case 502: {
                this.drawAthlete();
                this.drawBox("FOUL", 16777215, 0, AthleticsCanvas.screenWidth >> 1, AthleticsCanvas.resultY);
                this.drawPressAny();
                return;
            }
            case 503: {
                this.discusSprite.drawFrame(this.graphicsContext, 0, this.jumperX, this.jumperY, this.anchorBottomRight);
                // The shadow stays on the ground row, one pixel left of the discus, whatever the
                // discus height.
                this.discusShadowSprite.drawFrame(this.graphicsContext, 0, this.jumperX - 1, AthleticsCanvas.screenHeight - 24, this.anchorBottomRight);
                this.drawAthlete();
                return;
            }
            case 504: {
                this.discusSprite.drawFrame(this.graphicsContext, 0, this.jumperX, this.jumperY, this.anchorBottomRight);
                this.drawAthlete();
                this.drawPressAny();
                return;
            }
            case 1000: {
                this.graphicsContext.setColor(12143);
                this.graphicsContext.fillRect(0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
                this.graphicsContext.setColor(16777215);
                // Three option rows, optionItems 0 to 2, centered vertically.
                int n9 = AthleticsCanvas.screenHeight - 3 * n >> 1;
                if (this.menuCursor == 0) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[0] + " <", AthleticsCanvas.screenWidth >> 1, n9, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.optionItems[0], AthleticsCanvas.screenWidth >> 1, n9, this.anchorTopCenter);
                }
                n9 += n;
                if (this.menuCursor == 1) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[1] + " <", AthleticsCanvas.screenWidth >> 1, n9, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.optionItems[1], AthleticsCanvas.screenWidth >> 1, n9, this.anchorTopCenter);
                }
                n9 += n;
                if (this.menuCursor == 2) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[2] + " <", AthleticsCanvas.screenWidth >> 1, n9, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                    return;
                }
                drawText(this.graphicsContext, this.optionItems[2], AthleticsCanvas.screenWidth >> 1, n9, this.anchorTopCenter);
                return;
            }
            case 1001: {
                this.graphicsContext.setColor(12143);
                // Single-event menu rows: event list, player count, rename, main menu, matching
                // cursor 0 to 3 in handleMenuInput.
                int n10 = AthleticsCanvas.screenHeight - 4 * n >> 1;
                if (this.menuCursor == 0) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[1] + " <", AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.optionItems[1], AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                }
                n10 += n;
                if (this.menuCursor == 1) {
                    this.graphicsContext.setFont(this.highlightFont);
                    // The selected count row carries two pairs of marks: the outer pair marks the
                    // selection, the inner pair shows that left and right change the count.
                    drawText(this.graphicsContext, "> < " + this.optionItems[3] + ": " + this.playerCount + " > <", AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, "< " + this.optionItems[3] + ": " + this.playerCount + " >", AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                }
                n10 += n;
                if (this.menuCursor == 2) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[4] + " <", AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.optionItems[4], AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                }
                n10 += n;
                if (this.menuCursor == 3) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[2] + " <", AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                    return;
                }
                drawText(this.graphicsContext, this.optionItems[2], AthleticsCanvas.centerX, n10, this.anchorTopCenter);
                return;
            }
            case 1003: {
                final int titleHeight = getLineHeight();
                this.graphicsContext.setColor(12143);
                this.graphicsContext.fillRect(0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
                this.graphicsContext.setFont(this.highlightFont);
                this.graphicsContext.setColor(16777215);
                drawText(this.graphicsContext, eventNames[this.eventIndex], AthleticsCanvas.centerX, 0, this.anchorTopCenter);
                clipTo(this.graphicsContext, 0, titleHeight + titleHeight, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight - titleHeight - titleHeight);
                this.graphicsContext.setFont(this.smallFont);
                // Row j shows the player in place j + 1 and that player's result, drawn (j + 2)
                // lines down plus scrollOffset.
                for (int j = 0; j < this.playerCount; ++j) {
                    final String formatResult = this.formatResult(this.eventIndex, this.attemptResults[this.eventIndex][this.rankOrder[this.eventIndex][j]]);
                    drawText(this.graphicsContext, (j + 1) + ". " + this.playerNames[this.rankOrder[this.eventIndex][j]], 0, this.scrollOffset + (j + 2) * getLineHeight(), this.anchorTopLeft);
                    drawText(this.graphicsContext, formatResult, AthleticsCanvas.screenWidth, this.scrollOffset + (j + 2) * getLineHeight(), this.anchorTopRight);
                }
                // The saving text stays until saveScores sets scoresSaved.
                if (this.scoresSaved) {
                    drawText(this.graphicsContext, this.pressAnyKeyText, AthleticsCanvas.centerX, AthleticsCanvas.screenHeight - 14, this.anchorTopCenter);
                    return;
                }
                drawText(this.graphicsContext, this.resultTitles[2], AthleticsCanvas.centerX, AthleticsCanvas.screenHeight - 14, this.anchorTopCenter);
                return;
            }
            case 1004: {
                this.graphicsContext.setColor(12143);
                // Tournament menu rows: start, player count, rename, main menu.
                int n11 = AthleticsCanvas.screenHeight - 4 * n >> 1;
                if (this.menuCursor == 0) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[5] + " <", AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.optionItems[5], AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                }
                n11 += n;
                if (this.menuCursor == 1) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> < " + this.optionItems[3] + ": " + this.playerCount + " > <", AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, "< " + this.optionItems[3] + ": " + this.playerCount + " >", AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                }
                n11 += n;
                if (this.menuCursor == 2) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[4] + " <", AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                }
                else {
                    drawText(this.graphicsContext, this.optionItems[4], AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                }
                n11 += n;
                if (this.menuCursor == 3) {
                    this.graphicsContext.setFont(this.highlightFont);
                    drawText(this.graphicsContext, "> " + this.optionItems[2] + " <", AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                    this.graphicsContext.setFont(this.smallFont);
                    return;
                }
                drawText(this.graphicsContext, this.optionItems[2], AthleticsCanvas.centerX, n11, this.anchorTopCenter);
                return;
            }
            case 5000: {
                final int lineHeight3 = getLineHeight();
                this.graphicsContext.setFont(this.highlightFont);
                this.graphicsContext.setColor(12143);
                this.graphicsContext.fillRect(0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
                this.graphicsContext.setColor(16777215);
                // The arrows show that left and right switch between the events' record lists.
                drawText(this.graphicsContext, "< " + eventNames[this.eventIndex] + " >", AthleticsCanvas.centerX, 0, this.anchorTopCenter);
                int lineHeight4 = lineHeight3 + getLineHeight();
                clipTo(this.graphicsContext, 0, lineHeight4 * 2, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight - lineHeight4 - lineHeight4);
                this.graphicsContext.setFont(this.smallFont);
                // The first record gets a heading line above it and a blank line after it, so
                // every later entry sits one line lower.
                for (int k = 0; k < 8; ++k) {
                    if (k == 0) {
                        drawText(this.graphicsContext, this.resultTitles[0], AthleticsCanvas.centerX, lineHeight4 + this.scrollOffset, this.anchorTopCenter);
                        lineHeight4 += getLineHeight();
                    }
                    drawText(this.graphicsContext, (k + 1) + "." + this.recordNames[this.eventIndex][k], 5, lineHeight4 + this.scrollOffset, this.anchorTopLeft);
                    final String formatResult2 = this.formatResult(this.eventIndex, this.recordTimes[this.eventIndex][k]);
                    drawText(this.graphicsContext, formatResult2, AthleticsCanvas.screenWidth - 5, lineHeight4 + this.scrollOffset, this.anchorTopRight);
                    if (k == 0) {
                        lineHeight4 += getLineHeight();
                    }
                    lineHeight4 += getLineHeight();
                }
                return;
            }
            case 5001: {
                final int lineHeight5 = getLineHeight();
                this.graphicsContext.setColor(12143);
                this.graphicsContext.fillRect(0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
                this.graphicsContext.setFont(this.highlightFont);
                this.graphicsContext.setColor(16777215);
                drawText(this.graphicsContext, this.resultTitles[1], AthleticsCanvas.centerX, 0, this.anchorTopCenter);
                final int n12 = lineHeight5 + getLineHeight();
                clipTo(this.graphicsContext, 0, n12, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight - n12);
                this.graphicsContext.setFont(this.smallFont);
                int n13 = n12;
                for (int l = 0; l < this.playerCount; ++l) {
                    // Rows are places, since rankPlayerOrder and rankScores were sorted together
                    // after the last event.
                    drawText(this.graphicsContext, (l + 1) + ". " + this.playerNames[this.rankPlayerOrder[l]], 5, n13 + this.scrollOffset, this.anchorTopLeft);
                    drawText(this.graphicsContext, Integer.toString(this.rankScores[l]), AthleticsCanvas.screenWidth - 5, n13 + this.scrollOffset, this.anchorTopRight);
                    n13 += getLineHeight();
                }
                // While rankingShown is true, that is until updateState starts the tournament
                // save, no bottom line is drawn.
                if (!this.rankingShown) {
                    if (this.scoresSaved) {
                        if (this.menuBlink < 5) {
                            drawText(this.graphicsContext, this.pressAnyKeyText, AthleticsCanvas.centerX, AthleticsCanvas.screenHeight - 14, this.anchorTopCenter);
                        }
                        return;
                    }
                    drawText(this.graphicsContext, this.resultTitles[2], AthleticsCanvas.centerX, AthleticsCanvas.screenHeight - 14, this.anchorTopCenter);
                    return;
                }
                break;
            }
            case 5002: {
                final int lineHeight6 = getLineHeight();
                this.graphicsContext.setColor(12143);
                this.graphicsContext.fillRect(0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
                this.graphicsContext.setFont(this.highlightFont);
                this.graphicsContext.setColor(16777215);
                drawText(this.graphicsContext, this.resultTitles[3], AthleticsCanvas.centerX, lineHeight6, this.anchorBottomCenter);
                clipTo(this.graphicsContext, 0, lineHeight6 + lineHeight6, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight - lineHeight6 - lineHeight6);
                this.graphicsContext.setFont(this.smallFont);
                int n14 = lineHeight6 + lineHeight6;
                // One block per event: the name, then the leader rankOrder[e][0] with that result;
                // blocks are 15 plus 18 pixels apart.
                for (int n15 = 0; n15 < 5; ++n15) {
                    final String formatResult3 = this.formatResult(n15, this.attemptResults[n15][this.rankOrder[n15][0]]);
                    drawText(this.graphicsContext, eventNames[n15], AthleticsCanvas.centerX, n14 + this.scrollOffset, this.anchorTopCenter);
                    final int n16 = n14 + (lineHeight6 + 1);
                    drawText(this.graphicsContext, this.playerNames[this.rankOrder[n15][0]] + " (" + formatResult3 + ")", AthleticsCanvas.centerX, n16 + this.scrollOffset, this.anchorTopCenter);
                    n14 = n16 + (lineHeight6 + 4);
                }
                if (this.menuBlink < 5) {
                    drawText(this.graphicsContext, this.pressAnyKeyText, AthleticsCanvas.centerX, AthleticsCanvas.screenHeight - 14, this.anchorTopCenter);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Applies input n (0 up, 1 down, 2 left, 3 right, 4 select) to the current screen; screens
     * without a case ignore input.
     */
    void handleMenuInput(final int n) {
        switch (this.screenState) {
            case 0: {
                switch (n) {
                    case 0: {
                        --this.menuCursor;
                        SoundPlayer.play(17);
                        if (this.menuCursor < 0) {
                            this.menuCursor = 4;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        SoundPlayer.play(18);
                        ++this.menuCursor;
                        if (this.menuCursor > 4) {
                            this.menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        SoundPlayer.play(16);
                        switch (this.menuCursor) {
                            // Each main menu choice sets the screen and menuMode that later decide
                            // attempt counting and saving; the cursor restarts at 0 on the new
                            // screen.
                            case 0: {
                                this.setNextScreen(1, 3);
                                this.menuMode = 0;
                                this.competitionMode = 0;
                                break;
                            }
                            case 1: {
                                this.setNextScreen(1001, 3);
                                this.menuMode = 1;
                                this.competitionMode = 1;
                                break;
                            }
                            case 2: {
                                this.setNextScreen(1004, 3);
                                this.menuMode = 2;
                                this.competitionMode = 1;
                                break;
                            }
                            case 3: {
                                this.eventIndex = 0;
                                this.scrollDelay = 5;
                                this.scrollOffset = 0;
                                this.scrollReverse = false;
                                this.setNextScreen(5000, 3);
                                break;
                            }
                            case 4: {
                                this.skipHideNotify = true;
                                this.gameFrame.showInstructions();
                                break;
                            }
                        }
                        this.menuCursor = 0;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (n) {
                    case 0: {
                        SoundPlayer.play(17);
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 5;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        SoundPlayer.play(18);
                        ++this.menuCursor;
                        if (this.menuCursor > 5) {
                            this.menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        SoundPlayer.play(16);
                        this.handleMenuKey(0);
                        break;
                    }
                }
                break;
            }
            case 20: {
                this.setNextScreen(0, 3);
                break;
            }
            // Any key on the intro starts the countdown with the waiting pose 2.
            case 100: {
                SoundPlayer.play(16);
                this.athletePose = 2;
                this.setNextScreen(101, 3);
                break;
            }
            case 104: {
                this.handleJumpKey(n);
                break;
            }
            // Keys on the finished and foul screens only count once their 10-frame timer has run
            // out.
            case 105:
            case 202:
            case 204:
            case 302:
            case 305:
            case 405:
            case 502:
            case 504: {
                if (this.stateTimer < 1) {
                    this.handleMenuKey(1);
                    break;
                }
                break;
            }
            case 200: {
                SoundPlayer.play(7);
                this.athletePose = 1;
                this.athleteSpeed = 1;
                this.setNextScreen(201, 3);
                break;
            }
            // Select takes off: pitchAngle keeps the speed from 1 to 5, which is also how many
            // frames the rise lasts in screen 203. The steering call returns early for select, so
            // speed is unchanged.
            case 201: {
                this.handleJumpKey(n);
                if (n == 4) {
                    this.athletePose = 2;
                    this.pitchAngle = this.athleteSpeed;
                    this.animFrame = 0;
                    this.setNextScreen(203, this.pitchAngle);
                    SoundPlayer.play(4);
                    break;
                }
                break;
            }
            case 300: {
                this.pendingSpeed = 0;
                this.athletePose = 1;
                this.athleteSpeed = 1;
                this.setNextScreen(301, 3);
                SoundPlayer.play(7);
                break;
            }
            case 301: {
                this.handleJumpKey(n);
                // Aiming can only start after trackPosition passes 50; the run-up speed is kept
                // for the flight.
                if (n == 4 && this.trackPosition > 50) {
                    this.pitchAngle = 35;
                    this.animReverse = 1;
                    this.pendingSpeed = this.athleteSpeed;
                    this.setNextScreen(303, 3);
                    SoundPlayer.play(15);
                    break;
                }
                break;
            }
            case 303: {
                if (n == 4) {
                    this.animFrame = 0;
                    this.athletePose = 2;
                    // The angle becomes its distance from 45, 0 to 10, and the launch speed is -20
                    // plus twice that: 45 gives -20, 50 gives -10, 55 gives 0.
                    this.pitchAngle = Math.abs(this.pitchAngle - 45);
                    this.jumpVelocity = -20 + (this.pitchAngle << 1);
                    if (this.jumpVelocity > 0) {
                        this.jumpVelocity = 0;
                    }
                    this.setNextScreen(304, 0);
                    this.athleteSpeed = 0;
                    SoundPlayer.play(3);
                    break;
                }
                break;
            }
            case 400: {
                SoundPlayer.play(16);
                this.athletePose = 2;
                this.setNextScreen(401, 3);
                break;
            }
            case 404: {
                this.handleJumpKey(n);
                // A new hurdle jump cannot start while one is in progress.
                if (n == 4 && this.athletePose != 3) {
                    this.athletePose = 3;
                    this.animFrame = 0;
                    this.stateTimer = 38;
                    SoundPlayer.play(4);
                    break;
                }
                break;
            }
            case 500: {
                SoundPlayer.play(7);
                this.pendingSpeed = 0;
                this.athletePose = 1;
                this.athleteSpeed = 1;
                this.setNextScreen(501, 3);
                break;
            }
            case 501: {
                this.handleAttemptKey(n);
                if (n == 4) {
                    // The discus leaves 13 pixels right of athleteX and 30 above runnerY with
                    // velocity -80.
                    this.jumpVelocity = -80;
                    this.jumperX = this.athleteX + 13;
                    this.jumperY = this.runnerY - 30;
                    this.athletePose = 2;
                    this.setNextScreen(503, 20);
                    SoundPlayer.play(3);
                    break;
                }
                break;
            }
            case 1000: {
                switch (n) {
                    case 0: {
                        SoundPlayer.play(17);
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 2;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        SoundPlayer.play(18);
                        ++this.menuCursor;
                        if (this.menuCursor > 2) {
                            this.menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        SoundPlayer.play(16);
                        switch (this.menuCursor) {
                            case 0: {
                                this.startEvent(this.eventIndex);
                                break;
                            }
                            // Back to the event list with the title scroll reset.
                            case 1: {
                                this.setNextScreen(1, 3);
                                this.phase = 0;
                                this.trackPosition = 0;
                                break;
                            }
                            default: {
                                this.resetEvent();
                                this.setNextScreen(0, 3);
                                break;
                            }
                        }
                        this.menuCursor = 0;
                        break;
                    }
                }
                break;
            }
            case 1001: {
                switch (n) {
                    case 0: {
                        SoundPlayer.play(17);
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 3;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        SoundPlayer.play(18);
                        ++this.menuCursor;
                        if (this.menuCursor > 3) {
                            this.menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    // Left and right on the count row change playerCount, wrapping between 1 and
                    // 8.
                    case 2: {
                        if (this.menuCursor == 1) {
                            SoundPlayer.play(16);
                            --this.playerCount;
                            if (this.playerCount < 1) {
                                this.playerCount = 8;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.menuCursor == 1) {
                            SoundPlayer.play(16);
                            ++this.playerCount;
                            if (this.playerCount > 8) {
                                this.playerCount = 1;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.playerIndex = 0;
                        SoundPlayer.play(16);
                        switch (this.menuCursor) {
                            case 0: {
                                this.setNextScreen(1, 3);
                                break;
                            }
                            // Select on the count row also raises it, wrapping from 8 to 1.
                            case 1: {
                                ++this.playerCount;
                                if (this.playerCount > 8) {
                                    this.playerCount = 1;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.setNextScreen(1002, 3);
                                break;
                            }
                            case 3: {
                                this.menuCursor = 0;
                                this.resetEvent();
                                this.setNextScreen(0, 3);
                                break;
                            }
                        }
                        this.menuCursor = 0;
                        break;
                    }
                }
                break;
            }
            case 1003: {
                SoundPlayer.play(16);
                this.handleMenuKey(2);
                break;
            }
            case 1004: {
                switch (n) {
                    case 0: {
                        SoundPlayer.play(17);
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = 3;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        SoundPlayer.play(18);
                        ++this.menuCursor;
                        if (this.menuCursor > 3) {
                            this.menuCursor = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.menuCursor == 1) {
                            SoundPlayer.play(16);
                            --this.playerCount;
                            if (this.playerCount < 1) {
                                this.playerCount = 8;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.menuCursor == 1) {
                            SoundPlayer.play(16);
                            ++this.playerCount;
                            if (this.playerCount > 8) {
                                this.playerCount = 1;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 4: {
                        this.playerIndex = 0;
                        SoundPlayer.play(16);
                        switch (this.menuCursor) {
                            case 0: {
                                // A new tournament clears every point total and player order
                                // before starting at event 0.
                                for (int i = 0; i < 8; ++i) {
                                    this.rankPlayerOrder[i] = i;
                                    this.rankScores[i] = 0;
                                }
                                this.eventIndex = 0;
                                this.startEvent(0);
                                break;
                            }
                            case 1: {
                                ++this.playerCount;
                                if (this.playerCount > 8) {
                                    this.playerCount = 1;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.setNextScreen(1002, 3);
                                break;
                            }
                            case 3: {
                                this.menuCursor = 0;
                                this.resetEvent();
                                this.setNextScreen(0, 3);
                                break;
                            }
                        }
                        this.menuCursor = 0;
                        break;
                    }
                }
                break;
            }
            // Left and right switch the event whose records are shown, wrapping at both ends.
            case 5000: {
                switch (n) {
                    case 2: {
                        SoundPlayer.play(17);
                        --this.eventIndex;
                        if (this.eventIndex < 0) {
                            this.eventIndex = 4;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        SoundPlayer.play(18);
                        ++this.eventIndex;
                        if (this.eventIndex > 4) {
                            this.eventIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        SoundPlayer.play(16);
                        this.trackPosition = 0;
                        this.setNextScreen(0, 3);
                        break;
                    }
                }
                break;
            }
            case 5001: {
                this.setNextScreen(0, 3);
                this.phase = 0;
                this.trackPosition = 0;
                break;
            }
            // Any key leaves the best results for the final standings with a 20-frame timer.
            case 5002: {
                SoundPlayer.play(1);
                this.rankingShown = true;
                this.scrollOffset = 0;
                this.scrollReverse = false;
                this.setNextScreen(5001, 20);
                break;
            }
        }
    }
    
    // Maps a character to its glyph index in the bitmap font
    private static int charIndex(final char c) {
        // Letters map to 1 to 26 ('a' is 1), three accented letters to 27 to 29, digits to 30 to
        // 39, space to 40, and five marks to 41 to 45. Anything else maps to the zero-width glyph
        // 0.
        final char lowerCase = Character.toLowerCase(c);
        if (lowerCase >= 'a' && lowerCase <= 'z') {
            return 1 + lowerCase - 97;
        }
        if (lowerCase == ' ') {
            return 40;
        }
        if (lowerCase >= '0' && lowerCase <= '9') {
            return 30 + lowerCase - 48;
        }
        if (lowerCase == '\u00e5') {
            return 27;
        }
        if (lowerCase == '\u00e4') {
            return 28;
        }
        if (lowerCase == '\u00f6') {
            return 29;
        }
        if (lowerCase == '>') {
            return 41;
        }
        if (lowerCase == '<') {
            return 42;
        }
        if (lowerCase == '.') {
            return 43;
        }
        if (lowerCase == ':') {
            return 44;
        }
        if (lowerCase == '!') {
            return 45;
        }
        return 0;
    }
    
    /**
     * Fixed height of the bitmap font rows.
     */
    public static int getLineHeight() {
        return 14;
    }
    
    /**
     * Sums glyph widths; for example an uppercase G, an o and an exclamation mark give 8 + 8 + 6 =
     * 22.
     */
    public static int measureText(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += AthleticsCanvas.charWidths[charIndex(text.charAt(i))];
        }
        return width;
    }
    
    // Draws text with the bitmap font; anchor bits follow the Graphics constants
    public static void drawText(final Graphics graphics, final String text, final int anchorX, final int anchorY, final int anchor) {
        int x;
        // Horizontal anchors are checked LEFT, then RIGHT, then HCENTER; RIGHT and HCENTER shift x
        // back by all or half of the measured width.
        if ((anchor & Graphics.LEFT) != 0) {
            x = anchorX;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            x = anchorX - measureText(text);
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x = anchorX - (measureText(text) >> 1);
        }
        else {
            x = anchorX;
        }
        int y;
        // BOTTOM and BASELINE both lift the text by the full 14-pixel height, VCENTER by half.
        if ((anchor & Graphics.TOP) != 0) {
            y = anchorY;
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            y = anchorY - 14;
        }
        else if ((anchor & Graphics.BASELINE) != 0) {
            y = anchorY - 14;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y = anchorY - 7;
        }
        else {
            y = anchorY;
        }
        for (int j = 0; j < text.length(); ++j) {
            // Each glyph is drawn by clipping to a cell of its width and drawing the whole strip
            // shifted left by its offset, so only that glyph shows; with offsets 0 and 8 the
            // second glyph's strip starts 8 pixels left of its cell.
            final int charIndex = charIndex(text.charAt(j));
            clipTo(graphics, x, y, AthleticsCanvas.charWidths[charIndex], 14);
            graphics.drawImage(AthleticsCanvas.fontImage, x - AthleticsCanvas.charOffsets[charIndex], y, Graphics.TOP | Graphics.LEFT);
            x += AthleticsCanvas.charWidths[charIndex];
        }
        // The clip is left at the full screen when drawing ends.
        clipTo(graphics, 0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
    }
    
    /**
     * Copies a w by h region starting at (srcX, srcY) of image to (dstX, dstY). It returns early
     * when the target lies fully off screen, and trims the width and height that run past the
     * right or bottom edge.
     */
    public static void drawClipped(final Image image, final int srcX, final int srcY, int w, int h, final Graphics graphics, final int dstX, final int dstY) {
        if (dstX + w < 0) {
            return;
        }
        if (dstY + h < 0) {
            return;
        }
        if (dstX > AthleticsCanvas.screenWidth) {
            return;
        }
        if (dstY > AthleticsCanvas.screenHeight) {
            return;
        }
        if (dstX + w > AthleticsCanvas.screenWidth) {
            w = AthleticsCanvas.screenWidth - dstX;
        }
        if (dstY + h > AthleticsCanvas.screenHeight) {
            h = AthleticsCanvas.screenHeight - dstY;
        }
        clipTo(graphics, 0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
        graphics.clipRect(dstX, dstY, w, h);
        // Shifts the image so region (srcX, srcY) lands at the target point. Only the clipped rectangle
        // shows.
        graphics.drawImage(image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
        clipTo(graphics, 0, 0, AthleticsCanvas.screenWidth, AthleticsCanvas.screenHeight);
    }
    
    public static void clipTo(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }
}
