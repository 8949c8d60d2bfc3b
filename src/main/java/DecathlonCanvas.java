/*
 * Runs a five-event athletics game on a full-screen canvas: menus, the events themselves,
 * per-event results, tournament points and a stored hall of fame. runGame drives the game. runLoop
 * calls tick, which advances state in updateState and repaints through render, until keyPressed
 * stores a key; runGame then maps that key to an internal code from 0 to 4 and passes it to
 * handleKey. The integer screen is the shared state machine that updateState, render and handleKey
 * all switch on, and setScreen also arms timer, which updateState counts down once per frame.
 * Within an event, distance is the camera position in world pixels: drawScene scrolls the
 * background by it, and the pass and scoring tests compare it with fixed world lines. Best results
 * are written to and read back from the record named Scores through Platform.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DecathlonCanvas extends FullCanvas {
  final int gapSize = 10;
  final int frameSkip = 4;
  final int edgeMargin = 50;
  /**
   * Added to every world x when drawing, so the whole scene and the athlete sit 20 pixels further
   * left than their world coordinates.
   */
  int scrollOffset = -20;
  final int pageIndent = 5;
  /**
   * Flat fill colour for every screen that does not draw the scrolling scene; it is also the
   * colour of the cover bands on the result lists.
   */
  final int bgColor = 0x2f6f;
  /**
   * Base colour of the highlight band drawn by drawStripes, which adds a pulsing green component
   * to it.
   */
  final int skyColor = 0x4FFF;
  final int waterColor = 0xBFFF;
  /**
   * World x positions of the event lines. dashLength and hurdlesLength are finish lines, jumpLimit
   * is the plank, throwLimit ends the javelin run-up and discusLimit is the discus line. hasPassed
   * and advanceAthlete fire 34 pixels before each one, because they test distance > limit + 16 -
   * 50.
   */
  final int dashLength = 1518;
  final int hurdlesLength = 1650;
  final int jumpLimit = 308;
  final int throwLimit = 396;
  final int discusLimit = 88;

  int panelWidth;
  int panelHeight;
  int panelX;
  int panelY;

  /**
   * The first eight of these sprites plus buttonSprites are loaded once by initGame. The rest are
   * per-event sprites that loadStageSprites creates and releaseSprites sets back to null.
   */
  public Sprite footerSprite;
  public Sprite groundSprite;
  public Sprite bannerSprite;
  public Sprite skySprite;
  public Sprite hurdleSprite;
  public Sprite athleteSprite;
  public Sprite horizonSprite;
  public Sprite scoreBoardSprite;
  public Sprite trackSprite;
  public Sprite lineSprite;
  public Sprite sandSprite;
  public Sprite plankSprite;
  public Sprite stanceSprite;
  public Sprite readySprite;
  public Sprite crouchSprite;
  public Sprite throwSprite;
  public Sprite jumpSprite;
  public Sprite airSprite;
  public Sprite javelinSprite;
  public Sprite discusRingSprite;
  public Sprite standSprite;
  public Sprite discusSprite;
  public Sprite discusShadowSprite;
  public Sprite fieldSprite;
  public Sprite fieldEndSprite;
  /**
   * Three two-state buttons lit by drawButtons, indexed 0 left, 1 centre, 2 right.
   */
  public Sprite[] buttonSprites;

  /**
   * Hall of fame per event, [event][slot] with 8 slots, kept in rank order by sortScores and
   * paired with bestTimes.
   */
  public String[][] recordNames;
  /**
   * Indexed by attemptNumber, which runs from 0 to 2.
   */
  static String[] attemptLabels = { "First try", "Second try", "Final try" };
  static String[] eventNames = { "100m Dash", "Long Jump", "Javelin", "110m Hurdles", "Discus" };
  /**
   * Ten names are held, but playerCount is capped at 8, so only indices 0 to 7 ever compete or get
   * renamed at screen 1002.
   */
  public String[] playerNames = { "Player 1", "Player 2", "Player 3", "Player 4", "Player 5", "Player 6", "Player 7",
      "Player 8", "Player 9", "Player 0" };
  String[] menuLabels = { "Practice", "Single event", "Tournament", "Hall of fame", "Instructions", "Main menu" };
  String[] optionLabels = { "Try again", "Select event", "Main menu", "Players", "Rename players", "Start" };
  String[] resultLabels = { "World record:", "Final standings", "Saving...", "Best results:" };
  String pressKeyText = "Press any key";

  /**
   * State-machine code. 0 is the main menu, 1 event select, 1000 practice options, 1001 and 1004
   * setup menus, 1002 renaming and 1003 event results. 5000 is the hall of fame, 5001 final
   * standings and 5002 event winners. 100 to 505 are event screens, where the hundreds digit is
   * eventIndex + 1.
   */
  int screen;
  /**
   * Frame countdown set by setScreen and decremented at the end of each updateState down to 0.
   * Screens use it both for pacing and to ignore keys for the first frames.
   */
  int timer;
  /**
   * Highlighted row of whichever menu is showing; handlers wrap it at that menu's row count.
   */
  int menuIndex;

  /**
   * Which of the three rhythm keys is wanted next, 0 to 2, re-rolled after each rhythm key.
   */
  int expectedKey;

  int playerIndex = 0;

  /**
   * Screen metrics are static because the static drawString and drawClippedImage restore the
   * full-screen clip from them; the constructor sets them.
   */
  static int screenWidth;
  static int screenHeight;
  static int centerX;
  static int centerY;
  static int bottomY;
  static int textY;

  /**
   * Current event, 0 to 4, in the order of eventNames; it also picks the scaling and format in
   * formatResult.
   */
  int eventIndex = 0;
  int extraFlag;
  /**
   * Rhythm speed, 1 to 5 while running or spinning and 0 once an attempt ends; each frame moves
   * distance by speed + speed / 2, so speed 5 gives 7 pixels.
   */
  int speed;
  int extraCounter;
  int mode = 0;
  /**
   * Screen x of the athlete in world terms. The pass tests pin it to 50, and the throw flight
   * screens shift it left as the camera scrolls.
   */
  int athleteX;
  int athleteY;
  /**
   * Javelin aim centre while running, then the position of the thrown javelin or discus during
   * flight.
   */
  int markerX;
  int markerY;
  /**
   * Vertical velocity of the thrown object. During javelin flight it also tilts the aim line.
   */
  int verticalSpeed;
  /**
   * Cycles 10 down to 0 and back to 10, 11 values; the "Press any key" prompt shows while it is
   * below 5, so 5 of every 11 frames.
   */
  int blinkTimer = 10;
  /**
   * Vertical offset of scrolling lists, 0 or negative; updateState moves it one pixel per frame.
   */
  int scrollY;
  /**
   * Number of competitors, 1 to 8, wrapping at both ends in the setup menus.
   */
  int playerCount = 1;
  /**
   * 0 practice, 1 single event, 2 tournament; it decides where handleMenu goes after an attempt
   * and after results.
   */
  int menuMode;
  /**
   * At the long jump it holds the take-off speed (1 to 5). At the javelin it sweeps 35 to 55 while
   * aiming, then becomes |angle - 45| (0 to 10) once thrown.
   */
  int angle;
  /**
   * Try number for the three-try events, 0 to 2; events 0 and 3 keep it at 0.
   */
  int attemptNumber;
  /**
   * Sprite frame of the athlete: 0 to 11 when running, 0 to 6 when spinning, and 0 to 2 as the
   * long-jump phase.
   */
  int animFrame;
  /**
   * Athlete pose and phase. 0 is waiting and 1 running or spinning. 2 is the ready pose (dash,
   * hurdles), the jump (long jump) or the throw (javelin, discus). 3 is airborne over a hurdle,
   * which blocks hurdle hits.
   */
  int state;
  /**
   * Frames left before a scrolling list starts moving again.
   */
  int delay;
  /**
   * Javelin run speed saved at the aim; it is later fed back as flight speed.
   */
  int bonus;
  /**
   * Eighths of an animation frame accumulated while running; it carries the remainder between
   * frames.
   */
  int subFrame = 0;
  /**
   * Discus spin step counter, and also the javelin aim direction flag: 1 means the angle rises, 0
   * means it falls.
   */
  int stepCounter;
  /**
   * Frames since the last rhythm key; when it reaches 9 - speed, speed drops by one.
   */
  int timeout;
  int textAnchorCenter = Graphics.TOP | Graphics.HCENTER;
  int textAnchorBottom = Graphics.BOTTOM | Graphics.HCENTER;
  int textAnchorLeft = Graphics.TOP | Graphics.LEFT;
  int textAnchorRight = Graphics.TOP | Graphics.RIGHT;
  int lowerAnchor = Graphics.BOTTOM | Graphics.LEFT;
  int lowerRightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
  /**
   * Camera position in world pixels. World x minus distance plus scrollOffset gives screen x.
   */
  int distance;
  /**
   * drawScene layout: 0 is an idle drifting background for menus, and 1 to 5 are the track layouts
   * for events 0 to 4.
   */
  int phase = 0;
  /**
   * Hall-of-fame scores per event, 0 meaning an empty slot.
   */
  public int[][] bestTimes;
  /**
   * results[event][player] is the current attempt's raw score: elapsed frames times 2 for events 0
   * and 3, accumulated distance for the others. formatResult scales it for display.
   */
  public int[][] results;
  /**
   * Best result kept across tries for the current event, copied back into results when the round
   * ends.
   */
  public int[][] pendingResults;
  /**
   * rankOrder[event][place] is the player index in that place, filled by sortRankings.
   */
  public int[][] rankOrder;
  /**
   * World x of each of the 10 hurdles, fixed by initGame.
   */
  public int[] hurdlePositions;
  /**
   * 1 once that hurdle has been knocked down in this run, 0 otherwise; it picks the hurdle frame.
   */
  public int[] hurdleHit;
  /**
   * playerOrder and pointTotals are sorted together for the final standings, so pointTotals[i]
   * belongs to playerOrder[i] after that sort.
   */
  public int[] playerOrder;
  public int[] pointTotals;

  /**
   * jumpHeights is jumpCurve reversed, both 21 entries from 0 to 38. The javelin pointer uses them
   * as x and y extents for angles 35 to 55, and drawStripes uses jumpCurve as its pulse shape.
   */
  public final int[] jumpCurve = { 38, 38, 38, 37, 36, 35, 34, 32, 31, 29, 27, 25, 22, 20, 17, 15, 12, 9, 6, 3, 0 };
  public final int[] jumpHeights = { 0, 3, 6, 9, 12, 15, 17, 20, 22, 25, 27, 29, 31, 32, 34, 35, 36, 37, 38, 38, 38 };

  /**
   * stopped ends the run loop and paused makes tick block in waitWhilePaused.
   */
  boolean stopped;
  boolean paused;
  boolean focused;
  boolean shown = false;

  boolean jumping;
  boolean foulFlag = false;
  boolean finalRound = false;
  /**
   * False while a save is pending; the result screens show "Saving..." instead of the prompt then.
   */
  boolean saving;
  /**
   * Direction of the list scroll in updateState: false scrolls up to reveal the bottom, true
   * scrolls back to 0.
   */
  boolean scrolling;

  /**
   * Set at the start of each render; the drawing helpers without a Graphics parameter use it, so
   * they only work inside a paint.
   */
  Graphics graphics;
  GameScreen gameScreen;
  /**
   * Monitor that waitWhilePaused waits on and resume notifies.
   */
  Object pauseLock = new Object();

  /**
   * Monitor that tick waits on between frames; keyPressed notifies it, so a key ends the frame
   * wait early.
   */
  Object inputLock = new Object();
  /**
   * Raw key code of the first key since runLoop cleared it; later keys are dropped until it is
   * read.
   */
  int pendingKey;
  /**
   * Canvas game action of pendingKey, or 0 when it has none; runGame tries it before the raw code.
   */
  int gameAction;

  void vibrate(int duration) {

    SoundPlayer.vibrate(duration);
  }

  /**
   * Only sets the flag; tick and waitWhilePaused notice it on their next check.
   */
  protected void pause() {
    paused = true;
  }

  /**
   * The notify wakes a thread blocked in waitWhilePaused at once, instead of after its 5-second
   * wait.
   */
  protected void resume() {
    paused = false;
    synchronized (pauseLock) {
      pauseLock.notifyAll();
    }
  }

  protected void stop() {
    stopped = true;
  }

  /**
   * Blocks the game thread while paused, waking at least every 5 seconds to recheck. It also
   * returns when stopped is set or the wait is interrupted, since any exception is swallowed.
   */
  protected void waitWhilePaused() {
    try {
      while (!stopped) {
        if (!paused)
          return;
        synchronized (pauseLock) {
          pauseLock.wait(5000);
        }
      }
    } catch (Exception e) {
    }
  }

  private boolean initialized = true;

  /**
   * When the canvas is hidden by something other than this class's own soft-key, instructions or
   * rename flows (which set exitRequested first), the game menu is shown; the game pauses in both
   * cases.
   */
  protected void hideNotify() {
    if (!exitRequested)
      gameScreen.showMenu(this);
    pause();
  }

  private boolean exitRequested = false;

  int spareCount = 0;

  /**
   * Clears exitRequested so the next unexpected hide opens the menu again.
   */
  protected void showNotify() {
    resume();
    exitRequested = false;
  }

  DecathlonCanvas(GameScreen gameScreen) {
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    this.gameScreen = gameScreen;
    // One text row (14 pixels) plus 1 above the bottom edge: on a 128-pixel screen, 113. The
    // blinking prompt is drawn centred here.
    bottomY = screenHeight - 14 - 1;
    textY = 22;

    panelWidth = 92;
    panelHeight = 54;
    panelX = screenWidth - panelWidth >> 1;
    panelY = (screenHeight - panelHeight >> 1) + 3;
  }

  /**
   * Each call advances the loading progress by one step; initGame makes exactly 12 calls, matching
   * its setProgressMax(12).
   */
  void collectGarbage() {

    GameScreen.stepProgress();

    System.gc();
  }

  Image[] createImageArray() {
    return new Image[0];
  }

  /**
   * One-frame sprite covering the whole image, so the image size decides the sprite size.
   */
  public Sprite loadSprite(String name) {
    Image source = Platform.loadImage(name);
    return new Sprite(source.getWidth(), source.getHeight(), 0, 0, false, 1, source);
  }

  public void onIdle() {
  }

  public void resetResults() {
    clearResults(true);
  }

  /**
   * Resets all 5 events by 8 slots: the hall of fame to zero scores under a default name, plus
   * both result tables. Without saveNow, only memory changes.
   */
  public void clearResults(boolean saveNow) {
    for (int event = 0; event < 5; ++event) {
      for (int player = 0; player < 8; ++player) {
        bestTimes[event][player] = 0;
        recordNames[event][player] = "MrG";
        results[event][player] = 0;
        pendingResults[event][player] = 0;
      }
    }
    if (saveNow) {
      saveScores();
    }
  }

  /**
   * Drops the per-event sprites so the next stage's images can be loaded; the garbage collection
   * after it gives back their memory first.
   */
  public void releaseSprites() {
    lineSprite = null;
    stanceSprite = null;
    readySprite = null;
    sandSprite = null;
    plankSprite = null;
    jumpSprite = null;
    standSprite = null;
    crouchSprite = null;
    throwSprite = null;
    javelinSprite = null;
    fieldSprite = null;
    fieldEndSprite = null;
    hurdleSprite = null;
    airSprite = null;
    athleteSprite = null;
    discusRingSprite = null;
    discusSprite = null;
    discusShadowSprite = null;
    System.gc();
  }

  /**
   * Loads the sprites that drawScene and drawAthlete need for one event. The switch value is
   * eventIndex, and the javelin and discus both load the field tiles. An unknown stage loads
   * nothing and skips the collection.
   */
  public void loadStageSprites(int stage) {
    switch (stage) {
      case 0:
        lineSprite = new Sprite(26, 40, 0, 0, false, 1, Platform.loadImage("viiva"));
        readySprite = new Sprite(38, 48, 0, 0, true, 1, Platform.loadImage("ready"));
        stanceSprite = new Sprite(32, 48, 0, 0, true, 12, Platform.loadImage("c2"));
        break;
      case 1:
        sandSprite = new Sprite(22, 40, 0, 0, false, 1, Platform.loadImage("hiekka"));
        plankSprite = new Sprite(44, 40, 0, 0, false, 1, Platform.loadImage("lankku"));
        jumpSprite = new Sprite(32, 48, 0, 0, true, 3, Platform.loadImage("jump"));
        standSprite = new Sprite(32, 48, 0, 0, true, 1, Platform.loadImage("stand"));
        stanceSprite = new Sprite(32, 48, 0, 0, true, 12, Platform.loadImage("c2"));
        break;
      case 2:
        crouchSprite = new Sprite(32, 48, 0, 0, true, 12, Platform.loadImage("c1"));
        throwSprite = new Sprite(32, 48, 0, 0, false, 1, Platform.loadImage("jthrow"));
        javelinSprite = new Sprite(46, 46, 0, 0, false, 1, Platform.loadImage("kulma"));
        fieldSprite = new Sprite(88, 42, 0, 0, false, 1, Platform.loadImage("nurtsi"));
        fieldEndSprite = new Sprite(44, 42, 0, 0, false, 1, Platform.loadImage("nurtsi_end"));
        break;
      case 3:
        lineSprite = new Sprite(26, 40, 0, 0, false, 1, Platform.loadImage("viiva"));
        stanceSprite = new Sprite(32, 48, 0, 0, true, 12, Platform.loadImage("c2"));
        readySprite = new Sprite(38, 48, 0, 0, true, 1, Platform.loadImage("ready"));
        hurdleSprite = new Sprite(28, 35, 0, 0, true, 2, Platform.loadImage("aidat"));
        airSprite = new Sprite(32, 48, 0, 0, true, 2, Platform.loadImage("jump"));
        break;
      case 4:
        athleteSprite = new Sprite(32, 48, 0, 0, true, 8, Platform.loadImage("disco"));
        discusRingSprite = new Sprite(114, 42, 0, 0, false, 1, Platform.loadImage("rinki"));
        discusSprite = new Sprite(10, 7, 0, 0, false, 1, Platform.loadImage("discus"));
        discusShadowSprite = new Sprite(8, 4, 0, 0, false, 1, Platform.loadImage("dshad"));
        fieldSprite = new Sprite(88, 42, 0, 0, false, 1, Platform.loadImage("nurtsi"));
        fieldEndSprite = new Sprite(44, 42, 0, 0, false, 1, Platform.loadImage("nurtsi_end"));
        break;
      default:
        return;
    }
    System.gc();
  }

  /**
   * Allocates the tables, loads the permanent sprites and sounds, places the hurdles and reads the
   * stored scores. Any exception skips the remaining steps, but the menu is still entered.
   */
  public void initGame() {
    System.gc();

    try {
      GameScreen.setProgressMax(12);

      bestTimes = new int[5][8];
      recordNames = new String[5][8];
      pendingResults = new int[5][8];
      results = new int[5][8];
      rankOrder = new int[5][8];
      playerOrder = new int[8];
      pointTotals = new int[8];

      // Defaults are filled before loadScores so the tables hold valid entries even if the stored
      // record cannot be read.
      clearResults(false);

      collectGarbage();
      SoundPlayer.loadSounds();
      collectGarbage();
      groundSprite = loadSprite("nurzi");
      collectGarbage();
      bannerSprite = new Sprite(128, 19, 0, 0, false, 1, Platform.loadImage("banner"));
      collectGarbage();
      skySprite = loadSprite("taivas");
      collectGarbage();

      horizonSprite = new Sprite(128, 36, 0, 0, false, 1, Platform.loadImage("jepaa"));

      collectGarbage();
      scoreBoardSprite = loadSprite("score1");
      collectGarbage();

      trackSprite = new Sprite(22, 40, 0, 0, false, 1, Platform.loadImage("rata"));

      collectGarbage();
      buttonSprites = new Sprite[3];

      // The three buttons share one image. Each is built half the image wide and a third of it
      // tall, with the offsets 0, h/3 and 2h/3 passed in turn.
      Image buttonsImage = Platform.loadImage("buts");

      buttonSprites[0] = new Sprite(buttonsImage.getWidth() >> 1, buttonsImage.getHeight() / 3, 0, 0, true, 2,
          buttonsImage);
      buttonSprites[1] = new Sprite(buttonsImage.getWidth() >> 1, buttonsImage.getHeight() / 3, 0, buttonsImage.getHeight() / 3, true, 2,
          buttonsImage);
      buttonSprites[2] = new Sprite(buttonsImage.getWidth() >> 1, buttonsImage.getHeight() / 3, 0, buttonsImage.getHeight() * 2 / 3, true, 2,
          buttonsImage);

      footerSprite = loadSprite("nap");
      collectGarbage();
      collectGarbage();
      // No stage sprites are loaded yet here, so this only triggers a collection.
      releaseSprites();

      hurdleHit = new int[10];
      hurdlePositions = new int[10];

      for (int hurdle = 0; hurdle < 10; ++hurdle) {
        // Hurdles sit at (3 + 2h) / 24 of hurdlesLength: h = 0 gives 206 and h = 9 gives 1443,
        // about 137 apart.
        hurdlePositions[hurdle] = (3 + (hurdle + hurdle)) * hurdlesLength / 24;
      }

      collectGarbage();

      // Overwrites the defaults with the stored hall of fame when the record exists.
      loadScores();

      collectGarbage();
    } catch (Exception ex) {
    }

    // Main menu with a 40-frame timer.
    setScreen(0, 40);

    System.gc();
  }

  /**
   * Scales a raw score by a per-event factor over 256. For example, event 1 with raw 1000 gives
   * 1000 * 395 >> 8 = 1542.
   */
  private int scaleDistance(int eventIndex, int raw) {
    int total = raw;

    if (eventIndex == 0) {
      total *= 380;
    } else if (eventIndex == 1) {
      total *= 395;
    } else if (eventIndex == 2) {
      total *= 370;
    } else if (eventIndex == 3) {
      total *= 448;
    } else if (eventIndex == 4) {
      total *= 206;
    }
    return total >> 8;
  }

  /**
   * Turns a raw score into display text. Events 0 and 3 become two padded fields around a colon,
   * and events 1, 2 and 4 a whole part and two decimals; any other index gives an empty string.
   */
  public String formatResult(int eventIndex, int raw) {
    String text = "";
    int total = scaleDistance(eventIndex, raw);

    switch (eventIndex) {
      case 0:
      case 3: {
        String secondsText = "";
        String minutesText = "";
        // Dash example: raw 400 scales to 400 * 380 >> 8 = 593, which gives 593 / 60 = 9 and (593
        // % 60) * 100 / 60 = 88, shown as "09:88".
        int seconds = total % 60;
        int hundredths = seconds * 100 / 60;
        int minutes = total / 60;

        secondsText = hundredths < 10 ? "0" + hundredths : "" + hundredths;

        minutesText = minutes < 10 ? "0" + minutes : "" + minutes;

        text = minutesText + ":" + secondsText;
        break;
      }
      case 1: {
        // Continuing the scale example: 1542 halves to 771, which shows as "7.71".
        int value = total >> 1;
        int cents = value % 100;

        String centsText = "";
        String metersText = "";
        int meters = value / 100;

        centsText = cents < 10 ? "0" + cents : "" + cents;

        metersText = "" + meters;

        text = metersText + "." + centsText;
        break;
      }
      case 2: {
        String majorText = "";
        String minorText = "";
        // Raw 200 scales to 200 * 370 >> 8 = 289, which gives 289 / 4 = 72 and (289 & 3) * 25 =
        // 25, shown as "72.25". A remainder of 0 pads to "00".
        int quarter = total / 4;

        majorText = "" + quarter;
        minorText = "" + (total & 3) * 25;

        if (minorText.length() == 1) {
          minorText = "0" + minorText;
        }

        text = majorText + "." + minorText;
        break;
      }
      case 4: {
        String wholeText = "";
        String fractionText = "";
        // Raw 300 scales to 300 * 206 >> 8 = 241, which gives 241 / 5 = 48 and (241 % 5) * 20 =
        // 20, shown as "48.20".
        int whole = total / 5;
        int fraction = (total % 5) * 20;

        wholeText = "" + whole;
        fractionText = "" + fraction;

        if (fractionText.length() == 1) {
          fractionText = "0" + fractionText;
        }

        text = wholeText + "." + fractionText;
        break;
      }
    }
    return text;
  }

  public void drawLines(String[] lines, int startY) {
    int x = screenWidth >> 1;

    if (lines == null) {
      return;
    }
    for (int row = 0; row < lines.length; ++row) {
      String line = lines[row];
      // Rows are 15 pixels apart (row * 14 + row), centred on the screen.
      drawString(this.graphics, line, x, startY + row * 14 + row, textAnchorCenter);
    }
  }

  public void drawText(String text, int color, int gap, int x, int y) {
    drawString(this.graphics, text, x, y, textAnchorCenter);
  }

  /**
   * Paints four parallax layers (sky, horizon, banner, ground), then the track layout chosen by
   * phase, then the score board when an event is on.
   */
  public void drawScene(Graphics gfx) {
    // The sky height cancels out, so baseY is the screen height minus the four lower layers. Since
    // each layer is bottom-anchored, the sky's bottom meets the horizon's top.
    int baseY =
        screenHeight - trackSprite.height - groundSprite.height - bannerSprite.height - horizonSprite.height - skySprite.height + skySprite.height;

    // Layers move at different fractions of distance: sky 1/4, horizon 3/8, banner 1/2, ground all
    // of it. With distance 400 and a 128-wide horizon, 150 % 128 = 22 gives a start x of -22 - 20
    // = -42.
    int startX = -((distance >> 2) % skySprite.width) + scrollOffset;
    for (int x = startX; x < screenWidth; x += skySprite.width) {
      skySprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
    }

    baseY += horizonSprite.height;
    startX = -((distance * 3 >> 3) % horizonSprite.width) + scrollOffset;
    for (int x = startX; x < screenWidth; x += horizonSprite.width) {
      horizonSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
    }

    baseY += bannerSprite.height;
    startX = -((distance >> 1) % bannerSprite.width) + scrollOffset;
    for (int x = startX; x < screenWidth; x += bannerSprite.width) {
      bannerSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
    }

    baseY += groundSprite.height;
    startX = -(distance % groundSprite.width) + scrollOffset;
    for (int x = startX; x < screenWidth; x += groundSprite.width) {
      groundSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
    }

    baseY += trackSprite.height;

    switch (phase) {
      // Outside events the background drifts by advancing distance one pixel per frame.
      case 0:
        ++distance;
        break;
      case 1: {
        // Tiles are placed so world x 0 is at the left end; distance % width keeps the first tile
        // partly off screen.
        int x = -(distance % trackSprite.width) + scrollOffset;

        // Start area: two track tiles and a line at world x 0, drawn until they scroll off. Then
        // track up to dashLength, a line there, and track beyond.
        if (trackSprite.width + trackSprite.width + lineSprite.width - distance >= 0) {
          trackSprite.drawFrame(gfx, 0, -distance + scrollOffset, baseY, lowerAnchor);
          trackSprite.drawFrame(gfx, 0, trackSprite.width - distance + scrollOffset, baseY, lowerAnchor);
          lineSprite.drawFrame(gfx, 0, trackSprite.width + trackSprite.width - distance + scrollOffset, baseY, lowerAnchor);

          x = trackSprite.width + trackSprite.width + lineSprite.width - distance + scrollOffset;
        }
        // Fills track up to the finish line, so that tiles do not cover the line drawn next.
        for (; x < screenWidth && distance + x < dashLength; x += trackSprite.width) {
          trackSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
        }
        // The finish line appears once it is less than a screen width away; track continues after
        // it.
        if (dashLength - distance < screenWidth) {
          lineSprite.drawFrame(gfx, 0, dashLength - distance + scrollOffset, baseY, lowerAnchor);

          x = dashLength - distance + lineSprite.width + scrollOffset;
        }
        for (; x < screenWidth; x += trackSprite.width) {
          trackSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
        }
        break;
      }
      case 2: {
        int x = -(distance % trackSprite.width) + scrollOffset;
        // Long-jump layout: track up to jumpLimit, the plank there, then sand tiles to the right
        // edge.
        while (x < screenWidth && x + distance < jumpLimit) {
          trackSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
          x += trackSprite.width;
        }
        if (jumpLimit - distance < screenWidth) {
          plankSprite.drawFrame(gfx, 0, jumpLimit - distance + scrollOffset, baseY, lowerAnchor);

          x = jumpLimit - distance + plankSprite.width + scrollOffset;
        }
        while (x < screenWidth) {
          sandSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
          x += sandSprite.width;
        }
        break;
      }
      case 3: {
        int x = -(distance % trackSprite.width) + scrollOffset;
        // Track runs up to throwLimit, then one fieldEndSprite, then fieldSprite tiles to the
        // right edge.
        while (x < screenWidth && x + distance < throwLimit) {
          trackSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
          x += trackSprite.width;
        }
        if (throwLimit - distance < screenWidth) {
          fieldEndSprite.drawFrame(gfx, 0, throwLimit - distance + scrollOffset, baseY, lowerAnchor);

          x = throwLimit - distance + fieldEndSprite.width + scrollOffset;
        }
        while (x < screenWidth) {
          fieldSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
          x += fieldSprite.width;
        }
        break;
      }
      // Same layout as phase 1, with the far line at hurdlesLength.
      case 4: {
        int x = -(distance % trackSprite.width) + scrollOffset;
        if (trackSprite.width + trackSprite.width + lineSprite.width - distance >= 0) {
          trackSprite.drawFrame(gfx, 0, -distance + scrollOffset, baseY, lowerAnchor);
          trackSprite.drawFrame(gfx, 0, trackSprite.width - distance + scrollOffset, baseY, lowerAnchor);
          lineSprite.drawFrame(gfx, 0, trackSprite.width + trackSprite.width - distance + scrollOffset, baseY, lowerAnchor);

          x = trackSprite.width + trackSprite.width + lineSprite.width - distance + scrollOffset;
        }
        for (; x < screenWidth && distance + x < hurdlesLength; x += trackSprite.width) {
          trackSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
        }
        if (hurdlesLength - distance < screenWidth) {
          lineSprite.drawFrame(gfx, 0, hurdlesLength - distance + scrollOffset, baseY, lowerAnchor);

          x = hurdlesLength - distance + lineSprite.width + scrollOffset;
        }
        for (; x < screenWidth; x += trackSprite.width) {
          trackSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
        }
        break;
      }
      case 5: {
        // discusRingSprite sits at world x 0, followed by fieldSprite tiles.
        int x = -distance + scrollOffset;

        discusRingSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);

        x += discusRingSprite.width;
        while (x < screenWidth) {
          fieldSprite.drawFrame(gfx, 0, x, baseY, lowerAnchor);
          x += fieldSprite.width;
        }
        break;
      }
    }

    String text = "";

    // The score board appears only during an event. Its text is the current player's raw score for
    // this attempt, formatted live.
    if (phase >= 1 && phase <= 5) {
      text = formatResult(eventIndex, results[eventIndex][playerIndex]);
    }
    if (text.length() > 0) {
      scoreBoardSprite.draw(gfx, 0, 0, textAnchorLeft);
      drawString(gfx, text, screenWidth - 6, 4, textAnchorRight);
      drawString(gfx, playerNames[playerIndex], 6, 4, textAnchorLeft);
    }
  }

  /**
   * serviceRepaints makes the paint finish before the frame timing in tick ends; yield gives other
   * threads, such as key events, a chance to run.
   */
  private void refresh() {
    repaint();
    serviceRepaints();
    Thread.yield();
  }

  /**
   * Also clears stopped, so a stopped run loop can restart, and shows the main menu with a 5-frame
   * timer. Hall-of-fame data is left untouched.
   */
  void resetRound() {
    stopped = false;
    for (int event = 0; event < 5; ++event) {
      for (int player = 0; player < 8; ++player) {
        results[event][player] = 0;
        pendingResults[event][player] = 0;
      }
    }
    attemptNumber = 0;
    setScreen(0, 5);
    phase = 0;
    distance = 0;
    menuIndex = 0;
    // Returns to the main menu with all results and kept tries zeroed, at the first try, and a
    // fresh random expectedKey.
    expectedKey = nextRandom() % 3;
    refresh();
  }

  /**
   * Ticks frames until a key is stored or the game stops; pendingKey is cleared first, so only
   * keys pressed from now on end the loop.
   */
  void runLoop() {
    pendingKey = 0;

    while (pendingKey == 0 && !stopped) {
      tick();
    }
  }

  /**
   * One frame: update the state, repaint, then sleep on inputLock for the rest of a 50 ms frame.
   * The sleep ends early on a key press.
   */
  boolean tick() {
    if (stopped) {
      return false;
    }
    if (paused) {
      waitWhilePaused();
    }

    long startedAt = System.currentTimeMillis();
    updateState();
    refresh();
    long elapsed = System.currentTimeMillis() - startedAt;

    // The frame cost counts as at least the clock granularity, since shorter times cannot be
    // measured. For example, 12 ms elapsed with 10 ms granularity leaves 50 - 12 = 38 ms to wait.
    long wait = 50L - (elapsed < minFrameMillis ? minFrameMillis : elapsed);
    if (wait < 0) {
      wait = 0;
    }

    if (wait > 0) {
      synchronized (inputLock) {
        try {
          inputLock.wait(wait);
        } catch (Exception ex) {
        }
      }
    }
    return pendingKey != 0;
  }

  private boolean waitFor(int millis) throws Exception {
    if (paused) {
      waitWhilePaused();
    }
    pendingKey = 0;

    synchronized (inputLock) {
      inputLock.wait(millis);
    }
    if (paused) {
      waitWhilePaused();
    }

    return pendingKey != 0;
  }

  /**
   * Soft keys open the game menu and pause; any other key is stored for runGame and wakes the
   * frame wait.
   */
  protected void keyPressed(int key) {
    if (Platform.isSoftKey(key)) {
      exitRequested = true;
      pause();
      gameScreen.showMenu(this);
    } else {
      // Only the first key since runLoop cleared pendingKey is kept, so keys pressed in the same
      // frame are dropped.
      if (pendingKey == 0) {
        pendingKey = key;
        // Key code -6 gets no game action, so runGame falls through to its raw-code table, which
        // maps -6 to select.
        if (pendingKey != -6) {
          try {
            gameAction = getGameAction(key);
          } catch (Exception ex) {
            gameAction = 0;
          }
        } else {
          gameAction = 0;
        }
      }
      synchronized (inputLock) {
        inputLock.notifyAll();
      }
    }
  }

  /**
   * Every screen change also sets the frame countdown; screens check timer < 1 to ignore keys or
   * advance.
   */
  public void setScreen(int screenId, int delay) {
    screen = screenId;
    timer = delay;
  }

  static long minFrameMillis;
  static Random rng;

  static {
    // Measure the granularity of the system clock
    long firstMark = System.currentTimeMillis();

    long secondMark;
    while (firstMark == (secondMark = System.currentTimeMillis())) {
    }
    // For example, a clock ticking in 10 ms steps gives 10; tick uses this as the minimum frame
    // cost.
    minFrameMillis = secondMark - firstMark;
    rng = new Random(System.currentTimeMillis());
  }

  /**
   * The unsigned shift clears the sign bit, so results are non-negative and % n gives 0 to n - 1.
   */
  static int nextRandom() {
    return rng.nextInt() >>> 1;
  }

  /**
   * Inserts each competitor's non-zero result into the 8-slot hall of fame for the event. Lower
   * times rank first for events 0 and 3, higher scores first otherwise; entries below the
   * insertion point move down one and the last falls off.
   */
  private void sortScores(int eventIndex) {
    for (int player = 0; player < playerCount; ++player) {
      int newScore = results[eventIndex][player];
      String newName = playerNames[player];

      if (newScore != 0) {
        boolean inserted = false;

        for (int slot = 0; slot < bestTimes[eventIndex].length && !inserted; ++slot) {
          if (eventIndex == 0 || eventIndex == 3) {
            // A new time goes before the first slot that is empty or holds an equal or slower
            // time. For example, [300, 400, 0, ...] plus 350 gives [300, 350, 400, 0, ...].
            if (bestTimes[eventIndex][slot] < newScore && bestTimes[eventIndex][slot] != 0) {
              continue;
            }
            for (int shift = bestTimes[eventIndex].length - 1; shift > slot; --shift) {
              bestTimes[eventIndex][shift] = bestTimes[eventIndex][shift - 1];
              recordNames[eventIndex][shift] = recordNames[eventIndex][shift - 1];
            }
            recordNames[eventIndex][slot] = newName;
            bestTimes[eventIndex][slot] = newScore;
            inserted = true;
            break;
          }

          // For scored events the new entry goes before the first slot with an equal or lower
          // score; empty slots hold 0, so they always accept it.
          if (bestTimes[eventIndex][slot] > newScore) {
            continue;
          }

          for (int shift = bestTimes[eventIndex].length - 1; shift > slot; --shift) {
            bestTimes[eventIndex][shift] = bestTimes[eventIndex][shift - 1];
            recordNames[eventIndex][shift] = recordNames[eventIndex][shift - 1];
          }
          recordNames[eventIndex][slot] = newName;
          bestTimes[eventIndex][slot] = newScore;
          inserted = true;
          break;
        }
      }
    }
  }

  /**
   * Writes 40 entries, event by event and slot by slot, each as a UTF name followed by an int
   * score. loadScores must read them in the same order. saving is true again once the write
   * finishes, even when it failed.
   */
  private void saveScores() {
    saving = false;

    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);

      for (int event = 0; event < 5; ++event) {
        for (int slot = 0; slot < bestTimes[event].length; ++slot) {
          data.writeUTF(recordNames[event][slot]);
          data.writeInt(bestTimes[event][slot]);
        }
      }

      Platform.writeRecord("Scores", bytes.toByteArray());
    } catch (Exception ex) {
    }

    saving = true;
  }

  /**
   * Reads the 40 entries back in saveScores order. Any exception, such as a missing or short
   * record, stops reading and leaves the rest at their cleared defaults.
   */
  private void loadScores() {
    try {
      byte[] record = Platform.readRecord("Scores");
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream data = new DataInputStream(bytes);

      for (int event = 0; event < 5; ++event) {
        for (int slot = 0; slot < bestTimes[event].length; ++slot) {
          recordNames[event][slot] = data.readUTF();
          bestTimes[event][slot] = data.readInt();
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Rhythm input. expectedKey names the key expected next: 0 wants left (2), 1 wants up (0), 2 wants
   * right (3). drawButtons lights the matching button. A correct key raises speed by one, up to 5;
   * a wrong one drops it to 1. Any of the three keys resets the idle timeout and picks a new
   * expectedKey different from the last. Other keys, fire (4) included, are ignored.
   */
  public void handleSpinKey(int action) {
    if (action != 0 && action != 2 && action != 3) {
      return;
    }

    switch (expectedKey) {
      case 0:
        if (action == 2) {
          // The sound index rises with speed, 9 to 13 for speeds 1 to 5, before the increment.
          SoundPlayer.play(8 + speed);
          ++speed;
        } else {
          SoundPlayer.play(14);

          speed = 1;
        }
        break;
      case 1:
        if (action == 0) {
          SoundPlayer.play(8 + speed);
          ++speed;
        } else {
          SoundPlayer.play(14);

          speed = 1;
        }
        break;
      case 2:
        if (action == 3) {
          SoundPlayer.play(8 + speed);
          ++speed;
        } else {
          SoundPlayer.play(14);

          speed = 1;
        }
        break;
    }

    if (speed > 5) {
      speed = 5;
    }

    int previous = expectedKey;
    // Re-rolls until the value differs from the last one, so the same button is never lit twice in
    // a row.
    while (previous == expectedKey) {
      expectedKey = nextRandom() % 3;
    }

    timeout = 0;
  }

  /**
   * Used by the discus spin: true once the athlete crosses the line, meaning a foul. Otherwise
   * speed decays with idle frames: at speed 5 one step is lost after 4 frames without a rhythm
   * key, at speed 2 after 7.
   */
  public boolean hasPassed(int lineX) {
    athleteX = 50;

    if (distance > lineX + 16 - athleteX) {
      return true;
    }
    ++timeout;

    // Speed never decays below 1 here, so the athlete keeps moving until the next key.
    if (timeout >= 9 - speed) {
      if (speed > 1) {
        --speed;
      }
      timeout = 0;
    }
    return false;
  }

  /**
   * Same rule as handleSpinKey. Both must stay in step with drawButtons.
   */
  public void handleRunKey(int action) {
    if (action != 0 && action != 2 && action != 3) {
      return;
    }

    switch (expectedKey) {
      case 0:
        if (action == 2) {
          SoundPlayer.play(8 + speed);
          ++speed;
        } else {
          SoundPlayer.play(14);

          speed = 1;
        }
        break;
      case 1:
        if (action == 0) {
          SoundPlayer.play(8 + speed);
          ++speed;
        } else {
          SoundPlayer.play(14);

          speed = 1;
        }
        break;
      case 2:
        if (action == 3) {
          SoundPlayer.play(8 + speed);
          ++speed;
        } else {
          SoundPlayer.play(14);

          speed = 1;
        }
        break;
    }

    if (speed > 5) {
      speed = 5;
    }

    int previous = expectedKey;
    while (previous == expectedKey) {
      expectedKey = nextRandom() % 3;
    }

    timeout = 0;
  }

  /**
   * Same line test as hasPassed. With endEvent set it reports the crossing at once. Otherwise
   * speed drops one per frame past the line and true comes when it reaches 0.
   */
  public boolean advanceAthlete(int lineX, boolean endEvent) {
    athleteX = 50;
    if (distance > lineX + 16 - athleteX) {
      if (endEvent) {
        return true;
      }
      --speed;
      if (speed < 1) {
        speed = 0;
        return true;
      }
      return false;
    }
    ++timeout;
    // The decay is suspended while the athlete is airborne over a hurdle (state 3).
    if (state != 3 && timeout >= 9 - speed) {
      if (speed > 1) {
        --speed;
      }
      timeout = 0;
    }
    return false;
  }

  /**
   * Knocks down a hurdle the athlete reaches on the ground: speed falls to 1 with a sound and a
   * vibration. A hurdle counts once, and a jump in progress passes it.
   */
  public void checkHurdles() {
    int position = distance + athleteX;

    for (int hurdle = 0; hurdle < 10; ++hurdle) {
      // Within 3 pixels of the hurdle: hurdle 0 at 206 is hit while distance + 50 is 203 to 209,
      // so distance 153 to 159. The method returns after the first hurdle in range, hit or not.
      if (Math.abs(hurdlePositions[hurdle] - position) < 4) {
        if (hurdleHit[hurdle] == 0 && state != 3) {
          hurdleHit[hurdle] = 1;
          speed = 1;

          SoundPlayer.play(2);
          vibrate(60);
        }
        return;
      }
    }
  }

  public void updateAnimation() {
    switch (eventIndex) {
      case 1:
      case 3:
      case 0:
        if (state == 1) {
          // Speed 5 adds 8 eighths, one frame per tick; speed 1 adds 4, one frame every second
          // tick.
          subFrame += 3 + speed;
          if (subFrame >= 8) {
            subFrame -= 8;
            ++animFrame;
            if (animFrame > 11) {
              animFrame = 0;
            }
          }
        }
        break;
      case 2:
        if (state == 1) {
          subFrame += 3 + speed;
          if (subFrame >= 8) {
            subFrame -= 8;
            ++animFrame;
            if (animFrame > 11) {
              animFrame = 0;
            }
          }
          // The javelin marker bobs with the run cycle: x offsets 0, -1 … -6, then -5 … -1; y
          // offsets 0 … +6, then back to +1.
          markerX = athleteX + 25 + (animFrame <= 6 ? -animFrame :
              animFrame - 12) - (crouchSprite.width >> 1);
          markerY = athleteY - 38 + (animFrame <= 6 ? animFrame :
              12 - animFrame);
        }
        if (state == 2) {
          animFrame = 0;
        }
        break;
      case 4:
        switch (state) {
          case 0:
            stepCounter = 0;
            break;
          default:
            ++stepCounter;
            // Spin frames advance once stepCounter exceeds 3 - speed: every third tick at speed 1,
            // every second at speed 2, and every tick from speed 3 up.
            if (stepCounter > 3 - speed) {
              stepCounter = 0;
              ++animFrame;
              if (animFrame > 6) {
                animFrame = 0;
              }
            }
            break;
        }
        break;
    }
  }

  /**
   * action 0 starts the event chosen on the event-select screen, 1 follows a finished attempt and
   * 2 follows the event results screen.
   */
  public void handleMenu(int action) {
    switch (action) {
      case 0:
        switch (menuIndex) {
          case 5:
            setScreen(0, 3);
            menuIndex = 0;
            break;
          default:
            startEvent(menuIndex);
            break;
        }
        break;
      case 1:
        switch (menuMode) {
          case 0:
            menuIndex = 0;
            setScreen(1000, 3);
            break;
          case 1:
          case 2:
            // Keeps the larger of this attempt and the best kept so far; a zero result is never
            // kept.
            if (results[eventIndex][playerIndex] > 0 &&
                pendingResults[eventIndex][playerIndex] < results
                    [eventIndex][playerIndex]) {
              pendingResults[eventIndex][playerIndex] = results
                  [eventIndex][playerIndex];
            }
            // Every player makes one attempt, then the try number advances. Events 0 and 3 end
            // after a single pass; the others after the third try.
            if (playerIndex < playerCount - 1) {
              ++playerIndex;
              startEvent(eventIndex);
            } else {
              if (eventIndex == 0 || eventIndex == 3 ||
                  ++attemptNumber >= 3) {
                // The kept result goes back into results for ranking, the hall of fame and the
                // results screen. Slots past playerCount get their pending 0, so no result of an
                // earlier competition is ranked.
                for (int player = 0; player < 8; ++player) {
                  results[eventIndex][player] = pendingResults
                      [eventIndex][player];
                }
                for (int player = 0; player < 8; ++player) {
                  pendingResults[eventIndex][player] = 0;
                }
                sortRankings();
                // Award 3, 2 and 1 points to the top places; tied players share the same points
                for (int i = 0, j = 3; i < playerCount && j > 0; ) {
                  // Example with results 10, 10, 8. The first call gives both 10s 3 points and
                  // returns 2, a tie, so j drops by two to 1 and the 8 gets 1 point. With three
                  // tied at the top all three get 3 and the loop stops.
                  int next = addPoints(i, j);
                  if (next == ++i) {
                    --j;
                  } else if (j != 3 && j != 2) {
                    --j;
                    i = next;
                  } else {
                    if (next - i >= 2) {
                      break;
                    }
                    j -= 2;
                    i = next;
                  }
                }

                // Ranking and points use results for this competition; sortScores then merges them
                // into the hall of fame.
                sortScores(eventIndex);

                scrollY = 0;
                scrolling = false;
                delay = 15;
                setScreen(1003, 3);
                attemptNumber = 0;
                // The tournament saves from updateState on the results screen instead; single
                // events save here at once.
                if (menuMode != 2) {
                  saving = false;
                  saveScores();
                }
                menuIndex = 0;
              } else {
                playerIndex = 0;
                startEvent(eventIndex);
              }
            }
            break;
        }
        break;
      case 2:
        switch (menuMode) {
          case 2:
            ++eventIndex;
            if (eventIndex > 4) {
              eventIndex = 0;
              // Bubble sort over all 8 entries, highest points first, with playerOrder moved in
              // step so names follow their totals.
              for (int pass = 0; pass < 8; ++pass) {
                for (int i = 0; i < 7; ++i) {
                  if (pointTotals[i] < pointTotals[i + 1]) {
                    int bestPoints = pointTotals[i + 1];
                    pointTotals[i + 1] = pointTotals[i];
                    pointTotals[i] = bestPoints;
                    int bestPlayer = playerOrder[i + 1];
                    playerOrder[i + 1] = playerOrder[i];
                    playerOrder[i] = bestPlayer;
                  }
                }
              }
              scrollY = 0;
              scrolling = false;
              delay = 15;
              setScreen(5002, 20);
            } else {
              playerIndex = 0;
              startEvent(eventIndex);
            }
            break;
          case 1:
            setScreen(1001, 3);
            break;
        }
        break;
    }
  }

  /**
   * Adds value to the player at startIndex and to every following player tied with that player's
   * result. It returns the index of the first untied player, or playerCount. Swallowed exceptions
   * just skip that player.
   */
  private int addPoints(int startIndex, int value) {
    try {
      pointTotals[rankOrder[eventIndex][startIndex]] += value;
    } catch (Exception ex) {
    }
    int i = startIndex + 1;
    while (i < playerCount) {
      try {
        if (results[eventIndex][rankOrder[eventIndex][startIndex]] ==
            results[eventIndex][rankOrder[eventIndex][i]]) {
          pointTotals[rankOrder[eventIndex][i]] += value;
        } else {
          return i;
        }
      } catch (Exception ex) {
      }
      ++i;
    }
    return i;
  }

  /**
   * Fills rankOrder[eventIndex] with player indices and bubble-sorts all eight slots over eight
   * passes: ascending for events 0 and 3, descending otherwise. A result of 0 never moves ahead of
   * a neighbour. Slots at or past playerCount hold 0, so they start at the tail and stay there.
   */
  public void sortRankings() {
    for (int player = 0; player < 8; ++player) {
      rankOrder[eventIndex][player] = player;
    }
    switch (eventIndex) {
      case 0:
      case 3:
        for (int pass = 0; pass < 8; ++pass) {
          for (int i = 0; i < 7; ++i) {
            // Swap only when the later result is non-zero, so players without a result never move
            // ahead.
            if (results[eventIndex][rankOrder[eventIndex][i]] >
                results[eventIndex][rankOrder[eventIndex][i + 1]] &&
                results[eventIndex][rankOrder[eventIndex][i + 1]] > 0) {
              int temp = rankOrder[eventIndex][i + 1];
              rankOrder[eventIndex][i + 1] = rankOrder[eventIndex][i];
              rankOrder[eventIndex][i] = temp;
            }
          }
        }
        break;
      default:
        for (int pass = 0; pass < 8; ++pass) {
          for (int i = 0; i < 7; ++i) {
            if (results[eventIndex][rankOrder[eventIndex][i]] <
                results[eventIndex][rankOrder[eventIndex][i + 1]] &&
                results[eventIndex][rankOrder[eventIndex][i + 1]] > 0) {
              int temp = rankOrder[eventIndex][i + 1];

              rankOrder[eventIndex][i + 1] = rankOrder[eventIndex][i];
              rankOrder[eventIndex][i] = temp;
            }
          }
        }
        break;
    }
  }

  /**
   * Drives the prompt blink; only screens that show a blinking prompt call it.
   */
  public void tickCounter() {
    --blinkTimer;

    if (blinkTimer < 0) {
      blinkTimer = 10;
    }
  }

  /**
   * Prepares one attempt by the current player: it swaps in the event's sprites, opens the event
   * intro screen (100 to 500), resets the pose and the camera, and clears only this player's
   * current result.
   */
  public void startEvent(int eventIndex) {
    releaseSprites();
    loadStageSprites(eventIndex);
    setScreen((eventIndex + 1) * 100, 5);
    if (attemptNumber < 0 && attemptNumber > 2) {
      attemptNumber = 0;
    }
    foulFlag = false;
    jumping = false;
    animFrame = 0;
    state = 0;
    athleteX = 50;
    // Feet 22 pixels above the bottom edge; drawAthlete anchors the sprite's bottom here.
    athleteY = screenHeight - 22;
    this.eventIndex = eventIndex;
    results[eventIndex][playerIndex] = 0;
    distance = 0;
    // Event 0 uses layout 1 and so on, matching the cases in drawScene.
    phase = 1 + eventIndex;

    // crouchSprite exists only while the javelin sprites are loaded, so other events skip the
    // marker.
    if (crouchSprite != null) {
      markerX = athleteX + 25 + (animFrame <= 6 ? -animFrame : animFrame - 12) - (crouchSprite.width >> 1);
      markerY = athleteY - 38 + (animFrame <= 6 ? animFrame : 12 - animFrame);
    }

    for (int hurdle = 0; hurdle < 10; ++hurdle) {
      hurdleHit[hurdle] = 0;
    }
  }

  /**
   * Per-frame logic for the current screen, followed by one step of the shared timer countdown.
   */
  public void updateState() {
    switch (screen) {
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
        tickCounter();
        break;
      // Countdown: 101, 102 and 103 each last 10 frames with a sound, then the run starts at speed
      // 1 on screen 104.
      case 101:
        if (timer < 1) {
          setScreen(102, 10);
          SoundPlayer.play(15);
        }
        break;
      case 102:
        if (timer < 1) {
          setScreen(103, 10);
          SoundPlayer.play(15);
        }
        break;
      case 103:
        if (timer < 1) {
          state = 1;
          speed = 1;
          setScreen(104, 10);

          SoundPlayer.play(7);
        }
        break;
      case 104:
        updateAnimation();
        // The raw time is 2 per frame. At a steady speed 5 (7 pixels a frame), crossing 1484 takes
        // 213 frames, giving 426, which formatResult shows as "10:53".
        results[eventIndex][playerIndex] += 2;
        distance += speed + (speed >> 1);
        if (advanceAthlete(dashLength, true)) {
          SoundPlayer.play(19);

          setScreen(105, 10);
        }
        break;
      case 401:
        if (timer < 1) {
          setScreen(402, 10);
          SoundPlayer.play(15);
        }
        break;
      case 402:
        if (timer < 1) {
          setScreen(403, 10);
          SoundPlayer.play(15);
        }
        break;
      case 403:
        if (timer < 1) {
          state = 1;
          speed = 1;
          setScreen(404, 10);

          SoundPlayer.play(7);
        }
        break;
      case 404:
        updateAnimation();
        results[eventIndex][playerIndex] += 2;
        // Hurdles are tested before distance moves, so the hit test uses last frame's position.
        checkHurdles();
        distance += speed + (speed >> 1);
        // A jump lasts from timer 29 until the frame that sees timer 22, so 8 frames are immune to
        // hurdles; at speed 5 that covers 56 pixels. Zeroing timer afterwards stops the countdown
        // from showing "GO!" again.
        if (state > 2) {
          if (timer < 27 && animFrame == 0) {
            animFrame = 1;
          }
          if (timer < 23) {
            state = 1;
            timer = 0;
          }
        }
        if (advanceAthlete(hurdlesLength, true)) {
          setScreen(405, 10);

          SoundPlayer.play(19);
        }
        break;
      case 201:
        updateAnimation();
        distance += speed + (speed >> 1);
        // Crossing the plank before jumping is a foul: speed 0 and screen 202.
        if (advanceAthlete(jumpLimit, true)) {
          speed = 0;
          setScreen(202, 10);
          SoundPlayer.play(6);
        }
        break;
      case 203:
        switch (animFrame) {
          // Rising stage: the athlete rises one pixel per frame for angle frames (the take-off
          // speed, 1 to 5), then the hold stage starts with timer at angle + 10.
          case 0:
            if (timer > 0) {
              --athleteY;
            } else if (timer < 1) {
              animFrame = 1;
              timer = angle + 10;
            }
            break;
          case 1:
            // The end-of-frame countdown leaves angle + 9. The athlete holds while timer is above
            // angle + 3, 6 frames, then descends one pixel per frame until timer reaches 0.
            if (timer > angle + 3) {
              break;
            }
            if (timer > 0) {
              ++athleteY;
            } else {
              animFrame = 2;
              timer = 0;
            }
            break;
          case 2:
            if (timer < 1) {
              setScreen(204, 10);
              SoundPlayer.play(5);
              vibrate(50);

              speed = 0;
            }
            break;
        }
        // Flight moves the camera (speed + 5) * 3 / 4 per frame: 7 at speed 5, 4 at speed 1.
        distance += (speed + 5) * 3 / 4;
        // Only frames with the athlete past the plank's end (world x 330) score, each adding 5 *
        // (speed + 5) plus 0 to 7 at random: 50 to 57 at speed 5.
        if (distance + athleteX >= jumpLimit + trackSprite.width) {
          results[eventIndex][playerIndex] += 5 * (speed + 5) + (nextRandom() & 7);
        }
        break;
      case 301:
        updateAnimation();
        distance += speed + (speed >> 1);
        if (advanceAthlete(throwLimit, true)) {
          setScreen(302, 10);
          SoundPlayer.play(6);
          speed = 0;
        }
        break;
      case 303:
        updateAnimation();
        distance += speed + (speed >> 1);
        // Aiming carries on running; reaching distance 362 before throwing is a foul.
        if (distance > 412 - athleteX) {
          setScreen(302, 10);
          SoundPlayer.play(6);
          speed = 0;
        }
        // The aim angle sweeps up and down between 35 and 55, one step per frame, with stepCounter
        // as the direction.
        if (stepCounter > 0) {
          ++angle;
          if (angle >= 55) {
            angle = 55;
            stepCounter = 0;
          }
        } else {
          --angle;
          if (angle <= 35) {
            angle = 35;
            stepCounter = 1;
          }
        }
        break;
      case 304:
        // Gravity: the javelin moves by half its vertical speed, which grows by one per frame up
        // to 12.
        markerY += verticalSpeed >> 1;
        if (verticalSpeed < 12) {
          ++verticalSpeed;
        }
        // Landing clamps the javelin to the ground line and ends the flight with speed 0.
        if (markerY + verticalSpeed > screenHeight - 25 - 1) {
          markerY = screenHeight - 25 - 1 - verticalSpeed;
          distance += speed * 2;
          setScreen(305, 10);

          SoundPlayer.play(5);
          vibrate(50);

          speed = 0;
        }
        // After release the marker moves right by bonus per frame until x passes 40. Then the
        // saved run speed takes over and the camera scrolls instead, so the marker stays put on
        // screen.
        if (speed == 0) {
          if (markerX > 40) {
            speed = bonus;
            bonus = 0;
          } else {
            markerX += bonus;
          }
          if (distance + markerX > throwLimit) {
            results[eventIndex][playerIndex] += speed + (nextRandom() & 3);
          }
        } else if (distance + markerX > throwLimit) {
          results[eventIndex][playerIndex] += speed + (nextRandom() & 3) - 1;
        }
        distance += speed * 2;
        athleteX -= speed * 2;
        updateAnimation();
        break;
      case 501:
        updateAnimation();
        // The spin inches the athlete one pixel only on frames where the spin animation just
        // stepped.
        if (stepCounter == 0) {
          ++distance;
        }
        // discusLimit 88 gives the test distance > 54. Crossing it before releasing leads to screen
        // 502.
        if (hasPassed(discusLimit)) {
          setScreen(502, 10);
          SoundPlayer.play(6);
          speed = 0;
        }
        break;
      case 503:
        // The discus starts at -80 and gains 5 per frame, moving by a 1/8 share: 10 pixels up on
        // the first frames, slowing, then falling faster until it reaches the ground line.
        markerY += verticalSpeed >> 3;
        verticalSpeed += 5;
        // On the landing frame speed is already 0 when the scoring below runs, so that frame adds
        // nothing.
        if (markerY >= screenHeight - 23) {
          markerY = screenHeight - 23;
          setScreen(504, 10);

          SoundPlayer.play(7);
          vibrate(50);

          speed = 0;
        }
        if (distance + markerX > discusLimit) {
          // Per frame past discusLimit this adds 2 * speed plus 0 to speed at random. speed + 1 is
          // at least 1, so the modulo is never by zero.
          results[eventIndex][playerIndex] += speed + speed + nextRandom() % (speed + 1);
        }
        distance += speed * 2;
        athleteX -= speed * 2;
        break;
      case 1002:
        playerIndex = 0;
        while (playerIndex < playerCount) {
          // promptText blocks per player and takes the display away; exitRequested keeps
          // hideNotify from opening the game menu meanwhile.
          exitRequested = true;
          playerNames[playerIndex] = gameScreen.promptText(
              optionLabels[4] + ": " + (playerIndex + 1),
              playerNames[playerIndex]);
          ++playerIndex;
        }
        // Makes this canvas current again, then returns to the setup menu of the current mode.
        Start.display.setCurrent(this);
        if (menuMode == 1) {
          setScreen(1001, 3);
        } else {
          setScreen(1004, 3);
        }
        break;
      case 1003:
      case 5001:
        if (delay < 1) {
          if (!scrolling) {
            // Scrolls up one pixel per frame until the last row fits above the footer. With 8
            // players and a 128-pixel screen, 15 * 9 = 135 against 108 stops at scrollY -27; then
            // it pauses 5 frames and scrolls back to 0.
            if ((1 + lineHeight()) * (1 + playerCount) + scrollY > screenHeight -
                lineHeight() - 6) {
              --scrollY;
            } else {
              delay = 5;
              scrolling = true;
            }
          } else if (scrollY < 0) {
            ++scrollY;
          } else {
            delay = 5;
            scrolling = false;
          }
        } else {
          --delay;
        }
        tickCounter();
        // In a tournament the save runs once the 3-frame timer runs out; setting the timer to
        // 10000 keeps it from running again on the frames after.
        if (timer < 1 && menuMode == 2) {
          finalRound = false;
          saving = false;
          saveScores();
          timer = 10000;
        }
        break;
      case 5000:
        if (delay < 1) {
          if (!scrolling) {
            // Same scroll as the results list, but for a fixed 9 rows plus 6 and a taller footer:
            // on a 128-pixel screen it scrolls to -49.
            if ((1 + lineHeight()) * 9 + 6 + scrollY > screenHeight -
                lineHeight() - 6 - 16) {
              --scrollY;
            } else {
              delay = 5;
              scrolling = true;
            }
          } else if (scrollY < 0) {
            ++scrollY;
          } else {
            delay = 5;
            scrolling = false;
          }
        } else {
          --delay;
        }
        break;
      case 5002:
        if (delay < 1) {
          if (!scrolling) {
            // A fixed 161-pixel block against the space between header and footer, with 15-frame
            // pauses; on a 128-pixel screen it scrolls to -77.
            if (161 + scrollY > screenHeight - 28 - 16) {
              --scrollY;
            } else {
              delay = 15;
              scrolling = true;
            }
          } else if (scrollY < 0) {
            ++scrollY;
          } else {
            delay = 15;
            scrolling = false;
          }
        } else {
          --delay;
        }
        tickCounter();
        break;
    }
    if (timer > 0) {
      --timer;
    }
  }

  /**
   * Main game loop. It shows the game menu, resets to the main menu, then turns each key into an
   * internal code for handleKey until stopped. It returns -1 when stopped and 0 if an exception
   * ended the loop.
   */
  public int runGame() {
    try {
      gameScreen.showGameMenu();
      resetRound();
      while (!stopped) {
        runLoop();
        int key;
        // Internal keys are 0 up, 1 down, 2 left, 3 right and 4 select. Canvas game actions are
        // tried first, then the raw key code.
        switch (gameAction) {
          case UP:
            key = 0;
            break;
          case LEFT:
            key = 2;
            break;
          case RIGHT:
            key = 3;
            break;
          case DOWN:
            key = 1;
            break;
          case FIRE:
            key = 4;
            break;
          default:

            // Unmapped keys restart the loop without calling handleKey.
            switch (pendingKey) {
              case KEY_NUM1:
                key = 2;
                break;
              case KEY_NUM2:
                key = 0;
                break;
              case KEY_NUM3:
                key = 3;
                break;
              case KEY_NUM4:
                key = 2;
                break;
              case -6:
              case KEY_NUM5:
                key = 4;
                break;
              case KEY_NUM6:
                key = 3;
                break;
              case KEY_NUM7:
                key = 2;
                break;
              case KEY_NUM8:
                key = 1;
                break;
              case KEY_NUM9:
                key = 3;
                break;
              case KEY_POUND:
              case KEY_STAR:
              case -11:
                key = 4;
                break;
              default:
                continue;
            }
        }
        // Only mapped keys reach here: number pad 1, 4, 7 are left, 3, 6, 9 right, 2 up, 8 down,
        // and 5, star, pound and codes -6 and -11 select.
        handleKey(key);
      }
    } catch (Exception ex) {
      System.out.println("*****\n");
      ex.printStackTrace();
    }
    // Marks the exit as deliberate so the hide that follows does not reopen the game menu.
    exitRequested = true;

    return stopped ? -1 : 0;
  }

  /**
   * Draws the athlete sprite for the current event and state, bottom-centred on athleteX +
   * scrollOffset and athleteY. States an event does not use draw nothing.
   */
  public void drawAthlete() {
    switch (eventIndex) {
      case 0:
      case 3:
        switch (state) {
          case 0:
          case 2:
            readySprite.drawFrame(graphics, 0, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
          case 1:
            stanceSprite.drawFrame(graphics, animFrame, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
          case 3:
            // The hurdle-jump sprite is drawn 12 pixels higher to show the athlete in the air.
            airSprite.drawFrame(graphics, animFrame, athleteX + scrollOffset, athleteY - 12, textAnchorBottom);
            break;
        }
        break;
      case 1:
        switch (state) {
          case 0:
            standSprite.drawFrame(graphics, 0, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
          case 1:
            stanceSprite.drawFrame(graphics, animFrame, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
          case 2:
            jumpSprite.drawFrame(graphics, animFrame, athleteX + scrollOffset, athleteY - 5, textAnchorBottom);
            break;
        }
        break;
      case 2:
        switch (state) {
          case 0:
          case 1:
            crouchSprite.drawFrame(graphics, animFrame, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
          case 2:
            throwSprite.drawFrame(graphics, 0, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
        }
        break;
      case 4:
        switch (state) {
          case 0:
          case 1:
            athleteSprite.drawFrame(graphics, animFrame, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
          case 2:
            // Frame 7 is the release pose, one past the 0 to 6 spin frames.
            athleteSprite.drawFrame(graphics, 7, athleteX + scrollOffset, athleteY, textAnchorBottom);
            break;
        }
        break;
    }
  }

  public void drawPromptBlink() {
    if (blinkTimer < 5) {
      drawText(pressKeyText, 0xffffff, 0, centerX, bottomY);
    }
  }

  public void drawHurdleMarkers() {
    // Hurdles are skipped until the first one is within a screen width, at distance 206 -
    // screenWidth.
    if (distance < hurdlePositions[0] - screenWidth) {
      return;
    }

    for (int hurdle = 0; hurdle < 10; ++hurdle) {
      if (hurdleHit[hurdle] == 0) {
        // Frame 0 is a standing hurdle, frame 1 a knocked-down one, both 17 pixels above the
        // bottom edge.
        hurdleSprite.drawFrame(graphics, 0, hurdlePositions[hurdle] -
            distance + scrollOffset, screenHeight - 17, lowerAnchor);
      } else {
        hurdleSprite.drawFrame(graphics, 1, hurdlePositions[hurdle] -
            distance + scrollOffset, screenHeight - 17, lowerAnchor);
      }
    }
  }

  /**
   * Lights the button expectedKey asks for: 0 left, 1 centre, 2 right. This must match handleSpinKey
   * and handleRunKey.
   */
  public void drawButtons() {
    // Buttons sit just below the score board; frame 1 is the lit state.
    int y = scoreBoardSprite.height + 1;
    switch (expectedKey) {
      case 0:
        buttonSprites[0].drawFrame(graphics, 1, 5, y, textAnchorLeft);
        buttonSprites[1].drawFrame(graphics, 0, centerX, y, textAnchorCenter);
        buttonSprites[2].drawFrame(graphics, 0, screenWidth - 5, y, textAnchorRight);
        break;
      case 1:
        buttonSprites[0].drawFrame(graphics, 0, 5, y, textAnchorLeft);
        buttonSprites[1].drawFrame(graphics, 1, centerX, y, textAnchorCenter);
        buttonSprites[2].drawFrame(graphics, 0, screenWidth - 5, y, textAnchorRight);
        break;
      case 2:
        buttonSprites[0].drawFrame(graphics, 0, 5, y, textAnchorLeft);
        buttonSprites[1].drawFrame(graphics, 0, centerX, y, textAnchorCenter);
        buttonSprites[2].drawFrame(graphics, 1, screenWidth - 5, y, textAnchorRight);
        break;
      default:
        buttonSprites[0].drawFrame(graphics, 0, 5, y, textAnchorLeft);
        buttonSprites[1].drawFrame(graphics, 0, centerX, y, textAnchorCenter);
        buttonSprites[2].drawFrame(graphics, 0, screenWidth - 5, y, textAnchorRight);
        break;
    }
  }

  public void drawAimLine(Graphics gfx, int x, int groundY, int angle, boolean foul) {
    // Subtraction binds tighter than the shift, so angle -7 gives a half-width of (50 - 7) >> 1 =
    // 21.
    int leftX = x - (50 - Math.abs(angle) >> 1) + scrollOffset;
    int rightX = x + (50 - Math.abs(angle) >> 1) + scrollOffset;
    // A negative angle raises the right end: -7 rises 14 pixels from left to right, and the -20
    // launch speed makes it steeper.
    int topY = groundY - angle;
    int bottomY = groundY + angle;

    gfx.setColor(0xFFFF00);
    gfx.drawLine(leftX, topY, rightX, bottomY);
    gfx.setColor(0);
    gfx.drawLine(leftX, topY + 1, rightX, bottomY + 1);
    gfx.drawLine(leftX, topY - 1, rightX, bottomY - 1);

    if (foul) {
      gfx.setColor(0x6F00);
      gfx.drawLine(leftX, screenHeight - 25, rightX, screenHeight - 25);
    }
  }

  public void paint(Graphics gfx) {
    render(gfx);
  }

  /**
   * Every screen starts from a full-screen clip, then draws either the scene or a flat fill, then
   * its own overlays.
   */
  public void render(Graphics gfx) {
    this.graphics = gfx;
    setClipRect(gfx, 0, 0, screenWidth, screenHeight);

    // Screen 20 and every event screen (51 to 999) draw the scrolling scene; menus and lists use
    // the flat fill.
    if (screen == 20 || (screen > 50 && screen < 1000)) {
      drawScene(gfx);
    } else {
      gfx.setColor(bgColor);
      gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Menu rows are one text line plus 1 pixel, 15 in all.
    int rowHeight = lineHeight() + 1;

    switch (screen) {
      case 0:
        // Centres the 5 rows, 75 pixels, and lifts them 5: on a 128-pixel screen the first row is
        // at 21.
        int y = (screenHeight - 5 * rowHeight >> 1) - 5;

        gfx.setColor(bgColor);
        for (int i = 0; i < 5; ++i) {
          if (menuIndex == i) {
            int w = textWidth(menuLabels[i]);
            // The highlight is a full-width band behind the selected label; its colour pulses with
            // each call.
            drawStripes(gfx, centerX - (w >> 1), y, w, 14);
          }
          drawString(gfx, menuLabels[i], centerX, y, textAnchorCenter);
          y += rowHeight;
        }
        footerSprite.draw(gfx, 0, screenHeight, lowerAnchor);
        break;
      case 1:
        gfx.setColor(bgColor);

        y = (screenHeight - 6 * rowHeight >> 1) - 5;
        for (int i = 0; i < 5; ++i) {
          if (menuIndex == i) {
            int w = textWidth(eventNames[i]);
            drawStripes(gfx, centerX - (w >> 1), y, w, 14);
          }
          drawString(gfx, eventNames[i], centerX, y, textAnchorCenter);
          y += rowHeight;
        }
        if (menuIndex == 5) {
          int w = textWidth(menuLabels[5]);
          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx, menuLabels[5], centerX, y, textAnchorCenter);
        footerSprite.draw(gfx, 0, screenHeight, lowerAnchor);
        break;
      // Hurdle screens draw the hurdles, then fall into the matching dash case to draw the athlete
      // and the text.
      case 400:
        drawHurdleMarkers();
        // falls through
      case 100:
        drawAthlete();
        drawPromptBlink();

        drawLines(new String[] { eventNames[eventIndex],
          playerNames[playerIndex] }, textY);
        break;
      case 401:
        drawHurdleMarkers();
        // falls through
      case 101:
        drawAthlete();
        break;
      case 402:
        drawHurdleMarkers();
        // falls through
      case 102:
        drawAthlete();

        drawText("Ready", 0xffffff, 0, screenWidth >> 1, textY);
        break;
      case 403:
        drawHurdleMarkers();
        // falls through
      case 103:
        drawAthlete();

        drawText("Get set", 0xffffff, 0, screenWidth >> 1, textY);
        break;
      case 104:
        drawAthlete();
        drawButtons();
        // "GO!" shows for the first frames of the run while the timer set by setScreen(104, 10)
        // counts down.
        if (timer > 1) {
          drawText("GO!", 0xffffff, 0, screenWidth >> 1, textY);
        }
        break;
      case 105:
      case 405:
        drawAthlete();
        drawPromptBlink();

        drawText("Finished", 0xffffff, 0, screenWidth >> 1, textY);
        break;
      case 200:
      case 500:
        drawAthlete();

        drawPromptBlink();

        // Only competitions with tries show the try label; practice shows the event and the
        // player.
        if (menuMode > 0) {
          drawLines(new String[] { eventNames[eventIndex],
            attemptLabels[attemptNumber],
            playerNames[playerIndex] }, textY);
        } else {
          drawLines(new String[] { eventNames[eventIndex],
            playerNames[playerIndex] }, textY);
        }
        break;
      case 201:
        drawAthlete();
        drawButtons();
        break;
      case 202:
        drawAthlete();

        drawText("Foul", 0xffffff, 0, screenWidth >> 1, textY);
        drawPromptBlink();
        break;
      case 203:
        drawAthlete();
        break;
      case 204:
        drawAthlete();
        drawPromptBlink();
        break;
      case 300:
        drawAimLine(gfx, markerX, markerY, -7, false);
        drawAthlete();

        drawPromptBlink();

        if (menuMode > 0) {
          drawLines(new String[] { eventNames[eventIndex],
            attemptLabels[attemptNumber],
            playerNames[playerIndex] }, textY);
        } else {
          drawLines(new String[] { eventNames[eventIndex],
            playerNames[playerIndex] }, textY);
        }
        break;
      case 301:
        drawAimLine(gfx, markerX, markerY, -7, false);
        drawAthlete();
        drawButtons();
        break;
      case 302:
        drawAimLine(gfx, markerX, markerY, -7, false);
        drawAthlete();

        drawText("Foul", 0xffffff, 0, screenWidth >> 1, textY);
        drawPromptBlink();
        break;
      case 303:
        drawAimLine(gfx, markerX, markerY, -7, false);
        drawAthlete();
        // The pointer is drawn from its lower-left corner, which sits centred over the athlete's
        // head.
        int x = athleteX - (javelinSprite.width >> 1) + scrollOffset;
        y = athleteY - crouchSprite.height - 1 -
            javelinSprite.height;

        javelinSprite.drawFrame(gfx, 0, x, y, textAnchorLeft);
        gfx.setColor(0xffffff);
        // The pointer runs from the javelin image's lower-left to jumpCurve and jumpHeights at
        // angle - 35. At 35 it is 38 right and flat, at 45 it is 27 right and 27 up, at 55 it
        // points straight up.
        gfx.drawLine(x + 3, y + 42, x + 3 + jumpCurve[angle - 35],
            y + 42 - jumpHeights[angle - 35]);
        gfx.drawLine(x + 3, y + 41, x + 3 + jumpCurve[angle - 35],
            y + 41 - jumpHeights[angle - 35]);
        gfx.drawLine(x + 4, y + 42, x + 4 + jumpCurve[angle - 35],
            y + 42 - jumpHeights[angle - 35]);
        break;
      case 304:
        drawAimLine(gfx, markerX, markerY, verticalSpeed, true);
        drawAthlete();
        break;
      case 305:
        drawAimLine(gfx, markerX, markerY, verticalSpeed, true);
        drawAthlete();

        drawPromptBlink();
        break;
      case 404:
        drawHurdleMarkers();
        drawAthlete();
        drawButtons();
        // Limits "GO!" to the start countdown, so timer values from a hurdle jump do not show it.
        if (timer > 1 && timer < 10) {
          drawText("GO!", 0xffffff, 0, screenWidth >> 1, textY);
        }
        break;
      case 501:
        drawButtons();
        drawAthlete();
        break;
      case 502:
        drawAthlete();

        drawText("Foul", 0xffffff, 0, screenWidth >> 1, textY);

        drawPromptBlink();
        break;
      case 503:
        // The discus is drawn at its height, and its shadow stays on the ground line below it.
        discusSprite.drawFrame(gfx, 0, markerX + scrollOffset, markerY,
            lowerRightAnchor);
        discusShadowSprite.drawFrame(gfx, 0, markerX - 1 + scrollOffset,
            screenHeight - 24, lowerRightAnchor);
        drawAthlete();
        break;
      case 504:
        discusSprite.drawFrame(gfx, 0, markerX + scrollOffset, markerY, lowerRightAnchor);
        drawAthlete();
        drawPromptBlink();
        break;
      case 1000:
        gfx.setColor(bgColor);
        gfx.fillRect(0, 0, screenWidth, screenHeight);

        y = (screenHeight - 3 * rowHeight >> 1) - 5;
        for (int i = 0; i < 3; ++i) {
          if (menuIndex == i) {
            int w = textWidth(optionLabels[i]);
            drawStripes(gfx, centerX - (w >> 1), y, w, 14);
          }
          drawString(gfx, optionLabels[i], centerX, y, textAnchorCenter);
          y += rowHeight;
        }

        footerSprite.draw(gfx, 0, screenHeight, lowerAnchor);
        break;
      case 1001:
        gfx.setColor(bgColor);

        y = (screenHeight - 4 * rowHeight >> 1) - 5;

        if (menuIndex == 0) {
          int w = textWidth(optionLabels[1]);
          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx, optionLabels[1], centerX, y, textAnchorCenter);
        y += rowHeight;
        if (menuIndex == 1) {
          int w = textWidth("< " + optionLabels[3] + ": " + playerCount + " >");

          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx,
            "< " + optionLabels[3] + ": " + playerCount + " >",
            centerX, y, textAnchorCenter);

        y += rowHeight;
        if (menuIndex == 2) {
          int w = textWidth(optionLabels[4]);
          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx, optionLabels[4], centerX, y, textAnchorCenter);

        y += rowHeight;
        if (menuIndex == 3) {
          int w = textWidth(optionLabels[2]);
          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx, optionLabels[2], centerX, y, textAnchorCenter);
        footerSprite.draw(gfx, 0, screenHeight, lowerAnchor);
        break;
      case 1003:
        // Result rows use bare 14-pixel text lines and step by 15.
        rowHeight = lineHeight();
        y = rowHeight + 6;
        gfx.setColor(bgColor);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < playerCount; ++i) {
          String playerName = playerNames[rankOrder[eventIndex][i]];
          String resultText = formatResult(eventIndex,
              results[eventIndex][rankOrder[eventIndex][i]]);
          drawString(gfx,
              (i + 1) + ". " + playerName, 0, y +
              scrollY, textAnchorLeft);
          drawString(gfx, resultText, screenWidth, y + scrollY, textAnchorRight);
          y += 15;
        }
        // The header and footer bands are painted over the rows, so scrolled rows are hidden
        // behind them.
        gfx.fillRect(0, 0, screenWidth, 20);
        gfx.fillRect(0, screenHeight - 14 - 1, screenWidth, 15);
        drawString(gfx, eventNames[eventIndex], centerX, 0, textAnchorCenter);
        if (saving) {
          if (blinkTimer < 5) {
            drawString(gfx, pressKeyText, centerX, screenHeight - 14,
                textAnchorCenter);
          }
        } else {
          drawString(gfx, resultLabels[2], centerX, screenHeight - 14,
              textAnchorCenter);
        }
        break;
      case 1004:

        gfx.setColor(bgColor);
        y = (screenHeight - 4 * rowHeight >> 1) - 5;
        if (menuIndex == 0) {
          int w = textWidth(optionLabels[5]);
          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }
        drawString(gfx, optionLabels[5], centerX, y, textAnchorCenter);
        y += rowHeight;

        if (menuIndex == 1) {
          int w = textWidth("< " + optionLabels[3] + ": " + playerCount + " >");

          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx,
            "< " + optionLabels[3] + ": " + playerCount + " >",
            centerX, y, textAnchorCenter);
        y += rowHeight;

        if (menuIndex == 2) {
          int w = textWidth(optionLabels[4]);
          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }
        drawString(gfx, optionLabels[4], centerX, y, textAnchorCenter);
        y += rowHeight;
        if (menuIndex == 3) {
          int w = textWidth(optionLabels[2]);

          drawStripes(gfx, centerX - (w >> 1), y, w, 14);
        }

        drawString(gfx, optionLabels[2], centerX, y, textAnchorCenter);
        footerSprite.draw(gfx, 0, screenHeight, lowerAnchor);
        break;
      case 5000:
        rowHeight = lineHeight();
        y = rowHeight + 6;
        gfx.setColor(bgColor);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        // Lists all 8 hall-of-fame slots; the top entry gets 6 extra pixels below it.
        for (int i = 0; i < 8; ++i) {
          if (i == 0) {
            drawString(gfx, resultLabels[0], centerX, y + scrollY, textAnchorCenter);
            y += 15;
          }
          String playerName = (i + 1) + "." + recordNames[eventIndex][i], resultText =
              formatResult(eventIndex, bestTimes[eventIndex][i]);
          int left = 0;
          drawString(gfx, playerName, left, y + scrollY, textAnchorLeft);
          drawString(gfx, resultText, screenWidth - left, y + scrollY, textAnchorRight);
          if (i == 0) {
            y += 6;
          }
          y += rowHeight + 1;
        }
        gfx.fillRect(0, 0, screenWidth, 20);
        int w = textWidth(eventNames[eventIndex]);
        // Arrows either side of the event name show that left and right switch events.
        drawString(gfx, "<", centerX - (w >> 1) - 3, 0, textAnchorRight);
        drawString(gfx, ">", centerX + (w >> 1) + 3, 0, textAnchorLeft);
        drawString(gfx, eventNames[eventIndex], centerX, 0, textAnchorCenter);
        footerSprite.draw(gfx, 0, screenHeight, lowerAnchor);
        break;
      case 5001:
        rowHeight = lineHeight();
        y = rowHeight + 6;
        gfx.setColor(bgColor);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < playerCount; ++i) {
          drawString(gfx,
              (i + 1) + ". " + playerNames[playerOrder[i]], 0,
              y + scrollY, textAnchorLeft);
          // pointTotals was sorted along with playerOrder, so the same index i pairs each name
          // with its total.
          drawString(gfx, Integer.toString(pointTotals[i]), screenWidth, y + scrollY, textAnchorRight);
          y += lineHeight() + 1;
        }
        gfx.fillRect(0, 0, screenWidth, 20);
        drawString(gfx, resultLabels[1], centerX, 0, textAnchorCenter);
        // The footer is hidden on the final standings reached from the tournament winners screen.
        if (!finalRound) {
          gfx.fillRect(0, screenHeight - 14 - 1, screenWidth, 15);
          if (saving) {
            if (blinkTimer < 5) {
              drawString(gfx, pressKeyText, centerX, screenHeight - 14,
                  textAnchorCenter);
            }
          } else {
            drawString(gfx, resultLabels[2], centerX, screenHeight - 14,
                textAnchorCenter);
          }
        }
        break;
      case 5002:
        rowHeight = lineHeight();

        gfx.setColor(bgColor);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        y = rowHeight + 8;

        // For each event, shows the first-placed player and their result as ranked in that event's
        // rankOrder row.
        for (int i = 0; i < 5; ++i) {
          int bestScore = results[i][rankOrder[i][0]];
          String resultText = formatResult(i, bestScore);
          drawString(gfx, eventNames[i], centerX, scrollY + y, textAnchorCenter);

          y += rowHeight + 1;
          drawString(gfx,
              playerNames[rankOrder[i][0]] + ": " + resultText,
              centerX, scrollY + y, textAnchorCenter);

          y += rowHeight + 4;
        }
        // Cover bands over the scrolled content: 22 pixels at the top, and 22 at the bottom
        // starting 22 pixels above the edge.
        gfx.fillRect(0, 0, screenWidth, 22);

        gfx.fillRect(0, screenHeight - 14 - 8, screenWidth, 22);
        drawString(gfx, resultLabels[3], centerX, rowHeight, textAnchorBottom);

        if (blinkTimer < 5) {
          drawString(gfx, pressKeyText, centerX, screenHeight - 14, textAnchorCenter);
        }
        break;
    }
  }

  /**
   * Applies an internal key (0 up, 1 down, 2 left, 3 right, 4 select) to the current screen.
   * Screens without a case ignore keys.
   */
  void handleKey(int key) {
    switch (screen) {
      case 0:
        switch (key) {
          case 0:
            --menuIndex;
            SoundPlayer.play(17);
            if (menuIndex < 0) {
              menuIndex = 4;
            }
            break;
          case 1:
            SoundPlayer.play(18);
            ++menuIndex;
            if (menuIndex > 4) {
              menuIndex = 0;
            }
            break;
          // Each main-menu choice sets menuMode (0 practice, 1 single event, 2 tournament) and
          // opens its first screen.
          case 4:
            SoundPlayer.play(16);
            switch (menuIndex) {
              case 0:
                setScreen(1, 3);
                menuMode = 0;
                mode = 0;
                break;
              case 1:
                setScreen(1001, 3);
                menuMode = 1;
                mode = 1;
                break;
              case 2:
                setScreen(1004, 3);
                menuMode = 2;
                mode = 1;
                break;
              case 3:
                eventIndex = 0;
                delay = 5;
                scrollY = 0;
                scrolling = false;
                setScreen(5000, 3);
                break;
              case 4:
                exitRequested = true;
                gameScreen.showInstructions(this);
                break;
            }
            // Every choice returns the cursor to the top row of the next menu.
            menuIndex = 0;
            break;
        }
        break;
      case 1:
        switch (key) {
          case 0:
            SoundPlayer.play(17);
            --menuIndex;
            if (menuIndex < 0) {
              menuIndex = 5;
            }
            break;
          case 1:
            SoundPlayer.play(18);
            ++menuIndex;
            if (menuIndex > 5) {
              menuIndex = 0;
            }
            break;
          case 4:
            SoundPlayer.play(16);
            handleMenu(0);
            break;
        }
        break;
      case 1000:
        switch (key) {
          case 0:
            SoundPlayer.play(17);
            --menuIndex;
            if (menuIndex < 0) {
              menuIndex = 2;
            }
            break;
          case 1:
            SoundPlayer.play(18);
            ++menuIndex;
            if (menuIndex > 2) {
              menuIndex = 0;
            }
            break;
          // Practice options: try the same event again, go back to event select with the idle
          // background, or return to the main menu.
          case 4:
            SoundPlayer.play(16);
            switch (menuIndex) {
              case 0:
                startEvent(eventIndex);
                break;
              case 1:
                setScreen(1, 3);
                phase = 0;
                distance = 0;
                break;
              default:
                resetRound();
                setScreen(0, 3);
                break;
            }
            menuIndex = 0;
            break;
        }
        break;
      case 1001:
        switch (key) {
          // Left and right change the player count only while that row is selected, wrapping 1 to
          // 8.
          case 2:
            if (menuIndex == 1) {
              SoundPlayer.play(16);

              --playerCount;
              if (playerCount < 1) {
                playerCount = 8;
              }
            }
            break;
          case 3:
            if (menuIndex == 1) {
              SoundPlayer.play(16);
              ++playerCount;
              if (playerCount > 8) {
                playerCount = 1;
              }
            }
            break;
          case 0:
            SoundPlayer.play(17);
            --menuIndex;
            if (menuIndex < 0) {
              menuIndex = 3;
            }
            break;
          case 1:
            SoundPlayer.play(18);
            ++menuIndex;
            if (menuIndex > 3) {
              menuIndex = 0;
            }
            break;
          case 4:
            playerIndex = 0;
            SoundPlayer.play(16);
            switch (menuIndex) {
              case 0:
                setScreen(1, 3);
                break;
              case 1:
                ++playerCount;
                if (playerCount > 8) {
                  playerCount = 1;
                }
                break;
              case 2:
                setScreen(1002, 3);
                break;
              case 3:
                menuIndex = 0;
                resetRound();
                setScreen(0, 3);
                break;
            }
            // Pressing select on the count row cycles the count and keeps the cursor there.
            if (menuIndex != 1) {
              menuIndex = 0;
            }
            break;
        }
        break;
      // Any key starts the start-line countdown.
      case 100:
        SoundPlayer.play(16);
        state = 2;
        setScreen(101, 3);
        break;
      case 500:
        SoundPlayer.play(7);
        bonus = 0;
        state = 1;
        speed = 1;
        setScreen(501, 3);
        break;
      case 202:
      case 204:
      case 302:
      case 305:
      case 405:
      case 502:
      case 504:
        // Keys are ignored until the 10-frame timer has run out, so a rhythm key that is still
        // being pressed does not skip the result.
        if (timer < 1) {
          handleMenu(1);
        }
        break;
      case 501:
        handleSpinKey(key);

        // handleSpinKey ignores select, so the release keeps the spin speed that scores the
        // flight.
        if (key == 4) {
          verticalSpeed = -80;
          markerX = athleteX + 13;
          markerY = athleteY - 30;
          state = 2;
          setScreen(503, 20);

          SoundPlayer.play(3);
        }
        break;
      case 1003:
        SoundPlayer.play(16);
        handleMenu(2);
        break;
      case 1004:
        switch (key) {
          case 2:
            if (menuIndex == 1) {
              SoundPlayer.play(16);
              --playerCount;
              if (playerCount < 1) {
                playerCount = 8;
              }
            }
            break;
          case 3:
            if (menuIndex == 1) {
              SoundPlayer.play(16);
              ++playerCount;
              if (playerCount > 8) {
                playerCount = 1;
              }
            }
            break;
          case 0:
            SoundPlayer.play(17);
            --menuIndex;
            if (menuIndex < 0) {
              menuIndex = 3;
            }
            break;
          case 1:
            SoundPlayer.play(18);
            ++menuIndex;
            if (menuIndex > 3) {
              menuIndex = 0;
            }
            break;
          case 4:
            playerIndex = 0;
            SoundPlayer.play(16);
            switch (menuIndex) {
              case 0:
                // A new tournament clears everyone's points and the standings order, then starts
                // the first event.
                for (int player = 0; player < 8; ++player) {
                  playerOrder[player] = player;
                  pointTotals[player] = 0;
                }
                eventIndex = 0;
                startEvent(eventIndex);
                break;
              case 1:
                ++playerCount;
                if (playerCount > 8) {
                  playerCount = 1;
                }
                break;
              case 2:
                setScreen(1002, 3);
                break;
              case 3:
                menuIndex = 0;
                resetRound();
                setScreen(0, 3);
                break;
            }
            if (menuIndex != 1) {
              menuIndex = 0;
            }
            break;
        }
        break;
      case 104:
        handleRunKey(key);
        break;
      case 105:
        if (timer < 1) {
          handleMenu(1);
        }

        break;
      case 201:
        handleRunKey(key);
        if (key == 4) {
          state = 2;
          // Select is ignored by handleRunKey, so the take-off speed is the current run speed. It
          // sets both the jump height and the frames of the first rising stage.
          angle = speed;
          animFrame = 0;
          setScreen(203, angle);
          SoundPlayer.play(4);
        }
        break;
      case 200:
        SoundPlayer.play(7);
        state = 1;
        speed = 1;
        setScreen(201, 3);
        break;
      case 301:
        handleRunKey(key);
        if (key == 4) {
          // A throw needs a run-up of more than 50 pixels; earlier presses do nothing.
          if (distance > 50) {
            angle = 35;
            stepCounter = 1;
            bonus = speed;
            setScreen(303, 3);
            SoundPlayer.play(15);
          }
        }
        break;
      case 300:
        bonus = 0;
        state = 1;
        speed = 1;
        setScreen(301, 3);
        SoundPlayer.play(7);
        break;
      case 303:
        if (key == 4) {
          animFrame = 0;
          state = 2;
          // Angles nearer 45 give a smaller value and a stronger launch: 45 gives -20, while 35 or
          // 55 give 0.
          angle = Math.abs(angle - 45);
          verticalSpeed = -20 + (angle << 1);
          if (verticalSpeed > 0) {
            verticalSpeed = 0;
          }
          setScreen(304, 0);
          speed = 0;

          SoundPlayer.play(3);
        }
        break;
      case 404:
        handleRunKey(key);
        if (key == 4) {
          // A second select while airborne does nothing, so the jump cannot be extended.
          if (state != 3) {
            state = 3;
            animFrame = 0;
            timer = 29;
            SoundPlayer.play(4);
          }
        }
        break;
      case 400:
        SoundPlayer.play(16);
        state = 2;
        setScreen(401, 3);
        break;
      case 20:
        setScreen(0, 3);
        break;
      // Left and right flip through the events' hall of fame; select returns to the main menu.
      case 5000:
        switch (key) {
          case 2:
            SoundPlayer.play(17);
            --eventIndex;
            if (eventIndex < 0) {
              eventIndex = 4;
            }
            break;
          case 3:
            SoundPlayer.play(18);
            ++eventIndex;
            if (eventIndex > 4) {
              eventIndex = 0;
            }
            break;
          case 4:
            SoundPlayer.play(16);
            distance = 0;
            setScreen(0, 3);
            break;
        }
        break;
      case 5001:
        setScreen(0, 3);
        phase = 0;
        distance = 0;
        break;
      // Moves from the event winners to the final standings, with the footer hidden.
      case 5002:
        SoundPlayer.play(1);
        finalRound = true;
        scrollY = 0;
        scrolling = false;
        setScreen(5001, 20);
        break;
    }
  }

  /**
   * Position in an 84-step pulse cycle shared by every highlighted row.
   */
  int flashPhase = 0;

  /**
   * Fills a full-width band from y - 1 to y + h + 1 in a colour that pulses between skyColor and
   * skyColor plus 0x7000, then advances the pulse.
   */
  public void drawStripes(Graphics gfx, int x, int y, int w, int h) {
    int intensity;

    // The four branches trace jumpCurve up and down, so intensity rises smoothly from 0 to 76 and
    // back over the 84 steps.
    if (flashPhase <= 20) {
      intensity = -jumpCurve[flashPhase] + 38;
    } else if (flashPhase <= 41) {
      intensity = jumpCurve[41 - flashPhase] + 38;
    } else if (flashPhase <= 62) {
      intensity = jumpCurve[flashPhase - 42] + 38;
    } else {
      intensity = -jumpCurve[83 - flashPhase] + 38;
    }

    int red = 0;
    // Green ranges from 0 to 112; added to 0x4F, it peaks at 0xBF, so it never carries into red.
    int green = 112 * intensity / 76;
    int blue = 0;

    gfx.setColor(skyColor + (red << 16 | green << 8 | blue));
    gfx.fillRect(0, y - 1, screenWidth, h + 2);

    // Steps of 8 wrapping at 84 repeat after 21 calls.
    flashPhase += 8;
    if (flashPhase > 83) {
      flashPhase -= 84;
    }
  }

  static final int lastGlyphIndex = 51;

  static Image fontImage = Platform.loadImage("font");
  /**
   * Pixel width of each glyph in the font strip, indexed by charIndex; index 0 has width 0, so
   * unmapped characters take no space.
   */
  static final int[] charWidths = { 0, 8, 8, 8, 8, 8, 8, 8, 8, 4, 7, 8, 7, 10,
      8, 8, 8, 8, 8, 8, 8, 8, 8, 10, 8, 8, 8, 8, 8, 8, 8, 8,
      8, 8, 8, 8, 8, 8, 8, 8, 5, 14, 14, 6, 6, 6, 8, 8, 8, 8, 6, 9
  };

  /**
   * Maps a character, case-insensitively, to its glyph index: letters 1 to 26, the listed accented
   * letters 27 to 29 and 46 to 50, digits 30 to 39, space 40 and the punctuation 41 to 45 and 51.
   */
  private static int charIndex(char c) {
    c = Character.toLowerCase(c);
    if (c >= 'a' && c <= 'z') {
      return 1 + (c - 'a');
    }
    if (c == ' ') {
      return 40;
    }
    if (c >= '0' && c <= '9') {
      return 30 + (c - '0');
    }
    if (c == '\u00e5') {
      return 27;
    }
    if (c == '\u00e4') {
      return 28;
    }
    if (c == '\u00f6') {
      return 29;
    }
    if (c == '>') {
      return 41;
    }
    if (c == '<') {
      return 42;
    }
    if (c == '.') {
      return 43;
    }
    if (c == ':') {
      return 44;
    }
    if (c == '!') {
      return 45;
    }
    if (c == '\u00fc') {
      return 46;
    }
    if (c == '\u00e1') {
      return 47;
    }
    if (c == '\u00e9') {
      return 48;
    }
    if (c == '\u00fa') {
      return 49;
    }
    if (c == '\u00a1') {
      return 50;
    }
    if (c == '-') {
      return 51;
    }
    return 0;
  }

  public static int lineHeight() {
    return 14;
  }

  static final int fontLineHeight = 14;

  /**
   * Sums glyph widths; for example "GO!" is 8 + 8 + 6 = 22 pixels.
   */
  public static int textWidth(String s) {
    int width = 0;
    for (int i = 0; i < s.length(); ++i) {
      width += charWidths[charIndex(s.charAt(i))];
    }
    return width;
  }

  static final int glyphHeight = 14;

  /**
   * Draws text with the bitmap font. Each glyph is drawn by clipping to its cell and placing the
   * whole font image so that glyph lands in the cell. Horizontal anchors LEFT, RIGHT and HCENTER
   * and vertical TOP, BOTTOM, BASELINE and VCENTER are honoured.
   */
  public static void drawString(Graphics gfx, String s, int x, int y, int anchor) {
    int startX;
    // LEFT wins over the others; "GO!" centred at 64 starts at 64 - 11 = 53.
    if ((anchor & Graphics.LEFT) != 0) {
      startX = x;
    } else {
      if ((anchor & Graphics.RIGHT) != 0) {
        startX = x - textWidth(s);
      } else {
        if ((anchor & Graphics.HCENTER) != 0) {
          startX = x - (textWidth(s) >> 1);
        } else {
          startX = x;
        }
      }
    }
    int baseline;
    if ((anchor & Graphics.TOP) != 0) {
      baseline = y;
    } else {
      // Glyphs are 14 pixels tall, so bottom and baseline anchors both lift the text by 14.
      if ((anchor & Graphics.BOTTOM) != 0) {
        baseline = y - 14;
      } else {
        if ((anchor & Graphics.BASELINE) != 0) {
          baseline = y - 14;
        } else {
          if ((anchor & Graphics.VCENTER) != 0) {
            baseline = y - 7;
          } else {
            baseline = y;
          }
        }
      }
    }
    for (int i = 0; i < s.length(); ++i) {
      int c = charIndex(s.charAt(i));

      setClipRect(gfx, startX, baseline, charWidths[c], glyphHeight);
      // Shifting the strip left by the glyph's offset lines that glyph up with startX; the clip
      // hides its neighbours.
      gfx.drawImage(fontImage, startX - charOffsets[c], baseline, Graphics.TOP | Graphics.LEFT);

      startX += charWidths[c];
    }
    // The per-glyph clip would otherwise limit everything drawn afterwards.
    setClipRect(gfx, 0, 0, screenWidth, screenHeight);
  }

  /**
   * Built once from charWidths: entry i is the sum of widths 0 to i - 1. For example, 'i' (index
   * 9) starts at 8 * 8 = 64.
   */
  static final int[] charOffsets = new int[52];
  static {
    // Horizontal offset of each glyph inside the font strip
    int accum = 0;
    for (int i = 0; i < 52; ++i) {
      charOffsets[i] = accum;
      accum += charWidths[i];
    }
  }

  /**
   * Draws the w x h region at (srcX, srcY) of img at (dstX, dstY). It returns early when the
   * region is fully off screen and trims w and h at the right and bottom edges. The clip ends
   * reset to the full screen.
   */
  public static void drawClippedImage(Image img, int srcX, int srcY, int w, int h, Graphics gfx, int dstX, int dstY) {
    if (dstX + w < 0) {
      return;
    }
    if (dstY + h < 0) {
      return;
    }
    if (dstX > screenWidth) {
      return;
    }
    if (dstY > screenHeight) {
      return;
    }
    if (dstX + w > screenWidth) {
      w = screenWidth - dstX;
    }
    if (dstY + h > screenHeight) {
      h = screenHeight - dstY;
    }

    // clipRect intersects with the current clip, so the clip is reset to the full screen first.
    setClipRect(gfx, 0, 0, screenWidth, screenHeight);
    gfx.clipRect(dstX, dstY, w, h);
    gfx.drawImage(img, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    setClipRect(gfx, 0, 0, screenWidth, screenHeight);
  }

  public static void setClipRect(Graphics gfx, int x, int y, int w, int h) {
    gfx.setClip(x, y, w, h);
  }
}
