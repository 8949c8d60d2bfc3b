/*
 * Canvas that runs the start-up sequence and the game loop on its own thread, and also listens for
 * the commands of the menus, forms and text prompt. The thread waits until the canvas is shown,
 * then lets the game initialise while paint draws the logo and a progress bar fed by the static
 * progress methods. It then shows the splash, loads the saved options, builds both menus and hands
 * the display to the game, calling runGame in a loop until gameThread is cleared. The state field
 * gates both paint and keyPressed. Key presses reach waitForKey through keyLock, and promptText
 * blocks its caller on textLock until commandAction releases it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class GameScreen
        extends FullCanvas
        implements Runnable, CommandListener {
    Thread gameThread;
    /**
     * Set first thing in the constructor; setProgressMax and stepProgress call refresh on it, so
     * they need a GameScreen to exist.
     */
    static GameScreen instance; // used by the static progress bar methods

    Image logoImage;
    Image splashImage;
    Image pressAnyImage;
    int state = 0; // 0=displaying logo, 1=showing splash, 2=between games, 3=game running.

    /**
     * showImage checks this after each wait that ends without a key, and returns false once it is
     * set.
     */
    boolean aborted = false;

    Start midlet;
    DecathlonCanvas game;
    /**
     * promptText also sets this, to whatever screen is current when the prompt opens.
     */
    Displayable returnScreen; // when returning from menus, go to this screen.

    private static final String instructionsText =
            "There are 3 game modes in Athens 2004 Summer Games. In practice mode, you can " +
            "improve your skills in all events. The results are not registered in the Hall of Fame. " +
            "In single event mode, you can compete in the selected event against up to 7 players or " +
            "try to improve your personal best. Tournament mode measures the athletic skills of " +
            "players in all 5 events.\n \n" +
            "To accelerate and run, press the highlighted number. The faster you press the correct " +
            "key, the faster you run.\n \n" +
            "100m dash: Run, keep the speed up.\n" +
            "Long Jump: Accelerate, and as close to the board as possible, press 5 to jump.\n" +
            "Javelin: Accelerate, press 5 to start the throw, press 5 again when the angle is optimal.\n" +
            "110 hurdles: Run, press 5 to jump over the fences.\n" +
            "Discus: Accelerate, and as close to board as possible, press 5 to throw.\n";
    private static String aboutText;

    /**
     * commandAction and buildMenus pick rows by index into this array, so reordering it changes
     * which action each row runs. Sound and Vibra are matched by prefix, because their row text
     * carries an on/off suffix.
     */
    String[] menuLabels = {
        "Start game",
        "Top ten", // unused
        "Sound",
        "Vibra",
        "Instructions",
        "About",
        "Exit game",
        "Continue",
        "New game",
        "Reset top ten",
    };
    /**
     * Appended to the Sound and Vibra labels; updateItemSuffix finds those rows by their prefix,
     * so the suffix can change freely.
     */
    String onSuffix = " (on)";
    String offSuffix = " (off)";
    String okLabel = "Ok";
    String backLabel = "Back";
    String menuLabel = "Menu";
    /**
     * Only promptText's box carries Ok, and commandAction tells it apart by reference so that it
     * can keep the prompt flow on screen.
     */
    final Command okCommand = new Command(okLabel, Command.OK, 0);
    final Command backCommand = new Command(backLabel, Command.CANCEL, 0);

    static {
        System.gc();
    }

    /**
     * Static so Platform and SoundPlayer can read them without an instance; saveOptions stores
     * them as two booleans, sound first.
     */
    public static boolean soundOn = true;
    public static boolean vibraOn = true;

    /**
     * currentList is the list showMenu displays and commandAction reads. It starts as mainList,
     * showGameMenu switches it to gameList, and the run loop sets it back to mainList after each
     * game.
     */
    private List currentList, mainList, gameList;
    private Image overlayImage;
    /**
     * Top edge of the overlay image; it goes negative while showImage scrolls an image taller than
     * the screen.
     */
    private int overlayY;
    /**
     * While true, paint draws the press-any-key image at the bottom; showImage toggles it every
     * 500 ms to flash it.
     */
    private boolean blinking;

    //progress bar variables
    private static int barX, barY, barWidth, barHeight, progress = 0, progressMax = 1;

    public GameScreen(Start m) throws IOException {
        instance = this;
        midlet = m;
        // Both values come from the application properties; if either is missing, string
        // concatenation writes it as "null".
        aboutText = m.getAppProperty("MIDlet-Name") + " " +
                m.getAppProperty("MIDlet-Version") + "\n" +
                "Copyright 2002\n" +
                "Sample Studio Inc.\n" +
                "www.samplestudio.example";

        // paint draws this while state is 0, which lasts until game.initGame returns in run.
        logoImage = Platform.loadImage("logo");

        // The game canvas is created here, but run only shows it after the splash.
        game = new DecathlonCanvas(this);

        gameThread = new Thread(this);
        // The thread starts in the constructor, before startApp shows the canvas, which is why run
        // polls isShown.
        gameThread.start();
    }

    /**
     * keyLock pairs keyPressed with waitForKey; textLock pairs commandAction with promptText.
     */
    private Object keyLock = new Object();
    /**
     * keyPressed sets it and waitForKey clears it before each wait; zero means no key arrived.
     */
    protected int lastKey;
    private boolean hidden;
    private Object textLock = new Object();

    /**
     * Rewrites the first row whose text starts with label, so the row keeps its place and only its
     * suffix changes; if no row matches, the list is left as it is.
     */
    private void updateItemSuffix(List list, String label, String suffix) {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(label)) {
                list.set(i, label + suffix, null);
                return;
            }
    }

    /**
     * Implicit list selections arrive as SELECT_COMMAND. Every other command (Back on the lists
     * and forms, Ok on the prompt) wakes a promptText waiter and, unless it is Ok, returns to
     * returnScreen.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = currentList.getSelectedIndex();
            String selected = currentList.getString(index);
            // menuLabels[8] is New game, the first row of gameList; it stops the game through
            // game.stop and returns to the saved screen.
            if (selected.equals(menuLabels[8])) {
                game.stop();
                Start.display.setCurrent(returnScreen);
            } else if (selected.equals(menuLabels[0])) // start game
            {
                // When no game is running (state is not 3), a synthetic 5 key goes through
                // keyPressed and wakes any waitForKey; in states 0 and 1 keyPressed drops it.
                game.onIdle();
                if (state != 3) {
                    keyPressed(Canvas.KEY_NUM5);
                }
                Start.display.setCurrent(returnScreen);
            } else if (selected.startsWith(menuLabels[2])) {
                soundOn = !soundOn;
                updateItemSuffix(mainList, menuLabels[2], soundOn ? onSuffix : offSuffix);
                updateItemSuffix(gameList, menuLabels[2], soundOn ? onSuffix : offSuffix);
                saveOptions();
                // Turning sound off also stops any table sound already playing.
                if (!soundOn) {
                    SoundPlayer.stopAll();
                }
            } else if (selected.startsWith(menuLabels[3])) {
                vibraOn = !vibraOn;
                updateItemSuffix(mainList, menuLabels[3], vibraOn ? onSuffix : offSuffix);
                updateItemSuffix(gameList, menuLabels[3], vibraOn ? onSuffix : offSuffix);
                saveOptions();
            } else if (selected.equals(menuLabels[4])) {
                showInstructions(returnScreen);
            } else if (selected.equals(menuLabels[5])) {
                // The form's Back command comes back through the else branch, which returns to
                // returnScreen.
                Form f = new Form(menuLabels[5]);
                f.append(aboutText);
                f.addCommand(backCommand);
                f.setCommandListener(this);
                Start.display.setCurrent(f);
            } else if (selected.equals(menuLabels[9])) {
                game.resetResults();
                Start.display.setCurrent(returnScreen);
            } else if (selected.equals(menuLabels[6])) {
                // Clearing gameThread ends run's loop once the current runGame returns, and the
                // options are saved before the MIDlet exits. The return skips resetting the
                // selection.
                gameThread = null;
                game.stop();
                saveOptions();
                midlet.exitApp();
                return;
            }
            // Keeps the cursor on the chosen row, so toggling Sound or Vibra leaves the highlight
            // in place.
            currentList.setSelectedIndex(index, true);
        } else {
            // Wakes a thread blocked in promptText; if no thread is waiting, this does nothing.
            synchronized (textLock) {
                textLock.notifyAll();
            }
            // Ok comes only from promptText, whose caller shows the next prompt or itself. Going
            // back to returnScreen first would show the game between two prompts, and its late
            // showNotify would let the next prompt's hide open the menu.
            if (c != okCommand) {
                Start.display.setCurrent(returnScreen);
            }
        }
    }

    private void buildMenus() {
        // The two menus differ only in their first row: mainList offers Start game and gameList
        // offers New game. Both show the current soundOn and vibraOn, so this must run after
        // loadOptions.
        mainList = new List(menuLabel, List.IMPLICIT);
        mainList.append(menuLabels[0], null);
        mainList.append(menuLabels[2] + (soundOn ? onSuffix : offSuffix), null);
        mainList.append(menuLabels[3] + (vibraOn ? onSuffix : offSuffix), null);
        mainList.append(menuLabels[4], null);
        mainList.append(menuLabels[5], null);
        mainList.append(menuLabels[9], null); // reset results
        mainList.append(menuLabels[6], null);
        mainList.addCommand(backCommand);
        mainList.setCommandListener(this);

        gameList = new List(menuLabel, List.IMPLICIT);
        gameList.append(menuLabels[8], null);
        gameList.append(menuLabels[2] + (soundOn ? onSuffix : offSuffix), null);
        gameList.append(menuLabels[3] + (vibraOn ? onSuffix : offSuffix), null);
        gameList.append(menuLabels[4], null);
        gameList.append(menuLabels[5], null);
        gameList.append(menuLabels[9], null); // reset results
        gameList.append(menuLabels[6], null);
        gameList.addCommand(backCommand);
        gameList.setCommandListener(this);

        currentList = mainList;
    }

    /**
     * Records where Back and the one-shot actions should return, then shows the current menu with
     * its first row selected.
     */
    public void showMenu(Displayable returnTo) {
        returnScreen = returnTo;
        Start.display.setCurrent(currentList);
        currentList.setSelectedIndex(0, true);
    }

    /**
     * Writes the two flags into record 1 of the Options store; any failure is ignored, so the last
     * saved values stay on record.
     */
    private void saveOptions() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibraOn);
            Platform.writeRecord("Options", os.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * Reads in the order saveOptions writes. If the store is missing, the defaults (both on)
     * remain; if only the first read succeeds, only soundOn changes.
     */
    private void loadOptions() {
        try {
            byte[] buffer = Platform.readRecord("Options");
            ByteArrayInputStream is = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(is);
            soundOn = dis.readBoolean();
            vibraOn = dis.readBoolean();
        } catch (Exception e) {
        }
    }

    /**
     * Runs once; any exception ends the thread without a message, including during start-up.
     */
    public void run() {
        System.gc();
        try {
            //
            // wait until shown
            //
            System.gc();
            while (!isShown()) Thread.sleep(500);

            Platform.setBacklight(true);

            // The 64x8 bar is centred horizontally just above the bottom edge; for example, a
            // 128x128 screen puts it at x 32, y 119.
            barX = (getWidth() >> 1) - 32;
            barY = getHeight() - 9;
            barWidth = 64;
            barHeight = 8;
            if (barY + barHeight > getHeight()) barY = getHeight() - barHeight;

            // State is still 0 here, so any progress updates made during initGame redraw the logo
            // and the bar.
            game.initGame();

            // State 1 comes before the logo is released, so a repaint while the splash loads
            // draws no logo.
            state = 1;
            logoImage = null;
            System.gc();
            //
            // show cover
            //
            splashImage = Platform.loadImage("mrg");
            pressAnyImage = Platform.loadImage("any");

            loadOptions();

            buildMenus();

            // Waits up to 3000 ms with blinking false. keyPressed ignores keys in state 1, so no
            // key press ends this wait early.
            showImage(splashImage, 3000);

            //
            // free memory
            //
            splashImage = null;
            overlayImage = null;
            System.gc();
            // From state 2 on, keyPressed handles keys again, including the soft key that opens
            // the menu.
            state = 2;

            System.gc();
            // Runs after the splash and overlay references are dropped and memory is collected.
            game.createImageArray();

            playStartSound();

            Start.display.setCurrent(game);
            // Each pass plays one game. State 3 marks it as running, so Start game from the menu
            // injects no key, and afterwards the menu reverts to mainList for the next pass.
            while (gameThread != null) {
                blinking = false;

                System.gc();

                state = 3;
                game.runGame();
                SoundPlayer.stopAll();

                state = 2;
                currentList = mainList;
            }
            
        }
        catch (Exception e) {
        }
    }

    /**
     * Only changes which list the next showMenu displays; it shows nothing itself.
     */
    public void showGameMenu() {
        currentList = gameList;
    }

    /**
     * In state 0 it draws the centred logo and the progress bar. Every other state clears to
     * white, then draws the overlay and, while blinking is set, the press-any-key image at the
     * bottom.
     */
    public void paint(Graphics g) {
        if (state == 0) {
            g.drawImage(logoImage, getWidth() >> 1,
                    (getHeight() - logoImage.getHeight() + 1) >> 1,
                    Graphics.TOP | Graphics.HCENTER);

            g.setColor(0);
            g.fillRect(barX, barY, barWidth, barHeight);
            g.setColor(0xffffff);
            g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
            g.setColor(0);
            // At full progress the inner fill is barWidth minus 4 pixels wide; for example,
            // progress 3 of 6 with width 64 fills 3*60/6 = 30 pixels.
            g.fillRect(barX + 2, barY + 2, (progress * (barWidth - 4)) / progressMax, barHeight - 4);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());

            if (overlayImage != null)
                g.drawImage(overlayImage, getWidth() >> 1, overlayY, Graphics.TOP | Graphics.HCENTER);

            if (blinking)
                g.drawImage(pressAnyImage, getWidth() >> 1, getHeight() - 1,
                        Graphics.BOTTOM | Graphics.HCENTER);
        } // end if
    }

    /**
     * Scroll an image over the screen.
     * Returns <b>true</b> if player pressed any key.
     * If image height is less or equal to the screen height, centers the image
     * and, if blinking is on, flashes the "press any key" image.
     * Returns <b>false</b> if the time runs out or the operation is aborted.
     * To abort loop just set aborted to true.
     */
    private boolean showImage(Image image, int end_time) {
        // With no image this is just a timed wait for a key.
        if (image == null) {
            return waitForKey(end_time);
        }
        // Positive only when the image is taller than the screen.
        int scrollRange = image.getHeight() - getHeight();
        if (scrollRange > 0) {
            // A tall image waits half the time at the top, scrolls one pixel per 10 ms step, then
            // waits the other half at the bottom. For example, end_time 3000 with a 200-pixel
            // image on a 128-pixel screen gives 1500 ms, 73 steps, then 1500 ms.
            setOverlay(image, 0);
            if (waitForKey(end_time >> 1)) {
                return true;
            } else if (aborted) {
                return false;
            }

            for (int i = 0; i <= scrollRange; i++) {
                setOverlay(image, -i); // slow scroll
                if (waitForKey(10)) {
                    return true;
                } else if (aborted) {
                    return false;
                }
            }

            if (waitForKey(end_time >> 1)) {
                return true;
            } else if (aborted) {
                return false;
            }
        } else {
            // Center image and flash the "press any key" image.
            boolean flash = blinking;
            // Cleared during setOverlay so the first frame is drawn without the press-any-key
            // image, then restored for the flash loop.
            blinking = false;
            // Parsed as (-scrollRange + 1) >> 1. For example, screen 128 and image 100 gives
            // scrollRange -28 and y 14.
            setOverlay(image, -scrollRange + 1 >> 1);
            blinking = flash;
            if (blinking) {
                // Each 500 ms without a key toggles the flash; with end_time 3000 it toggles six
                // times before returning false.
                int time = 0;
                do {
                    if (waitForKey(500)) {
                        return true;
                    }
                    refresh();
                    blinking = !blinking;
                    time += 500;
                    if (time >= end_time) {
                        break;
                    }
                } while (!aborted);
                return false;
            } else {
                if (waitForKey(end_time)) {
                    return true;
                } else if (aborted) {
                    return false;
                }
            }

        }
        return false; // waitForKey timed out
    }

    /**
     * Sets position and image together, then repaints at once, so the caller's next wait starts
     * with the new frame on screen.
     */
    private void setOverlay(Image image, int y) {
        overlayY = y;
        overlayImage = image;
        this.refresh();
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is drawn before the
     * caller goes on.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
        Thread.yield();
    }

    /**
     * Clamps progress to the new maximum and redraws through the static instance.
     */
    public static void setProgressMax(int m) {
        progressMax = m;
        if (progress > progressMax) progress = progressMax;
        instance.refresh();
    }

    /**
     * Counting stops at progressMax; any further steps do nothing and cause no repaint.
     */
    public static void stepProgress() {
        if (progress < progressMax) {
            progress++;
            instance.refresh();
        }
    }

    /**
     * Keys are ignored while the logo or splash is shown. After that, the soft key opens the menu
     * with this canvas as the return screen, and any other key is stored and wakes waitForKey.
     */
    public void keyPressed(int p) {
        if (state == 0 || state == 1) return;
        if (Platform.isSoftKey(p)) {
            showMenu(this);
        } else {
            lastKey = p;
            synchronized (keyLock) {
                keyLock.notifyAll();
            }
        }
    }

    /**
     * Waits up to time ms; a time of 0 waits until a key arrives, because Object.wait(0) has no
     * timeout. lastKey is cleared first, so only a key pressed during the wait counts.
     */
    protected boolean waitForKey(int time) {
        lastKey = 0;
        try {
            synchronized (keyLock) {
                keyLock.wait(time);
            }
        } catch (InterruptedException ex) {
        }
        // An interrupted wait also ends up here, and reports whatever key had arrived.
        return lastKey != 0;
    }

    private synchronized void waitUntilShown() {
        try {
            this.wait();
        } catch (InterruptedException ex) {
        }
    }

    public void hideNotify() {
        hidden = true;
    }

    /**
     * Wakes any thread waiting on this canvas's own monitor.
     */
    public void showNotify() {
        hidden = false;
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Blocks the calling thread until commandAction receives a command, so it must not be called
     * from the thread that delivers that command. The box takes up to 8 characters, with
     * constraint 0, which is ANY.
     */
    public String promptText(String prompt, String defaultText) {
        TextBox box = new TextBox(prompt, defaultText, 8, 0);
        box.addCommand(okCommand);
        box.setCommandListener(this);
        // The caller shows the next screen once Ok releases it.
        returnScreen = Start.display.getCurrent();
        Start.display.setCurrent(box);
        try {
            synchronized (textLock) {
                textLock.wait();
            }
        }
        catch (InterruptedException e) {
            // An interrupted wait returns an empty string instead of the box contents.
            return "";
        }
        return box.getString();
    }

    /**
     * Two 50 ms tones with a 45 ms sleep between them, the second at about twice the frequency of
     * the first.
     */
    public static void playDoubleBeep() {
        if (soundOn) {
            Platform.playTone(1245, 50);
            try {
                Thread.sleep(45);
            } catch (Exception e) {
            }
            Platform.playTone(2489, 50);
        }
    }

    public static void playBeep() {
        if (soundOn) {
            Platform.playTone(2489, 50);
        }
    }

    /**
     * Plays sound slot 0; SoundPlayer loads its sound table on first use.
     */
    public static void playStartSound() {
        if (soundOn) {
            SoundPlayer.play(0);
        }
    }

    /**
     * commandAction returns Back on this form to returnTo.
     */
    public void showInstructions(Displayable returnTo) {
        returnScreen = returnTo;
        Form about = new Form(menuLabels[4]);
        about.append(instructionsText);
        about.addCommand(backCommand);
        about.setCommandListener(this);
        Start.display.setCurrent(about);
    }

}
