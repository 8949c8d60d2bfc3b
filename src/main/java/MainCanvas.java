/*
 * Runs the splash, slideshow and menu around a game. The constructor starts a worker thread; its
 * run method waits until the canvas is shown, draws a loading bar advanced through static progress
 * calls, shows a branding image, then loops through a key-interruptible slideshow and hands the
 * display to the scene for each game. keyPressed wakes waitForKey through a shared lock, while the
 * back key opens an implicit menu list whose commands toggle sound, show text forms, exit or
 * return to the saved screen. The state field drives painting and key handling: 0 loading, 1
 * branding, 2 slideshow, 3 in game.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class MainCanvas extends FullCanvas implements Runnable, CommandListener {
	Thread thread;
	static MainCanvas instance;
	Image logoImage;
	Image brandImage;
	Image anyKeyImage;
	/**
	 * 0 and 1 make keyPressed ignore keys; 0 also makes paint draw the loading bar.
	 */
	int state;
	/**
	 * When set during showImage, the image returns false early and, inside the card loop, the card
	 * sequence restarts from its first image.
	 */
	boolean abort;
	Start midlet;
	AthleticsCanvas scene;
	/**
	 * Screen that commandAction restores when a menu, form or prompt is closed.
	 */
	Displayable returnScreen;

	private static final String helpText = "There are 3 playing modes in Summer Games 2004. In practice mode you can improve your skills in all events. The results are not registered in the hall of fame. In single event mode you can compete in selected event against up to 7 players or try to improve your personal best. The tournament mode measures the athletics skills of the players in all 5 events.\n \nAcceleration and running work by pressing the highlighted number. The faster you manage to press the correct key, the faster you run.\n \n100m dash: Run, keep the speed up.\nLong Jump: Accelerate, press 5 as close to board as possible to jump\nJavelin: Accelerate, press 5 to start throw, press 5 again when the angle is optimal.\n110 hurdles: Run, press 5 to jump over the fences. \nDiscus: Accelerate, press 5 to throw the discus as close to board as possible to jump\n";

	private static String aboutText;

	/**
	 * The menus use indices 0, 2, 4, 5, 6 and 8, and commandAction matches a selection by
	 * comparing its text with these entries, so a label change affects both building and matching.
	 */
	String[] menuLabels = { "Start game", "Top ten", "Sound", "Vibra",
			"Instructions", "About", "Exit game", "Continue", "New game" };

	String onSuffix = " (on)";
	String offSuffix = " (off)";
	String okLabel = "OK";
	String backLabel = "Back";

	final Command okCommand = new Command(okLabel, Command.OK, 0);
	final Command backCommand = new Command(backLabel, Command.CANCEL, 0);

	public static boolean soundOn = true;

	public static boolean vibraOn = false;

	private List currentMenu;
	private List mainMenu;
	private List altMenu;

	private Image currentImage;
	private int imageY;
	private boolean showAnyKey;
	/**
	 * Loading-bar geometry, set once in run before loading begins.
	 */
	private static int barX;
	private static int barY;
	private static int barWidth;
	private static int barHeight;
	private static int progress = 0;
	/**
	 * Starting at 1 keeps the division in paint defined before setProgressMax is called.
	 */
	private static int maxProgress = 1;

	/**
	 * waitForKey waits on this lock and keyPressed notifies it.
	 */
	private Object pauseLock = new Object();
	protected int lastKey;

	private boolean hidden;

	/**
	 * promptInput waits on this lock; any command other than a list selection notifies it.
	 */
	private Object dialogLock = new Object();

	public MainCanvas(Start midlet) throws IOException {
		instance = this;
		state = 0;
		abort = false;

		this.midlet = midlet;

		aboutText = midlet.getAppProperty("MIDlet-Name") + " "
				+ midlet.getAppProperty("MIDlet-Version")
				+ "\nCopyright 2002\nExample Games Ltd.\nwww.examplegames.example";

		logoImage = DeviceUtil.loadImage("logo");

		scene = new AthleticsCanvas(this);

		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Rewrites the first item whose text starts with the base label, so "Sound (on)" becomes
	 * "Sound (off)"; later matches are left unchanged.
	 */
	private void updateItemSuffix(List list, String basicLabel, String suffix) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(basicLabel)) {
				list.set(i, basicLabel + suffix, null);
				return;
			}
		}
	}

	public void commandAction(Command command, Displayable screen) {
		if (command == List.SELECT_COMMAND) {

			int selectedIndex = currentMenu.getSelectedIndex();
			String label = currentMenu.getString(selectedIndex);

			if (label.equals(menuLabels[8])) { // new game
				scene.requestExit();
				Start.display.setCurrent(returnScreen);

			} else if (label.equals(menuLabels[0])) { // start game
				// Outside a game, a synthetic KEY_NUM5 press records a key and wakes waitForKey,
				// so showImage returns true and run leaves the slideshow to start the game.
				scene.update();
				if (state != 3) {
					keyPressed(Canvas.KEY_NUM5);
				}
				Start.display.setCurrent(returnScreen);

			} else if (label.startsWith(menuLabels[2])) { // sound on/off
				// Both menus are relabelled so they agree, and the new setting is persisted at
				// once.
				soundOn = !soundOn;
				updateItemSuffix(mainMenu, menuLabels[2], soundOn ? onSuffix
						: offSuffix);
				updateItemSuffix(altMenu, menuLabels[2], soundOn ? onSuffix
						: offSuffix);
				saveOptions();
				if (!soundOn) {
					SoundPlayer.stopAll();
				}

			} else if (label.equals(menuLabels[4])) { // instructions
				showInstructions();

			} else if (label.equals(menuLabels[5])) { // about
				Form form = new Form(menuLabels[5]);
				form.append(aboutText);
				form.addCommand(backCommand);
				form.setCommandListener(this);
				Start.display.setCurrent(form);

			} else if (label.equals(menuLabels[6])) { // exit
				// Clearing thread makes the run loops stop at their next check.
				thread = null;
				scene.requestExit();
				saveOptions();
				midlet.exitApp();
				return;
			}

			currentMenu.setSelectedIndex(selectedIndex, true);

		} else {
			// OK on a prompt or Back on a menu or form lands here, releasing any waiting
			// promptInput before the saved screen returns.
			synchronized (dialogLock) {
				dialogLock.notifyAll();
			}
			Start.display.setCurrent(returnScreen);
		}
	}

	/**
	 * The two menus differ only in their first item, Start game or New game; it must run after
	 * loadOptions so the sound suffix matches the loaded flag.
	 */
	private void buildMenus() {
		mainMenu = new List("Menu", Choice.IMPLICIT);
		mainMenu.append(menuLabels[0], null);
		mainMenu.append(menuLabels[2] + (soundOn ? onSuffix : offSuffix), null);
		mainMenu.append(menuLabels[4], null);
		mainMenu.append(menuLabels[5], null);
		mainMenu.append(menuLabels[6], null);
		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);

		altMenu = new List("Menu", Choice.IMPLICIT);
		altMenu.append(menuLabels[8], null);
		altMenu.append(menuLabels[2] + (soundOn ? onSuffix : offSuffix), null);
		altMenu.append(menuLabels[4], null);
		altMenu.append(menuLabels[5], null);
		altMenu.append(menuLabels[6], null);
		altMenu.addCommand(backCommand);
		altMenu.setCommandListener(this);

		currentMenu = mainMenu;
	}

	/**
	 * Remembers the caller's screen so Back or a selection can return to it.
	 */
	public void showMenuFrom(Displayable returnScreen) {
		this.returnScreen = returnScreen;
		Start.display.setCurrent(currentMenu);
		currentMenu.setSelectedIndex(0, true);
	}

	/**
	 * Writes sound then vibration as two booleans; loadOptions reads them in the same order, and
	 * failures are ignored.
	 */
	private void saveOptions() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(soundOn);
			dos.writeBoolean(vibraOn);
			DeviceUtil.writeRecord("Options", baos.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * A missing store or short record throws and is ignored, leaving the defaults of sound on and
	 * vibration off.
	 */
	private void loadOptions() {
		try {
			byte[] data = DeviceUtil.readRecord("Options");

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			soundOn = dis.readBoolean();
			vibraOn = dis.readBoolean();
		} catch (Exception e) {
		}
	}

	public void run() {
		try {
			System.gc();

			// Polls every 500 ms until the canvas is shown, because the bar layout below uses its
			// size.
			while (!isShown()) {
				Thread.sleep(500);
			}

			DeviceUtil.setFlashlight(true);

			// For a 128x128 canvas this gives barX 14 and barY 113, a 100 by 14 bar centred
			// horizontally whose bottom edge is at y 127.
			barX = (getWidth() >> 1) - 50;
			barY = getHeight() - 15;
			barWidth = 100;
			barHeight = 14;
			if (barY + barHeight > getHeight()) {
				barY = getHeight() - barHeight;
			}

			// While this runs, state is 0, so paint shows the logo and progress bar and every key
			// is ignored.
			scene.loadGame();

			brandImage = DeviceUtil.loadImage("mrg");
			anyKeyImage = DeviceUtil.loadImage("any");

			// State 1 keeps keys ignored, so the branding image below cannot be skipped.
			state = 1;

			loadOptions();

			buildMenus();

			showImage(brandImage, 3000);
			state = 2;

			System.gc();
			boolean stop = false;
			Image[] cardImages = scene.loadImages();

			playIntroSound();

			while (thread != null) {
				// a key press on any image leaves the slideshow and starts the game
				slideshow: while (!stop && thread != null) {
					showAnyKey = true;
					// A key on the logo breaks only the inner loop, which also leads straight to
					// the game.
					if (showImage(logoImage, 3000)) {
						break;
					}
					if (abort) {
						abort = false;
					}
					showAnyKey = false;

					for (int i = 0; i < cardImages.length; i++) {
						if (showImage(cardImages[i], 3000)) {
							break slideshow;
						}
						if (abort) {
							i = -1;
							abort = false;
						}
					}
				}

				playConfirmTone();

				showAnyKey = false;

				System.gc();

				Start.display.setCurrent(scene);
				state = 3;

				// A non-negative result indexes a card image to show afterwards; a key pressed on
				// that card sets stop, so later rounds skip the slideshow until a game ends with
				// another card shown to the end.
				int card = scene.runGame();

				SoundPlayer.stopAll();
				state = 2;

				// After every game the Start game menu returns and the canvas takes the display
				// back.
				currentMenu = mainMenu;
				Start.display.setCurrent(this);

				if (card >= 0) {
					stop = showImage(cardImages[card], 3000);
				}
			}
		} catch (Exception e) {
		}
	}

	public void useAltMenu() {
		currentMenu = altMenu;
	}

	/**
	 * The logo top is (height - logoHeight + 1) >> 1, e.g. (128 - 60 + 1) >> 1 = 34; the fill is
	 * progress * (barWidth - 4) / maxProgress, e.g. 5 of 10 gives 48 pixels.
	 */
	public void paint(Graphics g) {
		if (state == 0) {
			g.drawImage(logoImage, getWidth() >> 1, getHeight()
					- logoImage.getHeight() + 1 >> 1, Graphics.HCENTER
					| Graphics.TOP);

			g.setColor(0x000000);
			g.fillRect(barX, barY, barWidth, barHeight);

			g.setColor(0xffffff);
			g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);

			g.setColor(0x000000);
			g.fillRect(barX + 2, barY + 2, progress * (barWidth - 4)
					/ maxProgress, barHeight - 4);
		} else {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (currentImage != null) {
				g.drawImage(currentImage, getWidth() >> 1, imageY,
						Graphics.HCENTER | Graphics.TOP);
			}

			if (showAnyKey) {
				g.drawImage(anyKeyImage, getWidth() >> 1, getHeight() - 1,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	/**
	 * Returns true when a key was pressed. An image taller than the canvas waits half the delay at
	 * the top, scrolls up one pixel per 10 ms wait, then waits the other half; a 200-pixel image
	 * on a 128-pixel canvas takes 73 scroll frames. A shorter image is centred at (-range + 1) >>
	 * 1, e.g. a 100-pixel image on 128 gives y 14.
	 */
	private boolean showImage(Image image, int delay) {
		int scrollRange = image.getHeight() - getHeight();

		if (scrollRange > 0) {
			setFrame(image, 0);
			if (waitForKey(delay >> 1)) {
				return true;
			}
			if (abort) {
				return false;
			}

			for (int y = 0; y <= scrollRange; y++) {
				setFrame(image, -y);
				if (waitForKey(10)) {
					return true;
				}
				if (abort) {
					return false;
				}
			}

			if (waitForKey(delay >> 1)) {
				return true;
			}
			if (abort) {
				return false;
			}

		} else {
			// The first frame is drawn with the prompt hidden; restoring the flag lets it appear
			// after the first half second and then blink.
			boolean b = showAnyKey;
			showAnyKey = false;
			setFrame(image, -scrollRange + 1 >> 1);
			showAnyKey = b;

			if (showAnyKey) {
				// Each pass waits 500 ms and toggles the prompt, so a 3000 ms delay gives six
				// passes unless a key or abort ends it sooner.
				for (int i = 0;;) {
					if (waitForKey(500)) {
						return true;
					}
					refresh();
					showAnyKey = !showAnyKey;

					i += 500;
					if (i >= delay || abort) {
						break;
					}
				}
			} else {
				if (waitForKey(delay)) {
					return true;
				}
				if (abort) {
					return false;
				}
			}
		}
		return false;
	}

	private void setFrame(Image image, int y) {
		imageY = y;
		currentImage = image;
		refresh();
	}

	/**
	 * serviceRepaints forces the paint to finish before the worker thread goes on, so each scroll
	 * frame is drawn in turn.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
		Thread.yield();
	}

	/**
	 * Clamps progress to the new maximum; it reaches the canvas through the static instance, so
	 * the constructor must have run first.
	 */
	public static void setProgressMax(int n) {
		maxProgress = n;
		if (progress > n) {
			progress = n;
		}
		instance.refresh();
	}

	public static void incrementProgress() {
		if (progress < maxProgress) {
			progress++;
			instance.refresh();
		}
	}

	/**
	 * During states 0 and 1 every key is dropped; the back key opens the menu returning to this
	 * canvas, and any other key is recorded and wakes waitForKey.
	 */
	public void keyPressed(int keyCode) {

		if (state == 0 || state == 1) {
			return;
		}

		if (DeviceUtil.isBackKey(keyCode)) {
			showMenuFrom(this);
		} else {
			lastKey = keyCode;
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * Clearing lastKey first means only a key pressed during this wait counts; the wait ends after
	 * the delay in milliseconds or at the first notification.
	 */
	protected boolean waitForKey(int delay) {
		lastKey = 0;

		try {
			synchronized (pauseLock) {
				pauseLock.wait(delay);
			}
		} catch (InterruptedException e) {
		}

		return lastKey != 0;
	}

	/**
	 * Blocks on this canvas's own monitor, which showNotify notifies.
	 */
	private synchronized void awaitNotify() {
		try {
			wait();
		} catch (InterruptedException e) {
		}
	}

	public void hideNotify() {
		hidden = true;
	}

	public void showNotify() {
		hidden = false;
		synchronized (this) {
			notifyAll();
		}
	}

	/**
	 * Blocks the calling thread until commandAction handles OK, which also restores the screen
	 * saved here; the field accepts at most 10 characters, and an interruption returns an empty
	 * string.
	 */
	public String promptInput(String message, String defaultValue) {

		Form form = new Form(message);

		TextField input = new TextField(message, defaultValue, 10, TextField.ANY);
		form.append(input);
		form.addCommand(okCommand);
		form.setCommandListener(this);

		returnScreen = Start.display.getCurrent();
		Start.display.setCurrent(form);

		try {
			synchronized (dialogLock) {
				dialogLock.wait();
			}
		} catch (InterruptedException e) {

			return "";
		}

		return input.getString();
	}

	/**
	 * Two short tones, the second higher, separated by a 45 ms sleep on the calling thread.
	 */
	public static void playConfirmTone() {
		if (soundOn) {
			DeviceUtil.playTone(1245, 50);
			try {
				Thread.sleep(45);
			} catch (Exception e) {
			}
			DeviceUtil.playTone(2489, 50);
		}
	}

	public static void playHighTone() {
		if (soundOn) {
			DeviceUtil.playTone(2489, 50);
		}
	}

	public static void playIntroSound() {
		if (soundOn) {
			SoundPlayer.play(0);
		}
	}

	/**
	 * Back on this form goes through commandAction, which returns to the saved screen.
	 */
	public void showInstructions() {
		Form form = new Form(menuLabels[4]);
		form.append(helpText);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		Start.display.setCurrent(form);
	}

}
