/*
 * Runs a five-event track-and-field game on a MIDP canvas. loadResources prepares fonts, sounds,
 * sprite sheets and saved records, then mainLoop calls waitForInput, whose runFrame loop updates,
 * renders to an off-screen buffer and paces frames near 50 ms until keyPressed stores a key. That
 * key becomes a code 0 to 4 (up, down, left, right, fire) for handleInput. Both update and
 * handleInput switch on screenState, which stateTimer counts down; event states are (event + 1) *
 * 100 plus a step. Per-player scores collect in attemptScores, and nextStep ranks them, awards
 * tournament points and stores top-eight records through Platform.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state in fields shared by the frame loop and keyPressed. keyPressed hands a key
 * to the loop through keyCode and gameAction and wakes it through frameLock. Pause and resume go
 * through interrupt and pauseLock.
 */
final class TrackFieldCanvas extends Canvas
{

    final int rowGap = 10;
    final int columnGap = 4;
    int boxWidth = 92;
    int boxHeight = 54;
    int boxX = getWidth() - boxWidth >> 1;
    int boxY = (getHeight() - boxHeight >> 1) + 3;

    /**
     * Set by the constructor; static so that the static drawClipped can test against the screen
     * edges.
     */
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;

    /**
     * Set to bufferGraphics at the start of render and null before the first render. drawLabel,
     * drawAthlete, drawHurdles and drawKeyHints all draw through it, so they only work from inside
     * render.
     */
    Graphics graphics;
    /**
     * The off-screen frame. render fills it and paint only copies it to the display, so a repaint
     * shows a finished frame.
     */
    Image buffer;
    Graphics bufferGraphics;
    public Image reserveImage;
    public Image reserveImage2;

    public Sprite slideSprite;
    public Sprite groundSprite;
    public Sprite grassSprite;
    public Sprite trackSprite;
    public Sprite markerSprite;
    public Sprite flagSprite;
    public Sprite athleteSprite;
    public Sprite hurdleSprite;
    public Sprite poleSprite;
    public Sprite lineSprite;
    public Sprite dashSprite;
    public Sprite pitSprite;
    public Sprite runnerFrameSprite;
    public Sprite jumperSprite;
    public Sprite startSprite;
    public Sprite reserveSprite;
    public Sprite sprintSprite;
    public Sprite landingSprite;
    public Sprite throwMarkerSprite;
    public Sprite targetSprite;
    public Sprite finishSprite;
    /**
     * Three key hints drawn at the left, centre and right of the top edge. drawKeyHints gives
     * frame 1 to the one matching expectedKey and frame 0 to the others.
     */
    public Sprite timerSprites[];
    public Sprite titleSprite;
    public Sprite titleBarSprite;

    /**
     * Indexed by attemptNo, which nextStep keeps in 0..2 for the distance events.
     */
    static String attemptNames[] = { "First try", "Second try", "Final try" };
    /**
     * Indexed by eventIndex. Events 0 and 3 are timed, so the lower score wins; events 1, 2 and 4
     * are measured, so the higher score wins. scaleByEvent, formatScore, updateRecords and
     * sortRanks all follow this split.
     */
    static String eventNames[] = { "100 Meter Dash", "Long Jump", "Javelin", "110 M. Hurdles", "Discus" };

    /**
     * Top-eight names per event, parallel to recordScores. updateRecords shifts both arrays
     * together, and saveScores stores them slot by slot.
     */
    public String recordHolders[][];
    /**
     * Ten names, though playerCount stays in 1..8 because the setup menus wrap it, so only the
     * first eight are ever indexed.
     */
    public String playerLabels[] = { "Player 1", "Player 2", "Player 3", "Player 4", "Player 5", "Player 6", "Player 7", "Player 8", "Player 9", "Player 10" };

    /**
     * Entries 0..4 form the main menu in state 0. Entry 5 is the back item at the end of the event
     * list in state 1.
     */
    String menuItems[] = { "Practice", "Single event", "Tournament!", "Hall of fame", "Instructions", "Main menu" };
    /**
     * Shared by three menus: entries 0..2 in state 1000; 1, 3, 4 and 2 in state 1001; 5, 3, 4 and
     * 2 in state 1004.
     */
    String optionItems[] = { "Try again", "Select event", "Main menu", "Players", "Rename players", "Start!" };
    /**
     * Entry 2 replaces the key prompt on the result screens until saveDone is set.
     */
    String headerTexts[] = { "World record:", "Final standings", "Saving...", "Best results:" };
    String pressAnyKeyText = "Press any key";

    /**
     * 0 main menu, 1 event list, 20 slide, 100..505 event steps, 1000 practice options, 1001
     * single-event setup, 1002 renaming, 1003 event results, 1004 tournament setup, 5000 records,
     * 5001 final standings, 5002 event winners.
     */
    int screenState;
    /**
     * Frames left in the current state; update lowers it by one per frame, stopping at 0.
     * Countdown steps advance when it reaches 0, and result screens ignore keys until then.
     */
    int stateTimer;
    int menuCursor;
    /**
     * Picks the scenery that drawBackground adds. At 0 nothing is added and the view drifts one
     * pixel a frame. While an event runs it is 1 + eventIndex.
     */
    int phase = 0;
    /**
     * 0, 1 or 2: the key boost wants next, which is left, up and right in that order. After each
     * counted boost it is rerolled to a different value.
     */
    int expectedKey;
    /**
     * World x of the left screen edge during an event, so a world x appears at screen x world x -
     * scrollPos. Scenery, hurdles and all distance checks use it.
     */
    int scrollPos;
    int playerIndex = 0;
    int eventIndex = 0;
    /**
     * Screen x where the long-jump strip changes to landing tiles. It is set once, when hurdleOver
     * turns true, and then moves left with the scroll.
     */
    int stopX;
    /**
     * Run speed 0..5. boost raises it and the stamina counters lower it, and it multiplies both
     * the scroll and the score gain in most steps.
     */
    int speed;
    /**
     * Screen x of the first landing tile, where the pit sprite is drawn.
     */
    int tempX;
    /**
     * Frame of trackSprite: 0 in practice, 1 in single-event and tournament play.
     */
    int bgOffset = 0;
    /**
     * Screen x of the athlete's bottom centre. runTo sets it to 8 + 3 * speed, and the throw steps
     * move it left as the view scrolls.
     */
    int athleteX;
    int athleteY;
    /**
     * Screen position of the javelin or discus. The scoring tests treat scrollPos + markerX as the
     * object's world x.
     */
    int markerX;
    int markerY;
    /**
     * Counts 10 down to 0, then wraps back to 10. Prompts are drawn inverted while it is below 5,
     * which is 5 frames out of every 11.
     */
    int blinkTimer = 10;
    /**
     * Vertical velocity of a thrown object. For the javelin it is whole pixels per frame and also
     * sets the slant of the drawn line; for the discus it is sixteenths of a pixel per frame.
     */
    int swingVel;
    /**
     * Number of players (1..8) who take turns in each event.
     */
    int playerCount = 1;
    /**
     * Vertical offset of the scrolling lists, 0 or negative. update moves it one pixel a frame
     * between 0 and the offset at which the last row fits.
     */
    int listScroll;
    /**
     * In the long jump, the take-off speed, which is also the number of frames held at the peak.
     * In the javelin, the aim value 35..55 while aiming, then its distance from 45.
     */
    int targetValue;
    /**
     * 0 practice, 1 single event, 2 tournament, chosen from the main menu.
     */
    int modeFlag;
    /**
     * Animation frame. In state 203 it also holds the long-jump phase: 0 rising, 1 at the peak, 2
     * falling.
     */
    int frameIdx;
    /**
     * Round of a distance event, 0..2. The timed events have one run per player.
     */
    int attemptNo;
    /**
     * Frames a scrolling list rests at each end before it turns around.
     */
    int pauseTimer;
    /**
     * Pose selector. 0 before the start and 1 while running, when animate advances frames. 2 is
     * set on the first key in events 0 and 3 and at take-off or release in events 1 and 2. 3 marks
     * a hurdle jump in progress.
     */
    int actionMode;
    /**
     * In the javelin aim it is the sweep direction: 1 while targetValue rises, 0 while it falls.
     * In the discus it is a frame counter that paces the animation by speed.
     */
    int holdTimer;
    /**
     * Run speed kept after the javelin leaves the hand, while the view stands still. It is
     * restored to speed once the javelin passes screen x 40.
     */
    int storedSpeed;
    int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    /**
     * Frames since the last boost. runTo and checkRunUp take one from speed each time it reaches
     * their threshold, then restart it.
     */
    int staminaCounter;
    int anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
    int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
    int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
    int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;

    /**
     * Raw top-eight scores per event, best first; 0 marks an empty slot.
     */
    public int recordScores[][];
    /**
     * Raw score of the current attempt, per event and player. When an event is finalised, nextStep
     * overwrites it with each player's best, and ranking and records read that.
     */
    public int attemptScores[][];
    /**
     * Best positive raw score per event and player across the rounds. It is zeroed when the event
     * is finalised.
     */
    public int bestScores[][];
    /**
     * Player numbers per event in finishing order, built by sortRanks.
     */
    public int rankOrder[][];
    public int hurdlePositions[];
    public int hurdleHit[];
    /**
     * In a tournament, the player number shown on each standings row. It is reordered in step with
     * standingsPoints at the end.
     */
    public int standingsOrder[];
    /**
     * Tournament points, indexed by player during the events and by row once nextStep has sorted
     * them.
     */
    public int standingsPoints[];
    /**
     * The tables have 21 entries each and are indexed by targetValue - 35, which is 0..20 while
     * aiming. Together they give the tip of the aiming needle drawn in state 303.
     */
    public final int jumpArcX[] = { 19, 19, 19, 18, 18, 17, 16, 15, 14, 13, 12, 11, 9, 8, 7, 5, 3, 2, 1, 0, 0 };
    public final int jumpArcY[] = { 19, 18, 17, 15, 13, 11, 9, 8, 7, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0 };

    /**
     * Stops mainLoop, waitForInput and runFrame, and also ends a pause wait.
     */
    boolean quit;
    /**
     * Set while the canvas is hidden or the soft-key menu is open. runFrame blocks in
     * waitWhilePaused while it is set.
     */
    boolean interrupt;
    boolean spareFlag;
    boolean hurdleOver = false;
    boolean dashDone = false;
    boolean standingsDone = false;
    boolean saveDone;
    boolean scrollDown;

    /**
     * Host that shows the system menu, the instructions and the name prompt for this canvas.
     */
    GameScreen currentHost;
    Font normalFont;
    Font boldFont;
    Font smallFont;
    /**
     * pauseLock is the pause monitor used by waitWhilePaused and resumeGame. frameLock is the
     * frame-wait monitor that keyPressed wakes.
     */
    Object pauseLock = new Object();
    /**
     * Cleared by the first hideNotify, so that first hide does not pause the game.
     */
    private boolean first = true;
    /**
     * Set whenever the canvas hands the display to another screen, and cleared by showNotify.
     */
    private boolean layered = false;
    /**
     * Clock resolution measured when the class loads. runFrame never counts a frame as taking less
     * than this.
     */
    static long minFrameMillis;
    Object frameLock = new Object();
    /**
     * Raw code of the pending key, 0 when none. keyPressed stores a key only while this is 0, so
     * the first key wins until waitForInput clears it.
     */
    int keyCode;
    /**
     * Game action of keyCode, looked up in keyPressed at the same moment.
     */
    int gameAction;
    /**
     * Seeded from the clock, so random rolls differ between runs.
     */
    static Random rnd;

    static
    {
        // Measure the resolution of the system clock
        long ct1, ct2;
        ct1 = System.currentTimeMillis();
        while (ct1 == (ct2 = System.currentTimeMillis()));
        // The first change seen is one clock tick; for a clock that moves in 10 ms steps this
        // gives 10.
        minFrameMillis = ct2 - ct1;
        rnd = new Random(System.currentTimeMillis());
    }

    /**
     * Only caches the screen size and the host. Fonts, images and records wait for loadResources.
     * Each new canvas overwrites the static sizes.
     */
    TrackFieldCanvas(GameScreen host)
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        currentHost = host;
    }

    void vibrate(int i)
    {
        SoundPlayer.vibrate(i);
    }

    /**
     * Only raises the flag; the frame loop notices it at its next runFrame or sleepForKey.
     */
    protected void pauseGame()
    {
        interrupt = true;
    }

    /**
     * Clears the flag before notifying, so a woken waitWhilePaused sees it false and returns.
     */
    protected void resumeGame()
    {
        interrupt = false;
        synchronized (pauseLock)
        {
            pauseLock.notifyAll();
        }
    }

    protected void requestQuit()
    {
        quit = true;
    }

    /**
     * Waits in 5 s slices so that quit, or a missed notify, is still noticed. Any exception ends
     * the wait early.
     */
    protected void waitWhilePaused()
    {
        try
        {
            while (!quit && interrupt)
            {
                synchronized (pauseLock)
                {
                    pauseLock.wait(5000L);
                }
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Pauses on every hide except the first one.
     */
    protected void hideNotify()
    {
        if (!first)
        {
            pauseGame();
        }
        else
        {
            first = false;
        }
    }

    /**
     * Resumes without any condition, including after a hide that did not pause.
     */
    protected void showNotify()
    {
        resumeGame();
        layered = false;
    }

    /**
     * Steps the loading progress bar and requests a collection between resource loads.
     */
    void collectGarbage()
    {
        GameScreen.stepProgress();
        System.gc();
    }

    Image[] getImages()
    {
        return new Image[0];
    }

    void emulatorHook()
    {
    }

    /**
     * Must run before the first frame, because render, update and paint depend on the buffer,
     * fonts, sprites and arrays made here. Any exception abandons the remaining loads silently and
     * skips the final setState.
     */
    public void loadResources()
    {
        try
        {
            GameScreen.setProgressMax(24);
            buffer = Image.createImage(getWidth(), getHeight());
            bufferGraphics = buffer.getGraphics();

            // Each table has five events of eight slots. A slot is a player number in
            // attemptScores and bestScores, and a place in recordScores and recordHolders.
            recordScores = new int[5][8];
            recordHolders = new String[5][8];
            bestScores = new int[5][8];
            attemptScores = new int[5][8];
            rankOrder = new int[5][8];
            standingsOrder = new int[8];
            standingsPoints = new int[8];
            for (int event = 0; event < 5; event++)
            {
                for (int slot = 0; slot < 8; slot++)
                {
                    recordScores[event][slot] = 0;
                    // These defaults remain in any slot that loadScores cannot fill.
                    recordHolders[event][slot] = "Champ";
                    attemptScores[event][slot] = 0;
                    bestScores[event][slot] = 0;
                }

            }

            collectGarbage();

            normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            collectGarbage();
            boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            collectGarbage();
            smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

// Sounds preparing
            collectGarbage();
            SoundPlayer.loadSounds();

// Image resources
            collectGarbage();
            // Sprites made from one loaded sheet share that Image.
            Image imga = Platform.loadImage("a");
            groundSprite = new Sprite(48, 40, 0, 0, false, 1, imga);
            collectGarbage();
            dashSprite = new Sprite(48, 25, 0, 40, false, 1, imga);
            collectGarbage();
            hurdleSprite = new Sprite(48, 21, 0, 65, false, 1, imga);
            collectGarbage();
            trackSprite = new Sprite(48, 28, 0, 86, false, 2, imga);

            collectGarbage();
            Image imgb = Platform.loadImage("b");
            grassSprite = new Sprite(100, 13, 0, 0, false, 1, imgb);
            collectGarbage();
            flagSprite = new Sprite(23, 13, 100, 0, false, 1, imgb);
            collectGarbage();
            pitSprite = new Sprite(10, 25, 0, 13, false, 1, imgb);
            collectGarbage();
            markerSprite = new Sprite(11, 25, 10, 13, false, 1, imgb);
            collectGarbage();
            poleSprite = new Sprite(13, 19, 21, 13, false, 1, imgb);
            collectGarbage();
            lineSprite = new Sprite(11, 21, 34, 13, false, 1, imgb);
            collectGarbage();
            throwMarkerSprite = new Sprite(6, 5, 45, 13, false, 1, imgb);
            collectGarbage();
            finishSprite = new Sprite(72, 21, 51, 13, false, 1, imgb);
            collectGarbage();
            slideSprite = new Sprite(94, 38, 0, 38, false, 1, imgb);
            collectGarbage();
            targetSprite = new Sprite(20, 20, 94, 38, false, 1, imgb);
            collectGarbage();

            Image imgc = Platform.loadImage("c");
            startSprite = new Sprite(24, 33, 0, 0, true, 10, imgc);
            collectGarbage();
            runnerFrameSprite = new Sprite(24, 33, 0, 33, true, 10, imgc);
            collectGarbage();
            athleteSprite = new Sprite(26, 31, 0, 66, true, 8, imgc);
            collectGarbage();
            sprintSprite = new Sprite(26, 31, 208, 66, true, 1, imgc);
            collectGarbage();
            landingSprite = new Sprite(27, 26, 0, 97, true, 3, imgc);
            collectGarbage();
            jumperSprite = new Sprite(27, 26, 81, 97, true, 1, imgc);

            collectGarbage();
            Image imgd = Platform.loadImage("d");
            timerSprites = new Sprite[3];
            timerSprites[0] = new Sprite(15, 18, 0, 0, true, 2, imgd);
            timerSprites[1] = new Sprite(15, 18, 30, 0, true, 2, imgd);
            timerSprites[2] = new Sprite(15, 18, 60, 0, true, 2, imgd);

            // Hurdles at world x 100, 200, ..., 1000. hurdleHit[i] becomes 1 once hurdle i is
            // knocked down.
            hurdleHit = new int[10];
            hurdlePositions = new int[10];
            for (int i = 0; i < 10; i++)
            {
                hurdlePositions[i] = 100 + i * 100;
            }

            collectGarbage();
            Image imgi = Platform.loadImage("i");
            titleSprite = new Sprite(96, 25, 0, 0, false, 1, imgi);
            titleBarSprite = new Sprite(96, 17, 0, 24, false, 1, imgi);

            // Runs after the defaults are set, so saved records replace them.
            loadScores();

            // Main menu, with 40 frames on the timer.
            setState(0, 40);

            return;
        }
        catch (Exception exception)
        {
        }
    }

// Calculations

    private int scaleByEvent(int i, int j)
    {
        // Converts raw score j into display units for event i as j * factor >> 8. The factors are
        // 365, 315, 358, 448 and 300 for events 0..4, and 256 (unchanged) for any other event.
        // Example: event 0 with j = 200 gives 73000 >> 8 = 285.
        int k;
        if (i == 0)
        {
            k = j * 365;
        }
        else
        {
            if (i == 1)
            {
                k = j * 315;
            }
            else
            {
                if (i == 2)
                {
                    k = j * 358;
                }
                else
                {
                    if (i == 3)
                    {
                        k = j * 448;
                    }
                    else
                    {
                        if (i == 4)
                        {
                            k = j * 300;
                        }
                        else
                        {
                            k = j;
                        }
                    }
                }
            }
        }
        k >>= 8;
        return k;
    }

// Formatting

    public String formatScore(int i, int j)
    {
        // Turns a raw score into text through scaleByEvent. Any event outside 0..4 gives an empty
        // string.
        String s = "";
        int scaled = scaleByEvent(i, j);
        switch (i)
        {
            case 0:
            case 3:
            {
                // Timed events show scaled / 60, then scaled % 60, each padded to two digits.
                // Event 0 with raw 200 scales to 285, which is 4 and 45, giving "04:45".
                int fraction = scaled % 60;
                int whole = scaled / 60;
                String fractionText;
                if (fraction < 10)
                {
                    fractionText = "0" + fraction;
                }
                else
                {
                    fractionText = "" + fraction;
                }
                String wholeText;
                if (whole < 10)
                {
                    wholeText = "0" + whole;
                }
                else
                {
                    wholeText = "" + whole;
                }
                s = wholeText + ":" + fractionText;
                break;
            }

            case 1:
            {
                // Halves the scaled value into centimetres. Raw 400 scales to 492, so 246 cm
                // prints as "2.46m".
                int centimeters = scaled >> 1;
                int rest = centimeters % 100;
                int meters = centimeters / 100;
                String restText;
                if (rest < 10)
                {
                    restText = "0" + rest;
                }
                else
                {
                    restText = "" + rest;
                }
                s = meters + "." + restText + "m";
                break;
            }

            // Whole metres: raw 100 scales to 139, and 139 / 4 gives "34m".
            case 2:
                s = scaled / 4 + "m";
                break;

            // Raw 100 scales to 117, and 117 / 5 gives "23m".
            case 4:
                s = scaled / 5 + "m";
                break;

            default:
                break;
        }
        return s;
    }

// Aligned drawing

    public int drawLabel(String str, int outlineColor, int fillColor, int x, int y)
    {
        // Centres the text on x with its top at y, over a box filled with fillColor and outlined
        // in outlineColor. The box reaches 3 px left of the text and 1 px right of it. Returns the
        // font height for stacking labels, and leaves the colour set to outlineColor.
        Font f = graphics.getFont();
        int stringWidth = f.stringWidth(str);
        int stringHeight = f.getHeight();
        x -= (stringWidth >> 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x - 1 - 2, y, stringWidth + 2 + 2, stringHeight + 1);
        graphics.setColor(outlineColor);
        graphics.drawRect(x - 1 - 2, y, stringWidth + 2 + 2, stringHeight + 1);
        graphics.drawString(str, x, y + 1, anchorTopLeft);
        return stringHeight;
    }

    /**
     * Tiles three scenery bands upward from the screen bottom. The lowest scrolls at scrollPos,
     * the next at half and the top at a quarter, giving depth. Each band starts at minus the
     * offset modulo its tile width, so tiles cover x = 0; a 48 px tile at offset 100 starts at -4.
     * render passes its own graphics field, so the parameter and this.graphics are the same
     * object.
     */
    public void drawBackground(Graphics graphics)
    {
        int startY = screenHeight;
        int labelHeight = normalFont.getHeight();
        String s = "";

        for (int x = -(scrollPos % groundSprite.width); x < screenWidth; x += groundSprite.width)
        {
            groundSprite.drawFrame(graphics, 0, x, startY, anchorBottomLeft);
        }

        startY -= groundSprite.height;
        for (int x = -((scrollPos >> 1) % grassSprite.width); x < screenWidth; x += grassSprite.width)
        {
            grassSprite.drawFrame(graphics, 0, x, startY, anchorBottomLeft);
        }

        startY -= grassSprite.height;
        for (int x = -((scrollPos >> 2) % trackSprite.width); x < screenWidth; x += trackSprite.width)
        {
            trackSprite.drawFrame(graphics, bgOffset, x, startY, anchorBottomLeft);
        }

        // From here labelHeight is the font height minus 3. The event strip sits with its bottom
        // edge at screenHeight - labelHeight - 2, just above the score bar.
        labelHeight -= 3;
        // Adds the strip and props for the current event.
        switch (phase)
        {
        case 0:
            scrollPos++;
            break;

        case 1:
            for (int x = -(scrollPos % hurdleSprite.width); x < screenWidth; x += hurdleSprite.width)
            {
                hurdleSprite.drawFrame(graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
            }

            // Posts at world x 20 and 1002, around the dash's runTo limit of 1000.
            poleSprite.drawFrame(this.graphics, 0, -scrollPos + 20, (screenHeight - labelHeight) - 3, anchorBottomLeft);
            poleSprite.drawFrame(this.graphics, 0, -scrollPos + 1002, (screenHeight - labelHeight) - 3, anchorBottomLeft);
            break;

        // Long jump. Plain tiles are drawn until scrollPos reaches 96 and the tiles pass the right
        // edge. After that, stopX marks where dashSprite tiles replace them, with the pit sprite
        // at the join.
        case 2:
        {
            int x = -(scrollPos % hurdleSprite.width);
            if (hurdleOver)
            {
                for (; x < stopX - hurdleSprite.width; x += hurdleSprite.width)
                {
                    hurdleSprite.drawFrame(this.graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
                }

                tempX = x;
                for (; x < screenWidth; x += hurdleSprite.width)
                {
                    dashSprite.drawFrame(this.graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
                }

                if (stopX + 10 > 0)
                {
                    pitSprite.drawFrame(this.graphics, 0, tempX, (screenHeight - labelHeight) - 2, anchorBottomLeft);
                }
                // In state 203 stopX moves three times as fast, matching update's scrollPos +=
                // speed * 3.
                if (screenState == 203)
                {
                    stopX -= speed * 3;
                    break;
                }
                stopX -= speed;
                break;
            }
            for (; x < screenWidth; x += hurdleSprite.width)
            {
                hurdleSprite.drawFrame(graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
            }

            // Sets stopX once; hurdleOver stays true until startEvent clears it. Example:
            // scrollPos 100 on a 128 px wide screen gives stopX = 128 - 4 = 124.
            if (scrollPos >= 96 && x > screenWidth)
            {
                stopX = screenWidth - (scrollPos - 96);
                hurdleOver = true;
            }
            break;
        }

        // Javelin. Tiles are drawn while a tile's world x is at most 144 plus one tile width, and
        // lineSprite fills the next slot. The whole strip stops being drawn once scrollPos passes
        // screenWidth + 144 + the line's width.
        case 3:
        {
            int x = -(scrollPos % hurdleSprite.width);
            if (scrollPos < screenWidth + 144 + lineSprite.width)
            {
                for (; x < screenWidth && (scrollPos + x) - hurdleSprite.width <= 144; x += hurdleSprite.width)
                {
                    hurdleSprite.drawFrame(graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
                }

                if (x < screenWidth)
                {
                    lineSprite.drawFrame(graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
                }
            }
            break;
        }

        case 4:
            for (int x = -(scrollPos % hurdleSprite.width); x < screenWidth; x += hurdleSprite.width)
            {
                hurdleSprite.drawFrame(graphics, 0, x, (screenHeight - labelHeight) - 2, anchorBottomLeft);
            }

            // Posts at world x 20 and 1102, around the hurdles' runTo limit of 1100.
            poleSprite.drawFrame(graphics, 0, -scrollPos + 20, (screenHeight - labelHeight) - 3, anchorBottomLeft);
            poleSprite.drawFrame(graphics, 0, -scrollPos + 1102, (screenHeight - labelHeight) - 3, anchorBottomLeft);
            break;

        // Discus: finishSprite is anchored at world x 0.
        case 5:
            finishSprite.drawFrame(graphics, 0, -scrollPos, screenHeight - labelHeight, anchorBottomLeft);
            break;

        default:
            break;
        }
        // formatScore is never empty for events 0..4, so in every phase 1..5 the current player
        // and their running score appear on a black bar at the bottom.
        if (phase >= 1 && phase <= 5)
        {
            s = formatScore(eventIndex, attemptScores[eventIndex][playerIndex]);
        }
        if (s.length() > 0)
        {
            int barHeight = normalFont.getHeight();
            this.graphics.setColor(0);
            this.graphics.fillRect(0, (screenHeight - barHeight) - 2, screenWidth, barHeight + 2);
            this.graphics.setColor(0xffffff);
            this.graphics.drawString(playerLabels[playerIndex], 1, screenHeight - 1, anchorBottomLeft);
            this.graphics.drawString(s, screenWidth - 1, screenHeight - 1, anchorBottomRight);
        }
    }

    /**
     * Queues a repaint and waits for paint to finish, so the display shows the buffer just
     * rendered, then yields to other threads.
     */
    private void refresh()
    {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Clears every attempt score and returns to the main menu at phase 0 with a fresh expectedKey,
     * then draws once. Records, playerCount and names are kept.
     */
    void resetGame()
    {
        quit = false;
        for (int event = 0; event < 5; event++)
        {
            for (int player = 0; player < 8; player++)
            {
                attemptScores[event][player] = 0;
            }

        }

        setState(0, 5);
        phase = 0;
        scrollPos = 0;
        menuCursor = 0;
        expectedKey = nextRandom() % 3;
        refresh();
    }

    /**
     * The game runs inside this loop. Each runFrame advances and draws one frame, so animation
     * continues while mainLoop waits. keyCode is cleared first so that only keys pressed after the
     * call count.
     */
    void waitForInput()
    {
        keyCode = 0;
        while (keyCode == 0 && !quit)
        {
            runFrame();
        }
    }

    /**
     * One frame: pause if requested, update, render, show, then wait on frameLock for the rest of
     * a 50 ms slot. A 30 ms frame waits 20 ms, and a 60 ms frame does not wait. keyPressed
     * notifies frameLock, so a key cuts the wait short. Returns whether a key is pending.
     */
    boolean runFrame()
    {
        if (quit)
        {
            return false;
        }
        if (interrupt)
        {
            waitWhilePaused();
        }
        long lapsedTime = System.currentTimeMillis();
        update();
        render();
        refresh();
        serviceRepaints();
        lapsedTime = (System.currentTimeMillis() - lapsedTime);
        // With a 10 ms clock, a frame measured at 0 ms counts as 10, so it waits 40 ms, not 50.
        if (lapsedTime < minFrameMillis)
        {
            lapsedTime = minFrameMillis;
        }
        long freezeTime = 50L - lapsedTime;
        if (freezeTime < 0L)
        {
            freezeTime = 0L;
        }
        if (freezeTime > 0L)
        {
            synchronized (frameLock)
            {
                try
                {
                    frameLock.wait(freezeTime);
                }
                catch (Exception exception)
                {
                }
            }
        }
        return keyCode != 0;
    }

    /**
     * Waits up to timeout ms on frameLock, pausing before and after if the game is interrupted,
     * and reports whether a key arrived. Unlike runFrame it neither updates nor draws. An
     * interrupted wait throws to the caller.
     */
    private boolean sleepForKey(int timeout) throws Exception
    {
        if (interrupt)
        {
            waitWhilePaused();
        }
        keyCode = 0;
        synchronized (frameLock)
        {
            frameLock.wait(timeout);
        }
        if (interrupt)
        {
            waitWhilePaused();
        }
        return keyCode != 0;
    }

    /**
     * Soft keys pause the game and open the host menu instead of reaching the game. Other keys are
     * stored only when none is pending, so a second key pressed before waitForInput clears keyCode
     * is dropped. frameLock is notified either way, so the frame wait ends at once.
     */
    protected void keyPressed(int k)
    {
        if (Platform.isSoftKey(k))
        {
            layered = true;
            pauseGame();
            currentHost.showMenu(this);
        }
        else
        {
            if (keyCode == 0)
            {
                keyCode = k;
                gameAction = getGameAction(k);
            }
            synchronized (frameLock)
            {
                frameLock.notifyAll();
            }
        }
    }

// Event processing

    public void setState(int i, int j)
    {
        // Every screen change goes through here, with j frames on the timer.
        screenState = i;
        stateTimer = j;
    }

    static int nextRandom()
    {
        // The unsigned shift clears the sign bit, giving 0..2^31 - 1, so the callers' % n results
        // are never negative.
        int k = rnd.nextInt();
        k >>>= 1;
        return k;
    }

    private void updateRecords(int event)
    {
        // Merges each player's final score for event into its top-eight table. It stops at
        // playerCount and skips zero scores. A score goes in at the first slot it equals or beats;
        // that slot and the ones below move down one, and the last entry is dropped.
        for (int i = 0; i < 8; i++)
        {
            if (i >= playerCount)
            {
                return;
            }

            int score = attemptScores[event][i];
            String name = playerLabels[i];

            if (score == 0) continue;                        // Zero results discarded
            boolean flag = false;

// Check for record

            for (int k = 0; k < recordScores[event].length && !flag; k++)
            {
                if (event == 0 || event == 3)
                {          // Hurdles or dash
                    // Timed events: lower is better. An empty slot (0) is tested separately,
                    // because 0 >= score fails for any positive score. Records 300, 500, 0 with
                    // score 400 insert at slot 1, giving 300, 400, 500.
                    if (recordScores[event][k] >= score || recordScores[event][k] == 0)
                    {
                        for (int slot = recordScores[event].length - 1; slot > k; slot--)
                        {
                            recordScores[event][slot] = recordScores[event][slot - 1];
                            recordHolders[event][slot] = recordHolders[event][slot - 1];
                        }

                        recordHolders[event][k] = name;
                        recordScores[event][k] = score;
                        flag = true;
                    }
                }
                else
                {          // Distance events
                    // Distance events: higher is better. An empty slot holds 0, which any positive
                    // score beats. Records 500, 300 with score 400 give 500, 400, 300.
                    if (recordScores[event][k] <= score)
                    {
                        for (int slot = recordScores[event].length - 1; slot > k; slot--)
                        {
                            recordScores[event][slot] = recordScores[event][slot - 1];
                            recordHolders[event][slot] = recordHolders[event][slot - 1];
                        }

                        recordHolders[event][k] = name;
                        recordScores[event][k] = score;
                        flag = true;
                    }
                }
            }
        }
    }

    private void saveScores()
    {
        // Writes 40 name/score pairs as one record, event by event and slot by slot; loadScores
        // reads them in the same order. saveDone turns true even when writing fails, so the result
        // screens stop showing the saving text either way.
        saveDone = false;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int event = 0; event < 5; event++)
            {
                for (int slot = 0; slot < recordScores[event].length; slot++)
                {
                    dos.writeUTF(recordHolders[event][slot]);
                    dos.writeInt(recordScores[event][slot]);
                }
            }

            Platform.writeRecord("Scores", baos.toByteArray());
        }
        catch (Exception e)
        {
        }

        saveDone = true;
    }

    private void loadScores()
    {
        // Reads pairs in saveScores' order. If reading throws for any reason, it stops. Slots
        // already read keep the stored values, and the rest keep the defaults from loadResources.
        try
        {
            byte data[] = Platform.readRecord("Scores");

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            for (int event = 0; event < 5; event++)
            {
                for (int in = 0; in < recordScores[event].length; in++)
                {
                    recordHolders[event][in] = dis.readUTF();
                    recordScores[event][in] = dis.readInt();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

// Boosting

    public void boostDiscus(int j)
    {
        // Applies the same rhythm rule as boost, for the discus run-up. Down, fire and any other
        // code return at once, leaving speed and expectedKey unchanged.
        switch (j)
        {
            case 0:
            case 2:
            case 3:
                break;

            case 1:
            default:
                return;
        }
        // A matching key raises speed by 1, capped at 5, and plays sound 8 + the old speed. Any
        // other direction drops speed to 1. From speed 3, a correct key gives 4 and a wrong one
        // gives 1.
        switch (expectedKey)
        {
            case 0:
                if (j == 2)
                {
                    SoundPlayer.play(8 + speed);
                    speed++;
                }
                else
                {
                    SoundPlayer.play(14);
                    speed = 1;
                }
                break;

            case 1:
                if (j == 0)
                {
                    SoundPlayer.play(8 + speed);
                    speed++;
                }
                else
                {
                    SoundPlayer.play(14);
                    speed = 1;
                }
                break;

            case 2:
                if (j == 3)
                {
                    SoundPlayer.play(8 + speed);
                    speed++;
                }
                else
                {
                    SoundPlayer.play(14);
                    speed = 1;
                }
                break;
        }
        if (speed > 5)
        {
            speed = 5;
        }
        int i = expectedKey;
        // Rerolls until the new expectedKey differs from the old one, so the same key is never
        // asked for twice in a row.
        for (; i == expectedKey; expectedKey = nextRandom() % 3);
        // Each counted boost restarts the decay count.
        staminaCounter = 0;
    }

    public boolean checkRunUp(int distance)
    {
        // Returns true once the discus run-up passes distance. Until then speed loses 1, never
        // going below 1, every 8 - speed frames: every 3 frames at speed 5, every 6 at speed 2.
        if (scrollPos > distance)
        {
            return true;
        }
        staminaCounter++;
        if (staminaCounter >= 8 - speed)
        {
            if (speed > 1)
            {
                speed--;
            }
            staminaCounter = 0;
        }
        return false;
    }

// Boosting

    public void boost(int j)
    {
        // Rhythm control for the running events: the pressed direction (0 up, 2 left, 3 right)
        // must match expectedKey. Down or fire changes nothing, so callers handle fire themselves
        // after this returns.
        switch (j)
        {
            case 0:
            case 2:
            case 3:
                break;

            case 1:
            default:
                return;
        }
        switch (expectedKey)
        {
            case 0:
                if (j == 2)
                {
                    SoundPlayer.play(8 + speed);
                    speed++;
                }
                else
                {
                    SoundPlayer.play(14);
                    speed = 1;
                }
                break;

            case 1:
                if (j == 0)
                {
                    SoundPlayer.play(8 + speed);
                    speed++;
                }
                else
                {
                    SoundPlayer.play(14);
                    speed = 1;
                }
                break;

            case 2:
                if (j == 3)
                {
                    SoundPlayer.play(8 + speed);
                    speed++;
                }
                else
                {
                    SoundPlayer.play(14);
                    speed = 1;
                }
                break;
        }
        if (speed > 5)
        {
            speed = 5;
        }
        int i = expectedKey;
        for (; i == expectedKey; expectedKey = nextRandom() % 3);
        staminaCounter = 0;
    }

// Running

    public boolean runTo(int limitPosition, boolean trueIfFinished)
    {
        // Faster runners are drawn further right: speed 1 puts athleteX at 11, speed 5 at 23.
        athleteX = 8 + speed * 3;
        // This tests whether the runner's world x, scrollPos + athleteX, has passed limitPosition
        // + 10. Callers that pass trueIfFinished treat that as a foul and get true at once. The
        // others slow by 1 per frame and get true when speed reaches 0.
        if (scrollPos > limitPosition + 10 - athleteX)
        {
            if (trueIfFinished)
            {
                return true;
            }
            if (--speed < 1)
            {
                speed = 0;
                return true;
            }
        }
        else
        {
            // Before the limit, speed decays by 1 every 10 - speed frames and never drops below 1;
            // at speed 5 that is every 5 frames.
            staminaCounter++;
            if (staminaCounter >= 10 - speed)
            {
                if (speed > 1)
                {
                    speed--;
                }
                staminaCounter = 0;
            }
        }
        return false;
    }

// Hurdling

    public void checkHurdles()
    {
        // No hurdle can be reached before scrollPos 76.
        if (scrollPos < 76)
        {
            return;
        }
        // Compares the runner's world x with each hurdle and reacts only to the first one within 3
        // px. Touching a standing hurdle while not jumping knocks it down, adds 20 to the time and
        // drops speed to 1. A hurdle already down, or a jump in progress, changes nothing.
        int i = scrollPos + athleteX;
        for (int j = 0; j < 10; j++)
        {
            if (Math.abs(hurdlePositions[j] - i) < 4)
            {
                if (hurdleHit[j] == 0 && actionMode != 3)
                {
                    hurdleHit[j] = 1;
                    attemptScores[eventIndex][playerIndex] += 20;
                    speed = 1;
                    SoundPlayer.play(2);
                    vibrate(60);
                }
                break;
            }
        }
    }

// Animation processing

    public void animate()
    {
        // Advances the pose frame for the current event. Running events cycle frames 0..9 while
        // actionMode is 1.
        switch (eventIndex)
        {
            case 0:
            case 1:
            case 3:
                if (actionMode == 1)
                {
                    frameIdx++;
                    if (frameIdx > 9)
                        frameIdx = 0;
                }
                break;

            case 2:
                if (actionMode == 1)
                {
                    frameIdx++;
                    if (frameIdx > 9)
                        frameIdx = 0;
                    // Keeps the javelin 10 px ahead of the athlete and bobs it by frame: 30 px
                    // above the athlete for frames 1, 4, 6 and 9, 31 px for frames 2, 3, 7 and 8,
                    // and 29 px for frames 0 and 5.
                    markerX = athleteX + 10;
                    switch (frameIdx)
                    {
                    case 1:
                    case 4:
                    case 6:
                    case 9:
                        markerY = athleteY - 30;
                        break;

                    case 2:
                    case 3:
                    case 7:
                    case 8:
                        markerY = athleteY - 31;
                        break;

                    default:
                        markerY = athleteY - 29;
                        break;
                    }
                }
                if (actionMode == 2)
                    frameIdx = 0;
                break;

            case 4:
                switch (actionMode)
                {
                case 0:
                    holdTimer = 0;
                    break;

                default:
                    // Discus frames advance every 6 - speed frames and cycle 0..7: every frame at
                    // speed 5, every fifth frame at speed 1.
                    holdTimer++;
                    if (holdTimer > 5 - speed)
                    {
                        holdTimer = 0;
                        frameIdx++;
                        if (frameIdx > 7)
                            frameIdx = 0;
                    }
                    break;
                }
                break;

            default:
                break;
        }
    }

// Menu driver

    public void nextStep(int i)
    {
        // Moves the game on after a screen is finished. i = 0 is a choice in the event list, i = 1
        // is the end of an attempt, and i = 2 is the dismissal of the result list.
        switch (i)
        {
            case 0:
                switch (menuCursor)
                {
                    case 5:
                        setState(0, 3);
                        menuCursor = 0;
                        break;

                    default:
                        startEvent(menuCursor);
                        break;
                }
                break;

            case 1:
                // Practice goes straight to the options screen, and no scores are kept.
                switch (modeFlag)
                {
                    case 0:
                        menuCursor = 0;
                        setState(1000, 3);
                        break;

                    case 1:
                    case 2:
                    {
                        // Keeps the player's best positive score for this event.
                        if (attemptScores[eventIndex][playerIndex] > 0)
                        {
                            if (bestScores[eventIndex][playerIndex] < attemptScores[eventIndex][playerIndex])
                            {
                                bestScores[eventIndex][playerIndex] = attemptScores[eventIndex][playerIndex];
                            }
                        }
                        // Turn order: every player goes once per round. Distance events run three
                        // rounds; timed events end after one.
                        if (playerIndex < playerCount - 1)
                        {
                            playerIndex++;
                            startEvent(eventIndex);
                            break;
                        }
                        if (eventIndex != 0 && eventIndex != 3)
                        {
                            attemptNo++;
                            if (attemptNo < 3)
                            {
                                playerIndex = 0;
                                startEvent(eventIndex);
                                break;
                            }
                        }

                        // From here attemptScores holds each player's best over all attempts, and
                        // ranking, points and records all read it. bestScores is zeroed so the
                        // next event starts from nothing. The timed events have one run per
                        // player, so that score passes through unchanged. Slots past playerCount
                        // take their cleared 0, so no score of an earlier game is ranked.
                        for (int k = 0; k < 8; k++)
                        {
                            attemptScores[eventIndex][k] = bestScores[eventIndex][k];
                        }

                        for (int k = 0; k < 8; k++)
                        {
                            bestScores[eventIndex][k] = 0;
                        }

                        // Points are 3 for the best, 2 for the next and 1 for the third.
                        // awardPoints gives the same points to a whole tied group and returns the
                        // place after it. After a tie at a 3 or 2 point place, points drop by 2
                        // instead of 1, so two players tied first both get 3 and the next gets 1.
                        // A tie of three or more there ends the awarding.
                        sortRanks();
                        int place = 0;
                        int points = 3;
                        while (place < playerCount && points > 0)
                        {
                            int next = awardPoints(place, points);
                            if (next != ++place)
                            {
                                if (points != 3 && points != 2)
                                {
                                    points--;
                                }
                                else
                                {
                                    if (next - place >= 2)
                                    {
                                        break;
                                    }
                                    points -= 2;
                                }
                                place = next;
                                continue;
                            }
                            points--;
                        }
                        // Records take the finalised bests, so each player enters at most once per
                        // event.
                        updateRecords(eventIndex);
                        listScroll = 0;
                        scrollDown = false;
                        pauseTimer = 15;
                        setState(1003, 3);
                        attemptNo = 0;
                        // A single event saves here. A tournament saves from update once the
                        // result screen's timer runs out.
                        if (modeFlag != 2)
                        {
                            saveDone = false;
                            saveScores();
                        }
                        menuCursor = 0;
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 2:
                switch (modeFlag)
                {
                    case 1:
                        setState(1001, 3);
                        break;

                    // Tournament: the next event starts from the first player. After the fifth
                    // event, standings are sorted by points, highest first, with standingsOrder
                    // moved alongside, and the event winners screen follows.
                    case 2:
                        eventIndex++;
                        if (eventIndex > 4)
                        {
                            eventIndex = 0;
                            // Bubble sort with 8 passes of 7 neighbour comparisons; equal points
                            // keep their order.
                            for (int pass = 0; pass < 8; pass++)
                            {
                                for (int pos = 0; pos < 7; pos++)
                                {
                                    if (standingsPoints[pos] < standingsPoints[pos + 1])
                                    {
                                        int points = standingsPoints[pos + 1];
                                        standingsPoints[pos + 1] = standingsPoints[pos];
                                        standingsPoints[pos] = points;

                                        int order = standingsOrder[pos + 1];
                                        standingsOrder[pos + 1] = standingsOrder[pos];
                                        standingsOrder[pos] = order;
                                    }
                                }

                            }
                            listScroll = 0;
                            scrollDown = false;
                            pauseTimer = 15;
                            setState(5002, 20);
                            break;
                        }
                        playerIndex = 0;
                        startEvent(eventIndex);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private int awardPoints(int j, int i)
    {
        // Gives i points to the player at place j and to each following player with an equal
        // score. It stops at the first different score and returns that place, or playerCount if
        // none differs. Any exception is printed and the loop goes on.
        try
        {
            standingsPoints[rankOrder[eventIndex][j]] += i;
        }
        catch (Exception e)
        {
            System.out.print(":::::");
            e.printStackTrace();
            System.out.println("1! " + eventIndex + " " + j);
            System.out.println(rankOrder[eventIndex][j]);
            System.out.println("---");
        }

        int k;
        for (k = j + 1; k < playerCount; k++)
        {
            try
            {
                if (attemptScores[eventIndex][rankOrder[eventIndex][j]] != attemptScores[eventIndex][rankOrder[eventIndex][k]])
                {
                    return k;
                }

                standingsPoints[rankOrder[eventIndex][k]] += i;
            }
            catch (Exception e)
            {
                System.out.print(":::::");
                e.printStackTrace();
                System.out.println("2! " + eventIndex + " " + j + " " + k);
                System.out.println(rankOrder[eventIndex][j]);
                System.out.println(rankOrder[eventIndex][k]);
                System.out.println("---");
            }
        }
        return k;
    }

    /**
     * Fills rankOrder[eventIndex] with player numbers 0..7, best first: ascending for the timed
     * events, descending for distance. A pair is never swapped when the entry behind has a score
     * of 0 or less, so a zero never moves forward. All 8 slots are sorted even when playerCount is
     * smaller; the slots past it hold 0 and stay at the tail.
     */
    public void sortRanks()
    {
        for (int i = 0; i < 8; i++)
        {
            rankOrder[eventIndex][i] = i;
        }
        switch (eventIndex)
        {
            case 0:
            case 3:
                // Eight passes of seven comparisons are enough to bubble all 8 entries into order.
                for (int pass = 0; pass < 8; pass++)
                {
                    for (int l = 0; l < 7; l++)
                    {
                        if (attemptScores[eventIndex][rankOrder[eventIndex][l]] <= attemptScores[eventIndex][rankOrder[eventIndex][l + 1]] ||
                                attemptScores[eventIndex][rankOrder[eventIndex][l + 1]] <= 0)
                        {
                            continue;
                        }
                        int k = rankOrder[eventIndex][l + 1];
                        rankOrder[eventIndex][l + 1] = rankOrder[eventIndex][l];
                        rankOrder[eventIndex][l] = k;
                    }
                }
                break;

            default:
                for (int pass = 0; pass < 8; pass++)
                {
                    for (int l = 0; l < 7; l++)
                    {
                        if (attemptScores[eventIndex][rankOrder[eventIndex][l]] >= attemptScores[eventIndex][rankOrder[eventIndex][l + 1]] ||
                                attemptScores[eventIndex][rankOrder[eventIndex][l + 1]] <= 0)
                        {
                            continue;
                        }
                        int k = rankOrder[eventIndex][l + 1];
                        rankOrder[eventIndex][l + 1] = rankOrder[eventIndex][l];
                        rankOrder[eventIndex][l] = k;
                    }

                }

                break;
        }
    }

    public void tickBlink()
    {
        blinkTimer--;
        if (blinkTimer < 0)
            blinkTimer = 10;
    }

    public void startEvent(int i)
    {
        // Event i starts at state (i + 1) * 100 with 5 frames on the timer. The rest resets the
        // athlete, the hurdles and the current player's score for a fresh attempt.
        setState((i + 1) * 100, 5);
        if (attemptNo < 0 && attemptNo > 2)
            attemptNo = 0;
        dashDone = false;
        hurdleOver = false;
        frameIdx = 0;
        actionMode = 0;
        athleteX = 10;
        // Puts the athlete's feet 17 px above the screen bottom (screenHeight - 23 + 6).
        athleteY = (screenHeight - 23) + 6;
        eventIndex = i;
        attemptScores[i][playerIndex] = 0;
        scrollPos = 0;
        // Chooses this event's scenery in drawBackground.
        phase = 1 + i;
        markerX = athleteX + 13;
        markerY = athleteY - 29;

        for (int k = 0; k < 10; k++)
            hurdleHit[k] = 0;

    }

    public void update()
    {
        // Advances the current state by one frame, and render then draws the result. Keys are
        // handled separately by handleInput between frames.
        switch (screenState)
        {
            case 1:
                playerIndex = 0;
                break;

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
            case 504:
                tickBlink();
                break;

            // Countdown for the dash and hurdles: 101 to 102 (Ready), then 103 (Get Set), then 104
            // or 404 (running). The first step takes 3 frames and the others 10. Sound 15 plays on
            // each step and sound 7 at the start.
            case 101:
            case 401:
                if (stateTimer < 1)
                {
                    setState(screenState + 1, 10);
                    SoundPlayer.play(15);
                }
                break;

            case 102:
            case 402:
                if (stateTimer < 1)
                {
                    setState(screenState + 1, 10);
                    SoundPlayer.play(15);
                }
                break;

            case 103:
            case 403:
                if (stateTimer < 1)
                {
                    actionMode = 1;
                    speed = 1;
                    setState(screenState + 1, 10);
                    SoundPlayer.play(7);
                }
                break;

            // Dash: the score counts frames, 2 per frame, so a slower run gives a bigger score.
            // Once past world x 1010, runTo slows the runner to a stop before the finished screen.
            // 300 frames give 600, shown as "14:15".
            case 104:
                animate();
                attemptScores[eventIndex][playerIndex] += 2;
                scrollPos += speed;
                if (runTo(1000, false))
                {
                    SoundPlayer.play(19);
                    setState(105, 10);
                }
                break;

            // Long-jump run-up. Running past world x 196 (186 + 10) without jumping ends in a foul
            // with a score of 0.
            case 201:
                animate();
                scrollPos += speed;
                if (runTo(186, true))
                {
                    speed = 0;
                    setState(202, 10);
                    SoundPlayer.play(6);
                }
                break;

            // Flight: frameIdx 0 rises one pixel a frame, 1 holds for targetValue frames, and 2
            // falls one pixel a frame for targetValue + 10 frames before landing. Each frame in
            // which the jumper is at or past world x 186 adds 10 * speed plus 0..9 to the length.
            case 203:
                switch (frameIdx)
                {
                case 0:
                    athleteY--;
                    if (stateTimer < 1)
                    {
                        frameIdx = 1;
                        stateTimer = targetValue;
                    }
                    break;

                case 1:
                    if (stateTimer < 1)
                    {
                        frameIdx = 2;
                        stateTimer = targetValue + 10;
                    }
                    break;

                case 2:
                    athleteY++;
                    if (stateTimer < 1)
                    {
                        setState(204, 10);
                        SoundPlayer.play(5);
                        vibrate(50);
                        speed = 0;
                    }
                    break;

                default:
                    break;
                }
                scrollPos += speed * 3;
                if (scrollPos + athleteX >= 186)
                    attemptScores[eventIndex][playerIndex] += 10 * speed + nextRandom() % 10;
                break;

            // Javelin run-up. Running past world x 242 (232 + 10) without aiming ends in a foul.
            case 301:
                animate();
                scrollPos += speed;
                if (runTo(232, true))
                {
                    setState(302, 10);
                    SoundPlayer.play(6);
                    speed = 0;
                }
                break;

            // Aiming: targetValue sweeps between 35 and 55, with holdTimer as the direction. The
            // runner keeps going at a steady speed and fouls past world x 240.
            case 303:
                animate();
                scrollPos += speed;
                if (scrollPos + athleteX > 240)
                {
                    setState(302, 10);
                    SoundPlayer.play(6);
                    speed = 0;
                }
                if (holdTimer > 0)
                {
                    targetValue++;
                    if (targetValue >= 55)
                        holdTimer = 0;
                }
                else
                {
                    targetValue--;
                    if (targetValue <= 35)
                        holdTimer = 1;
                }
                break;

            // Flight: swingVel rises by 1 each frame up to 6. The javelin moves up 1 px while
            // swingVel is negative and down 1 px otherwise, until it drops below screenHeight -
            // 26.
            case 304:
                if (swingVel < 0)
                    markerY--;
                else
                    markerY++;
                if (swingVel < 6)
                    swingVel++;
                if (markerY > screenHeight - 25 - 1)
                {
                    setState(305, 10);
                    SoundPlayer.play(5);
                    vibrate(50);
                    speed = 0;
                }
                // Right after release the view stands still and the javelin moves storedSpeed px a
                // frame. Once it passes screen x 40, the view scrolls at that speed instead. Every
                // frame in which the javelin is past world x 180 adds speed to the distance.
                if (speed == 0)
                {
                    if (markerX > 40)
                    {
                        speed = storedSpeed;
                        storedSpeed = 0;
                    }
                    else
                    {
                        markerX += storedSpeed;
                    }
                    if (scrollPos + markerX > 180)
                        attemptScores[eventIndex][playerIndex] += speed;
                }
                else if (scrollPos > 180)
                    attemptScores[eventIndex][playerIndex] += speed;
                scrollPos += speed;
                athleteX -= speed;
                animate();
                break;

            // Hurdles are timed like the dash, plus checkHurdles penalties. A jump sets stateTimer
            // to 36, and this check ends it when it reads 29, 7 frames later.
            case 404:
                animate();
                attemptScores[eventIndex][playerIndex] += 2;
                checkHurdles();
                scrollPos += speed;
                if (actionMode > 2 && stateTimer < 30)
                {
                    actionMode = 1;
                    stateTimer = 0;
                }
                if (runTo(1100, false))
                {
                    setState(405, 10);
                    SoundPlayer.play(19);
                }
                break;

            // The discus run-up moves one pixel a frame whatever the speed. Passing world x 58
            // without throwing is a foul.
            case 501:
                animate();
                scrollPos++;
                if (checkRunUp(58))
                {
                    setState(502, 10);
                    SoundPlayer.play(6);
                    speed = 0;
                }
                break;

            // swingVel is in sixteenths of a pixel and gains 6 a frame. The disc first moves up 4
            // px (-60 >> 4 = -4), rises 25 px over 10 frames, then falls to screenHeight - 26.
            // Each frame past scrollPos 58 adds speed times 1..3, plus 0..1, to the distance.
            case 503:
                markerY += swingVel >> 4;
                swingVel += 6;
                if (markerY >= screenHeight - 26)
                {
                    markerY = screenHeight - 26;
                    setState(504, 10);
                    SoundPlayer.play(7);
                    vibrate(50);
                    speed = 0;
                }
                if (scrollPos > 58)
                    attemptScores[eventIndex][playerIndex] += speed * (3 - nextRandom() % 3) + nextRandom() % 2;
                scrollPos += speed * 3;
                athleteX -= speed * 3;
                break;

            // Asks the host for each player's name in turn and uses each returned string as that
            // name. It then shows this canvas again and returns to the setup menu of the current
            // mode.
            case 1002:
                playerIndex = 0;
                for (; playerIndex < playerCount; playerIndex++)
                {
                    layered = true;
                    playerLabels[playerIndex] = currentHost.promptText("Player " + (playerIndex + 1), playerLabels[playerIndex]);
                }

                Start.display.setCurrent(this);
                if (modeFlag == 1)
                    setState(1001, 3);
                else
                    setState(1004, 3);
                break;

            // Scrolling result list: it rests pauseTimer frames at each end, moves up 1 px a frame
            // until the last of its 1 + playerCount rows fits above the prompt area, then moves
            // back to 0.
            case 1003:
            case 5001:
                if (pauseTimer < 1)
                    if (!scrollDown)
                    {
                        if (normalFont.getHeight() * (1 + playerCount) + listScroll > (screenHeight - normalFont.getHeight()) - 8)
                        {
                            listScroll--;
                        }
                        else
                        {
                            pauseTimer = 5;
                            scrollDown = true;
                        }
                    }
                    else if (listScroll < 0)
                    {
                        listScroll++;
                    }
                    else
                    {
                        pauseTimer = 5;
                        scrollDown = false;
                    }
                else
                    pauseTimer--;
                tickBlink();
                // In a tournament the save runs once, when the timer ends. Resetting the timer to
                // 10000 keeps it from repeating while the screen stays up.
                if (stateTimer < 1 && modeFlag == 2)
                {
                    standingsDone = false;
                    saveDone = false;
                    saveScores();
                    stateTimer = 10000;
                }
                break;

            // The records list bounces between 0 and -(4 * font height - 4).
            case 5000:
                if (pauseTimer < 1)
                    if (!scrollDown)
                    {
                        listScroll--;
                        if (listScroll < -(normalFont.getHeight() * 4 - 4))
                        {
                            pauseTimer = 5;
                            scrollDown = true;
                        }
                    }
                    else
                    {
                        listScroll++;
                        if (listScroll > -1)
                        {
                            pauseTimer = 5;
                            scrollDown = false;
                        }
                    }
                else
                    pauseTimer--;
                break;

            // The winner list is 5 px plus five blocks of two lines and 5 px; it rests 15 frames
            // at each end.
            case 5002:
                if (pauseTimer < 1)
                    if (!scrollDown)
                    {
                        if (5 + (normalFont.getHeight() * 2 + 5) * 5 + listScroll > (screenHeight - normalFont.getHeight()) - 8)
                        {
                            listScroll--;
                        }
                        else
                        {
                            pauseTimer = 15;
                            scrollDown = true;
                        }
                    }
                    else if (listScroll < 0)
                    {
                        listScroll++;
                    }
                    else
                    {
                        pauseTimer = 15;
                        scrollDown = false;
                    }
                else
                    pauseTimer--;
                tickBlink();
                break;

            default:
                break;
        }
        // The timer stops at 0.
        if (stateTimer > 0)
            stateTimer--;
    }

    public int mainLoop()
    {
        // Runs the game until quit. Each key becomes 0 up, 1 down, 2 left, 3 right or 4 fire, from
        // its game action first, then from the keypad keys. Returns -1 after quit, or 0 if an
        // exception ended the loop.
        try
        {
            currentHost.showGameMenu();
            setState(0, 10);
            quit = false;
            while (!quit)
            {
                waitForInput();
                switch (gameAction)
                {
                case UP:
                    handleInput(0);
                    break;

                case LEFT:
                    handleInput(2);
                    break;

                case RIGHT:
                    handleInput(3);
                    break;

                case DOWN:
                    handleInput(1);
                    break;

                case FIRE:
                    handleInput(4);
                    break;

                default:
                    switch (keyCode)
                    {
                    case KEY_NUM2:
                        handleInput(0);
                        break;

                    case KEY_NUM7:
                    case KEY_NUM1:
                    case KEY_NUM4:
                        handleInput(2);
                        break;

                    case KEY_NUM8:
                        handleInput(1);
                        break;

                    case KEY_NUM9:
                    case KEY_NUM3:
                    case KEY_NUM6:
                        handleInput(3);
                        break;

                    case KEY_NUM5:
                    case KEY_STAR:
                    case KEY_POUND:
                    case -11:
                        handleInput(4);
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception exception) { }
        layered = true;
        return quit ? -1 : 0;
    }

// Rendering

    public void drawAthlete()
    {
        // Chooses the sprite and frame from eventIndex and actionMode, anchored at the athlete's
        // bottom centre. The labelled break lets the long jump's inner switch leave the outer
        // switch directly.
        done: switch (eventIndex)
        {
            case 0:
            case 3:
                switch (actionMode)
                {
                    case 0:
                    case 1:
                        runnerFrameSprite.drawFrame(graphics, frameIdx, athleteX, athleteY, anchorBottomCenter);
                        break;

                    case 2:
                        jumperSprite.drawFrame(graphics, 0, athleteX, athleteY, anchorBottomCenter);
                        break;

                    case 3:
                        landingSprite.drawFrame(graphics, frameIdx, athleteX, athleteY - 5, anchorBottomCenter);
                        break;
                }
                break;

            case 1:
                switch (actionMode)
                {
                    case 0:
                    case 1:
                        runnerFrameSprite.drawFrame(graphics, frameIdx, athleteX, athleteY, anchorBottomCenter);
                        break;

                    case 2:
                        switch (frameIdx)
                        {
                            default:
                                // In flight frameIdx is the jump phase 0..2, so it picks the
                                // landingSprite frame, drawn 5 px higher.
                                landingSprite.drawFrame(graphics, frameIdx, athleteX, athleteY - 5, anchorBottomCenter);
                                break done;
                        }

                    default:
                        break;
                }
                break;

            case 2:
                switch (actionMode)
                {
                    case 0:
                    case 1:
                        startSprite.drawFrame(graphics, frameIdx, athleteX, athleteY, anchorBottomCenter);
                        break;

                    case 2:
                        sprintSprite.drawFrame(graphics, 0, athleteX, athleteY, anchorBottomCenter);
                        break;
                }
                break;

            case 4:
                switch (actionMode)
                {
                    case 0:
                    case 1:
                        athleteSprite.drawFrame(graphics, frameIdx, athleteX, athleteY, anchorBottomCenter);
                        break;

                    case 2:
                        sprintSprite.drawFrame(graphics, 0, athleteX, athleteY, anchorBottomCenter);
                        break;
                }
                break;

            default:
                break;
        }
    }

    public void drawPressAnyKey()
    {
        String s = "Press any key";
        if (blinkTimer < 5)
            drawLabel(s, 0xffffff, 0, centerX, 0);
        else
            drawLabel(s, 0, 0xffffff, centerX, 0);
    }

    /**
     * Standing hurdles use markerSprite and knocked ones flagSprite, both at hurdlePositions -
     * scrollPos. Nothing is drawn until the first hurdle is within one screen width.
     */
    public void drawHurdles()
    {
        if (scrollPos < hurdlePositions[0] - screenWidth)
            return;
        for (int j = 0; j < 10; j++)
            if (hurdleHit[j] == 0)
                markerSprite.drawFrame(graphics, 0, hurdlePositions[j] - scrollPos, (screenHeight - 16) + 2, anchorBottomLeft);
            else
                flagSprite.drawFrame(graphics, 0, hurdlePositions[j] - scrollPos, (screenHeight - 16) + 2, anchorBottomLeft);
    }

    /**
     * Frame 1 marks the expected direction: the left hint for 0, the centre for 1 and the right
     * for 2, matching the keys that boost checks.
     */
    public void drawKeyHints()
    {
        switch (expectedKey)
        {
            case 0:
                timerSprites[0].drawFrame(graphics, 1, 0, 0, anchorTopLeft);
                timerSprites[1].drawFrame(graphics, 0, centerX, 0, anchorTopCenter);
                timerSprites[2].drawFrame(graphics, 0, screenWidth, 0, anchorTopRight);
                break;

            case 1:
                timerSprites[0].drawFrame(graphics, 0, 0, 0, anchorTopLeft);
                timerSprites[1].drawFrame(graphics, 1, centerX, 0, anchorTopCenter);
                timerSprites[2].drawFrame(graphics, 0, screenWidth, 0, anchorTopRight);
                break;

            case 2:
                timerSprites[0].drawFrame(graphics, 0, 0, 0, anchorTopLeft);
                timerSprites[1].drawFrame(graphics, 0, centerX, 0, anchorTopCenter);
                timerSprites[2].drawFrame(graphics, 1, screenWidth, 0, anchorTopRight);
                break;

            default:
                timerSprites[0].drawFrame(graphics, 0, 0, 0, anchorTopLeft);
                timerSprites[1].drawFrame(graphics, 0, centerX, 0, anchorTopCenter);
                timerSprites[2].drawFrame(graphics, 0, screenWidth, 0, anchorTopRight);
                break;
        }
    }

// Painting

    public void paint(Graphics graphics)
    {
        // Before loadResources the buffer is null and nothing is drawn.
        if (buffer != null)
        {
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

// Painting

    public void render()
    {
        // Draws a whole frame into the buffer. The clip is reset first because the list screens
        // narrow it below their header, and that clip would otherwise carry into the next frame.
        graphics = bufferGraphics;
        setClip(graphics, 0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(normalFont);
        // States 51..999 cover the event steps, and they all need the scenery.
        if (screenState == 20 || (screenState > 50 && screenState < 1000))
            drawBackground(graphics);
        int lineHeight = normalFont.getHeight();
        switch (screenState)
        {
        case 0:
        {
            // Centres the five menu lines vertically. Each line is anchored by its bottom, so the
            // first one sits one line below the top of the centred block.
            int y = lineHeight + (screenHeight - 5 * lineHeight >> 1);
            graphics.setColor(0);
            if (menuCursor == 0)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + menuItems[0] + " <", centerX, y, anchorBottomCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(menuItems[0], centerX, y, anchorBottomCenter);
            }
            y += lineHeight;
            if (menuCursor == 1)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + menuItems[1] + " <", screenWidth >> 1, y, anchorBottomCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(menuItems[1], screenWidth >> 1, y, anchorBottomCenter);
            }
            y += lineHeight;
            if (menuCursor == 2)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + menuItems[2] + " <", screenWidth >> 1, y, anchorBottomCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(menuItems[2], screenWidth >> 1, y, anchorBottomCenter);
            }
            y += lineHeight;
            if (menuCursor == 3)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + menuItems[3] + " <", screenWidth >> 1, y, anchorBottomCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(menuItems[3], screenWidth >> 1, y, anchorBottomCenter);
            }
            y += lineHeight;
            if (menuCursor == 4)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + menuItems[4] + " <", screenWidth >> 1, y, anchorBottomCenter);
                graphics.setFont(normalFont);
                break;
            }
            graphics.drawString(menuItems[4], screenWidth >> 1, y, anchorBottomCenter);
            break;
        }

        case 1:
        {
            graphics.setColor(0);
            // Starts the six-line event list so that it sits centred vertically.
            int y = screenHeight - 6 * lineHeight >> 1;
            int item = 0;
            while (item < 5)
            {
                if (menuCursor == item)
                {
                    graphics.setFont(boldFont);
                    graphics.drawString("> " + eventNames[item] + " <", screenWidth >> 1, y, anchorTopCenter);
                    graphics.setFont(normalFont);
                }
                else
                {
                    graphics.drawString(eventNames[item], screenWidth >> 1, y, anchorTopCenter);
                }
                item++;
                y += lineHeight;
            }
            if (menuCursor == 5)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + menuItems[5] + " <", screenWidth >> 1, y, anchorTopCenter);
                graphics.setFont(normalFont);
                break;
            }
            graphics.drawString(menuItems[5], screenWidth >> 1, y, anchorTopCenter);
            break;
        }

        case 20:
            slideSprite.drawFrame(graphics, 0, centerX, 3, anchorTopCenter);
            break;

        case 100:
        case 400:
            drawAthlete();
            drawLabel(eventNames[eventIndex], 0xffffff, 0, centerX, centerY - lineHeight - 2 - 2);
            drawPressAnyKey();
            drawLabel(playerLabels[playerIndex], 0xffffff, 0, centerX, centerY + 1 - 4);
            break;

        case 101:
        case 401:
            drawAthlete();
            break;

        case 102:
        case 402:
            drawAthlete();
            drawLabel("Ready", 0xffffff, 0, screenWidth >> 1, centerY);
            break;

        case 103:
        case 403:
            drawAthlete();
            drawLabel("Get Set", 0xffffff, 0, screenWidth >> 1, centerY);
            break;

        case 104:
            drawAthlete();
            drawKeyHints();
            if (stateTimer > 1)
                drawLabel("GO!", 0xffffff, 0, screenWidth >> 1, centerY);
            break;

        case 105:
        case 405:
            drawAthlete();
            drawPressAnyKey();
            drawLabel("Finished", 0xffffff, 0, screenWidth >> 1, (screenHeight >> 1) - 6);
            break;

        case 200:
        case 500:
            drawAthlete();
            drawLabel(eventNames[eventIndex], 0xffffff, 0, screenWidth >> 1, (centerY - lineHeight - 3 - 3) - 2);
            if (modeFlag > 0)
                drawLabel(attemptNames[attemptNo], 0xffffff, 0, screenWidth >> 1, centerY - 3 - 3);
            drawPressAnyKey();
            drawLabel(playerLabels[playerIndex], 0xffffff, 0, centerX, ((centerY + lineHeight) + 3) - 3 - 4);
            break;

        case 201:
            drawAthlete();
            drawKeyHints();
            break;

        case 202:
            drawAthlete();
            drawLabel("FOUL", 0xffffff, 0, screenWidth >> 1, centerY - 3 - 3);
            drawPressAnyKey();
            break;

        case 203:
            drawAthlete();
            break;

        case 204:
            drawAthlete();
            drawPressAnyKey();
            break;

        case 300:
            drawAthlete();
            drawLabel(eventNames[eventIndex], 0xffffff, 0, screenWidth >> 1, (centerY - lineHeight - 3 - 3) - 2);
            if (modeFlag > 0)
                drawLabel(attemptNames[attemptNo], 0xffffff, 0, screenWidth >> 1, centerY - 3 - 3);
            // The javelin is a line from (markerX, markerY) back 20 px and down 3 px, with black
            // lines one pixel above and below it.
            graphics.drawLine(markerX, markerY, markerX - 20, markerY + 3);
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY + 1, (markerX - 20) - 1, markerY + 3 + 1);
            graphics.drawLine(markerX - 1, markerY - 1, (markerX - 20) - 1, markerY + 3 - 1);
            throwMarkerSprite.drawFrame(graphics, 0, athleteX - 5, athleteY - 30, anchorTopCenter);
            drawPressAnyKey();
            drawLabel(playerLabels[playerIndex], 0xffffff, 0, centerX, ((centerY + lineHeight) + 3) - 3 - 4);
            break;

        case 301:
            drawAthlete();
            graphics.setColor(0xffff00);
            graphics.drawLine(markerX, markerY, markerX - 20, markerY + 3);
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY + 1, (markerX - 20) - 1, markerY + 3 + 1);
            graphics.drawLine(markerX - 1, markerY - 1, (markerX - 20) - 1, markerY + 3 - 1);
            throwMarkerSprite.drawFrame(graphics, 0, athleteX - 5, markerY - 1, anchorTopCenter);
            drawKeyHints();
            break;

        case 302:
            drawAthlete();
            drawLabel("FOUL", 0xffffff, 0, screenWidth >> 1, centerY - 3 - 3);
            graphics.setColor(0xffff00);
            graphics.drawLine(markerX, markerY, markerX - 20, markerY + 3);
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY + 1, (markerX - 20) - 1, markerY + 3 + 1);
            graphics.drawLine(markerX - 1, markerY - 1, (markerX - 20) - 1, markerY + 3 - 1);
            throwMarkerSprite.drawFrame(graphics, 0, athleteX - 5, markerY - 1, anchorTopCenter);
            drawPressAnyKey();
            break;

        case 303:
            drawAthlete();
            graphics.fillRect(centerX - 10, centerY - 10, 20, 15);
            targetSprite.drawFrame(graphics, 0, centerX - 10, centerY - 10, anchorTopLeft);
            graphics.setColor(0xffffff);
            graphics.drawLine(markerX, markerY, markerX - 20, markerY + 3);
            graphics.setColor(0);
            // The aiming needle runs from the target's lower left corner to a point from the arc
            // tables at index targetValue - 35 (0..20).
            graphics.drawLine(centerX - 10, centerY + 10, (centerX - 10) + jumpArcX[targetValue - 35], (centerY - 10) + jumpArcY[targetValue - 35]);
            graphics.drawLine(markerX - 1, markerY + 1, (markerX - 20) - 1, markerY + 3 + 1);
            graphics.drawLine(markerX - 1, markerY - 1, (markerX - 20) - 1, markerY + 3 - 1);
            throwMarkerSprite.drawFrame(graphics, 0, athleteX - 5, markerY - 1, anchorTopCenter);
            drawKeyHints();
            break;

        case 304:
            drawAthlete();
            graphics.setColor(0xffff00);
            // The tail sits at markerY - swingVel, so the javelin tilts with its vertical speed. A
            // fixed line is drawn at screenHeight - 25 below it.
            graphics.drawLine(markerX, markerY, markerX - 20, markerY - swingVel);
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY + 1, (markerX - 20) - 1, (markerY - swingVel) + 1);
            graphics.drawLine(markerX - 1, markerY - 1, (markerX - 20) - 1, (markerY - swingVel) - 1);
            graphics.drawLine(markerX, screenHeight - 25, markerX - 20, screenHeight - 25);
            throwMarkerSprite.drawFrame(graphics, 0, athleteX - 5, athleteY - 30, anchorTopCenter);
            break;

        case 305:
            graphics.setColor(0xffff00);
            graphics.drawLine(markerX, markerY, markerX - 20, markerY - swingVel);
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY + 1, (markerX - 20) - 1, (markerY - swingVel) + 1);
            graphics.drawLine(markerX - 1, markerY - 1, (markerX - 20) - 1, (markerY - swingVel) - 1);
            graphics.drawLine(markerX, screenHeight - 25, markerX - 20, screenHeight - 25);
            drawPressAnyKey();
            break;

        case 404:
            drawHurdles();
            drawAthlete();
            drawKeyHints();
            if (stateTimer > 1 && stateTimer < 10)
                drawLabel("GO!", 0xffffff, 0, screenWidth >> 1, centerY);
            break;

        case 501:
            drawKeyHints();
            drawAthlete();
            break;

        case 502:
            drawAthlete();
            drawLabel("FOUL", 0xffffff, 0, screenWidth >> 1, centerY - 3 - 3);
            drawPressAnyKey();
            break;

        case 503:
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY - 1, markerX - 4, markerY - 1);
            graphics.drawLine(markerX, markerY, markerX - 5, markerY);
            graphics.drawLine(markerX, screenHeight - 25, markerX - 5, screenHeight - 25);
            drawAthlete();
            break;

        case 504:
            graphics.setColor(0);
            graphics.drawLine(markerX - 1, markerY - 1, markerX - 4, markerY - 1);
            graphics.drawLine(markerX, markerY, markerX - 5, markerY);
            graphics.drawLine(markerX, screenHeight - 25, markerX - 5, screenHeight - 25);
            drawAthlete();
            drawPressAnyKey();
            break;

        case 1000:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            if (menuCursor == 0)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[0] + " <", screenWidth >> 1, centerY - 1, anchorBottomCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(optionItems[0], screenWidth >> 1, centerY - 1, anchorBottomCenter);
            }
            if (menuCursor == 1)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[1] + " <", screenWidth >> 1, centerY + 1, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(optionItems[1], screenWidth >> 1, centerY + 1, anchorTopCenter);
            }
            if (menuCursor == 2)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[2] + " <", screenWidth >> 1, centerY + 1 + 12, anchorTopCenter);
                graphics.setFont(normalFont);
                break;
            }
            graphics.drawString(optionItems[2], screenWidth >> 1, centerY + 1 + 12, anchorTopCenter);
            break;

        case 1001:
        {
            graphics.setColor(0);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
            titleBarSprite.drawFrame(graphics, 0, centerX, 0, 17);
            int y = titleBarSprite.getHeight() + 2;
            if (menuCursor == 0)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[1] + " <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(optionItems[1], centerX, y, anchorTopCenter);
            }
            y += lineHeight;
            if (menuCursor == 1)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> < " + optionItems[3] + ": " + playerCount + " > <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString("< " + optionItems[3] + ": " + playerCount + " >", centerX, y, anchorTopCenter);
            }
            y += lineHeight;
            if (menuCursor == 2)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[4] + " <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(optionItems[4], centerX, y, anchorTopCenter);
            }
            y += lineHeight;
            if (menuCursor == 3)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[2] + " <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
                break;
            }
            graphics.drawString(optionItems[2], centerX, y, anchorTopCenter);
            break;
        }

        case 1003:
        {
            int headerHeight = normalFont.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(boldFont);
            graphics.setColor(0xffffff);
            graphics.drawString(eventNames[eventIndex], centerX, 0, anchorTopCenter);
            // Clips below the header so that scrolled rows slide under it.
            setClip(graphics, 0, headerHeight, screenWidth, screenHeight - headerHeight);
            graphics.setFont(normalFont);
            // Rows follow rankOrder, so row n shows the nth best player with their finalised best.
            for (int place = 0; place < playerCount; place++)
            {
                String s = formatScore(eventIndex, attemptScores[eventIndex][rankOrder[eventIndex][place]]);
                graphics.drawString((place + 1) + ". " + playerLabels[rankOrder[eventIndex][place]], 0, listScroll + (place + 1) * normalFont.getHeight(), anchorTopLeft);
                graphics.drawString(s, screenWidth, listScroll + (place + 1) * normalFont.getHeight(), anchorTopRight);
            }
            // The key prompt appears only once saveScores has finished.
            if (saveDone)
            {
                if (blinkTimer < 5)
                {
                    drawLabel(pressAnyKeyText, 0xffffff, 0, centerX, screenHeight - 14);
                    break;
                }
                drawLabel(pressAnyKeyText, 0, 0, centerX, screenHeight - 14);
                break;
            }
            drawLabel(headerTexts[2], 0xffffff, 0, centerX, screenHeight - 14);
            break;
        }

        case 1004:
        {
            graphics.setColor(0);
            titleBarSprite.drawFrame(graphics, 0, centerX, 0, 17);
            int y = titleBarSprite.getHeight() + 2;
            if (menuCursor == 0)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[5] + " <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(optionItems[5], centerX, y, anchorTopCenter);
            }
            y += lineHeight;
            if (menuCursor == 1)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> < " + optionItems[3] + ": " + playerCount + " > <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString("< " + optionItems[3] + ": " + playerCount + " >", centerX, y, anchorTopCenter);
            }
            y += lineHeight;
            if (menuCursor == 2)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[4] + " <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
            }
            else
            {
                graphics.drawString(optionItems[4], centerX, y, anchorTopCenter);
            }
            y += lineHeight;
            if (menuCursor == 3)
            {
                graphics.setFont(boldFont);
                graphics.drawString("> " + optionItems[2] + " <", centerX, y, anchorTopCenter);
                graphics.setFont(normalFont);
                break;
            }
            graphics.drawString(optionItems[2], centerX, y, anchorTopCenter);
            break;
        }

        case 5000:
        {
            int pos = normalFont.getHeight();
            graphics.setFont(boldFont);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("< " + eventNames[eventIndex] + " >", centerX, 0, anchorTopCenter);
            pos++;
            setClip(graphics, 0, pos, screenWidth, screenHeight - pos);
            graphics.setFont(normalFont);
            // Slot 0 gets the heading above it and 6 extra pixels below; rows are 9 px apart.
            for (int slot = 0; slot < 8; slot++)
            {
                if (slot == 0)
                {
                    graphics.drawString(headerTexts[0], centerX, pos + listScroll, anchorTopCenter);
                    pos += 9;
                }
                graphics.drawString((slot + 1) + "." + recordHolders[eventIndex][slot], 5, pos + listScroll, anchorTopLeft);
                String s = formatScore(eventIndex, recordScores[eventIndex][slot]);
                graphics.drawString(s, screenWidth - 5, pos + listScroll, anchorTopRight);
                if (slot == 0)
                    pos += 6;
                pos += 9;
            }
            break;
        }

        case 5001:
        {
            int pos = normalFont.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(boldFont);
            graphics.setColor(0xffffff);
            graphics.drawString(headerTexts[1], centerX, 0, anchorTopCenter);
            setClip(graphics, 0, pos, screenWidth, screenHeight - pos);
            graphics.setFont(normalFont);
            for (int place = 0; place < playerCount; place++)
            {
                // standingsOrder and standingsPoints were sorted together, so the same row index
                // pairs a name with its points.
                graphics.drawString((place + 1) + ". " + playerLabels[standingsOrder[place]], 5, pos + listScroll, anchorTopLeft);
                graphics.drawString(Integer.toString(standingsPoints[place]), screenWidth - 5, pos + listScroll, anchorTopRight);
                pos += normalFont.getHeight();
            }
            if (!standingsDone)
            {
                if (saveDone)
                {
                    if (blinkTimer < 5)
                    {
                        drawLabel(pressAnyKeyText, 0xffffff, 0, centerX, screenHeight - 14);
                        break;
                    }
                    drawLabel(pressAnyKeyText, 0, 0, centerX, screenHeight - 14);
                    break;
                }
                drawLabel(headerTexts[2], 0xffffff, 0, centerX, screenHeight - 14);
            }
            break;
        }

        case 5002:
        {
            int headerHeight = normalFont.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(boldFont);
            graphics.setColor(0xffffff);
            graphics.drawString(headerTexts[3], centerX, 0, anchorTopCenter);
            setClip(graphics, 0, headerHeight, screenWidth, screenHeight - headerHeight);
            graphics.setFont(normalFont);
            int pos = headerHeight + 1;
            for (int event = 0; event < 5; event++)
            {
                // Shows each event's winner, rankOrder[event][0], with the best score kept in
                // attemptScores.
                String s = formatScore(event, attemptScores[event][rankOrder[event][0]]);
                graphics.drawString(eventNames[event], centerX, listScroll + pos, anchorTopCenter);
                int nextPos = pos + headerHeight;
                graphics.drawString(playerLabels[rankOrder[event][0]] + " (" + s + ")", centerX, listScroll + nextPos, anchorTopCenter);
                pos = nextPos + (headerHeight + 5);
            }
            if (blinkTimer < 5)
            {
                drawLabel(pressAnyKeyText, 0xffffff, 0, centerX, screenHeight - 14);
                break;
            }
            drawLabel(pressAnyKeyText, 0, 0, centerX, screenHeight - 14);
            break;
        }

        default:
            break;
        }
    }

    void handleInput(int i)
    {
        // Applies one key code (0 up, 1 down, 2 left, 3 right, 4 fire) to the current state. The
        // menus wrap the cursor at both ends.
        switch (screenState)
        {
        case 0:
            switch (i)
            {
            case 0:
                menuCursor--;
                SoundPlayer.play(17);
                if (menuCursor < 0)
                    menuCursor = 4;
                break;

            case 1:
                SoundPlayer.play(18);
                menuCursor++;
                if (menuCursor > 4)
                    menuCursor = 0;
                break;

            // Fire picks the highlighted item. Practice, single event and tournament also set
            // modeFlag and the track frame.
            case 4:
                SoundPlayer.play(16);
                switch (menuCursor)
                {
                case 0:
                    setState(1, 3);
                    modeFlag = 0;
                    bgOffset = 0;
                    break;

                case 1:
                    setState(1001, 3);
                    modeFlag = 1;
                    bgOffset = 1;
                    break;

                case 2:
                    setState(1004, 3);
                    modeFlag = 2;
                    bgOffset = 1;
                    break;

                case 3:
                    eventIndex = 0;
                    pauseTimer = 5;
                    // The records list opens at its lowest offset with scrollDown set, so it first
                    // scrolls back toward 0.
                    listScroll = -(normalFont.getHeight() * 4 - 4);
                    scrollDown = true;
                    setState(5000, 3);
                    break;

                case 4:
                    layered = true;
                    currentHost.showInstructions(this);
                    break;

                default:
                    break;
                }
                menuCursor = 0;
                break;

            default:
                break;
            }
            break;

        case 1:
            switch (i)
            {
            case 0:
                SoundPlayer.play(17);
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = 5;
                break;

            case 1:
                SoundPlayer.play(18);
                menuCursor++;
                if (menuCursor > 5)
                    menuCursor = 0;
                break;

            case 4:
                SoundPlayer.play(16);
                nextStep(0);
                break;

            default:
                break;
            }
            break;

        case 20:
            setState(0, 3);
            break;

        // Any key ends the start screen and begins the countdown in pose 2.
        case 100:
        case 400:
            SoundPlayer.play(16);
            actionMode = 2;
            setState(screenState + 1, 3);
            break;

        case 104:
            boost(i);
            break;

        // Result and foul screens accept keys only after their 10 frame timer, so a key pressed
        // during the last frames of the event does not skip them.
        case 105:
        case 202:
        case 204:
        case 302:
        case 305:
        case 405:
        case 502:
        case 504:
            if (stateTimer < 1)
                nextStep(1);
            break;

        case 200:
            SoundPlayer.play(7);
            actionMode = 1;
            speed = 1;
            setState(201, 3);
            break;

        // Direction keys keep the run-up going. Fire, which boost ignores, jumps, and the take-off
        // speed sets both the rise time and the peak hold.
        case 201:
            boost(i);
            if (i == 4)
            {
                actionMode = 2;
                targetValue = speed;
                frameIdx = 0;
                setState(203, speed);
                SoundPlayer.play(4);
            }
            break;

        case 300:
            storedSpeed = 0;
            actionMode = 1;
            speed = 1;
            setState(301, 3);
            SoundPlayer.play(7);
            break;

        // Fire starts aiming only past scrollPos 50, and the run speed is kept in storedSpeed for
        // the flight.
        case 301:
            boost(i);
            if (i == 4 && scrollPos > 50)
            {
                targetValue = 35;
                holdTimer = 1;
                storedSpeed = speed;
                setState(303, 3);
                SoundPlayer.play(15);
            }
            break;

        case 303:
            if (i == 4)
            {
                frameIdx = 0;
                actionMode = 2;
                // The closer targetValue is to 45, the steeper the throw. 45 gives 0 and swingVel
                // -16, so it climbs for 16 frames; 40 gives 5 and swingVel -6. A distance of 8 or
                // more gives 0, so there is no climb.
                targetValue = Math.abs(targetValue - 45);
                swingVel = -16 + (targetValue << 1);
                if (swingVel > 0)
                    swingVel = 0;
                setState(304, 0);
                speed = 0;
                SoundPlayer.play(3);
            }
            break;

        // Fire starts a hurdle jump unless one is already in progress; stateTimer 36 sets when
        // update ends it.
        case 404:
            boost(i);
            if (i == 4 && actionMode != 3)
            {
                actionMode = 3;
                frameIdx = 0;
                stateTimer = 36;
                SoundPlayer.play(4);
            }
            break;

        case 500:
            SoundPlayer.play(7);
            storedSpeed = 0;
            actionMode = 1;
            speed = 1;
            setState(501, 3);
            break;

        // Fire throws the disc from 13 px right of and 30 px above the athlete's feet, rising at
        // swingVel -60.
        case 501:
            boostDiscus(i);
            if (i == 4)
            {
                swingVel = -60;
                markerX = athleteX + 13;
                markerY = athleteY - 30;
                setState(503, 20);
                SoundPlayer.play(3);
            }
            break;

        case 1000:
            switch (i)
            {
            case 0:
                SoundPlayer.play(17);
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = 2;
                break;

            case 1:
                SoundPlayer.play(18);
                menuCursor++;
                if (menuCursor > 2)
                    menuCursor = 0;
                break;

            case 4:
                SoundPlayer.play(16);
                switch (menuCursor)
                {
                // Try again replays the same event for the same player.
                case 0:
                    startEvent(eventIndex);
                    break;

                case 1:
                    setState(1, 3);
                    phase = 0;
                    scrollPos = 0;
                    break;

                default:
                    resetGame();
                    setState(0, 3);
                    break;
                }
                menuCursor = 0;
                break;

            default:
                break;
            }
            break;

        case 1001:
            switch (i)
            {
            case 0:
                SoundPlayer.play(17);
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = 3;
                break;

            case 1:
                SoundPlayer.play(18);
                menuCursor++;
                if (menuCursor > 3)
                    menuCursor = 0;
                break;

            // Left and right change the player count only on row 1, wrapping within 1..8; fire on
            // that row also adds one.
            case 2:
                if (menuCursor == 1)
                {
                    SoundPlayer.play(16);
                    playerCount--;
                    if (playerCount < 1)
                        playerCount = 8;
                }
                break;

            case 3:
                if (menuCursor == 1)
                {
                    SoundPlayer.play(16);
                    playerCount++;
                    if (playerCount > 8)
                        playerCount = 1;
                }
                break;

            // playerIndex restarts at 0 for every choice.
            case 4:
                playerIndex = 0;
                SoundPlayer.play(16);
                switch (menuCursor)
                {
                case 0:
                    setState(1, 3);
                    break;

                case 1:
                    playerCount++;
                    if (playerCount > 8)
                        playerCount = 1;
                    break;

                case 2:
                    setState(1002, 3);
                    break;

                case 3:
                    menuCursor = 0;
                    resetGame();
                    setState(0, 3);
                    break;

                default:
                    break;
                }
                menuCursor = 0;
                break;

            default:
                break;
            }
            break;

        case 1003:
            SoundPlayer.play(16);
            nextStep(2);
            break;

        case 1004:
            switch (i)
            {
            case 0:
                SoundPlayer.play(17);
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = 3;
                break;

            case 1:
                SoundPlayer.play(18);
                menuCursor++;
                if (menuCursor > 3)
                    menuCursor = 0;
                break;

            case 2:
                if (menuCursor == 1)
                {
                    SoundPlayer.play(16);
                    playerCount--;
                    if (playerCount < 1)
                        playerCount = 8;
                }
                break;

            case 3:
                if (menuCursor == 1)
                {
                    SoundPlayer.play(16);
                    playerCount++;
                    if (playerCount > 8)
                        playerCount = 1;
                }
                break;

            case 4:
                playerIndex = 0;
                SoundPlayer.play(16);
                switch (menuCursor)
                {
                // A tournament starts with every player at 0 points and the rows in player order.
                case 0:
                    for (int j = 0; j < 8; j++)
                    {
                        standingsOrder[j] = j;
                        standingsPoints[j] = 0;
                    }
                    eventIndex = 0;
                    startEvent(0);
                    break;

                case 1:
                    playerCount++;
                    if (playerCount > 8)
                        playerCount = 1;
                    break;

                case 2:
                    setState(1002, 3);
                    break;

                case 3:
                    menuCursor = 0;
                    resetGame();
                    setState(0, 3);
                    break;

                default:
                    break;
                }
                menuCursor = 0;
                break;

            default:
                break;
            }
            break;

        case 5000:
            switch (i)
            {
            case 2:
                SoundPlayer.play(17);
                eventIndex--;
                if (eventIndex < 0)
                    eventIndex = 4;
                break;

            case 3:
                SoundPlayer.play(18);
                eventIndex++;
                if (eventIndex > 4)
                    eventIndex = 0;
                break;

            case 4:
                SoundPlayer.play(16);
                scrollPos = 0;
                setState(0, 3);
                break;

            default:
                break;
            }
            break;

        case 5001:
            setState(0, 3);
            phase = 0;
            scrollPos = 0;
            break;

        // Leaving the winners screen shows the final standings. standingsDone hides their prompt
        // until update saves, 20 frames later.
        case 5002:
            SoundPlayer.play(1);
            standingsDone = true;
            listScroll = 0;
            scrollDown = false;
            setState(5001, 20);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the w by h region at (srcX, srcY) of image with its top left at (x, y), by offsetting
     * the whole image and clipping it to the destination. Regions wholly off screen are skipped,
     * and the clip is left covering the full screen.
     */
    public static void drawClipped(Image image, int srcX, int srcY, int w, int h, Graphics g, int x, int y)
    {
        int clipX = x;
        int clipY = y;
        if (clipX + w < 0)
            return;
        if (clipY + h < 0)
            return;
        if (clipX > screenWidth)
            return;
        if (clipY > screenHeight)
            return;
        if (clipX + w > screenWidth)
            w = screenWidth - clipX;
        if (clipY + h > screenHeight)
            h = screenHeight - clipY;
        // Setting the full screen first makes clipRect give the destination rectangle intersected
        // with the screen, whatever clip was set before.
        setClip(g, 0, 0, screenWidth, screenHeight);
        g.clipRect(clipX, clipY, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        setClip(g, 0, 0, screenWidth, screenHeight);
    }

    public static void setClip(Graphics g, int i, int j, int k, int l)
    {
        g.setClip(i, j, k, l);
    }
}
