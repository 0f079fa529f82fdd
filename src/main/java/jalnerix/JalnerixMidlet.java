/*
 * Boots the application, loads its font, images and sounds, and then runs every menu, dialog, game
 * screen and the online high-score table from one dispatcher. startApp shows the shared loading
 * canvas and starts a LoaderThread on this MIDlet; loadGraphics fills the static image fields and
 * ends in startGame. The menu, dialog and text-input canvases report choices as command ids to
 * actionPerformed, which builds the next screen. High-score requests run on a separate thread
 * through run, sharing the uploading, cancelled and pendingMidlet flags with the UI thread. Sound
 * is static: queueSound records one pending index, and playPendingSound plays it on a single
 * cached Player.
 */
package jalnerix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.DialogCanvas;
import unnamed.SppSprites;
import unnamed.TextInputCanvas;

/**
 * Entry point. GameSettings.soundEnabled holds the sound on/off flag: setSoundEnabled writes it
 * and every sound call checks it.
 */
public class JalnerixMidlet extends MIDlet implements Runnable {
	// menu and dialog command ids
	static private final int SHOW_GAME_MENU = 1;
	static private final int SHOW_HELP = 3;
	static private final int EXIT = 4;
	static private final int GAME_CONTINUE = 5;
	static private final int GAME_NEW = 6;
	static private final int SHOW_HIGHSCORES = 7;
	static private final int GAME_REPLAY = 8;
	static private final int TO_MAIN_MENU = 9;
	static private final int GAME_NEW_EASY = 10; 
	static private final int GAME_NEW_NORMAL = 11;
	static private final int GAME_NEW_HARD = 12;
	static private final int DIFFICULTY_BACK = 13;
	
	static private final int NAME_INPUT_OK = 17;
	static private final int NAME_INPUT_CANCEL = 18;
	
	static private final int UPLOAD_SCORE = 15;
	static private final int GAME_OVER_MENU_BACK = 16;
	static private final int UPLOAD_ERROR_BACK = 19;
	static private final int HELP_CLOSE = 14;
	static private final int RELOAD_HIGHSCORES = 20;
	static private final int HIGHSCORES_BACK = 21;
	static private final int UPLOAD_SHOW_HELP = 22;
	/**
	 * Unlike the other ids this one is package-visible, so other classes in the package can refer
	 * to it.
	 */
	static final int CANCEL_HIGHSCORE_UPLOAD = 23;
	static private final int UPLOAD_WAP_LINK = 40;
	
	static public final int COLOR_BLACK = 0;
	static public final int COLOR_GRAY = 1;
	static public final int COLOR_WHITE = 2;
	
	static public final int COLOR_ACTIVE_FG = 0;
	static public final int COLOR_INACTIVE_FG = 1;
	
	static public Image jalnerixLogo;
	static public Image jalnerixBg;
	static public Image jalnerixBgActive;
	static public Image jalnerixBgError;
	/**
	 * This and the other image arrays are filled in loadGraphics; they stay null if loading fails
	 * before reaching them.
	 */
	static Image zillerFrames[] = new Image[2];
	static Image antizillyImage;
	static Image shotImage;
	static Image groundImage;
	static Image explodeFrames[];
	static Image wheelFrames[] = new Image[3];
	static Image ufoImage;
	static Image bonusImage;
	static Image railImage;
	static public Image arrows[] = new Image[4];
	static Image antizillyTurnFrames[] = new Image[2];
	/**
	 * Slot 0 holds the untinted top frame and slots 1 to 5 hold the tinted frames.
	 */
	static Image jalnerixFrames[] = new Image[6];	
	final static private int jalnerixColors[] = {
		0x641CFF1C, 0x648AEF2A, 0x64EBED3A, 0x64F2851C, 0x64F41515
	};
	static Image shotFrames[] = new Image[5];
	/**
	 * One tint per shotFrames slot, in the same order.
	 */
	static private int shotColors[] = {
		0x80FFFFFF, 0x64FFFF00, 0x6400FFFF, 0x64FF0F00, 0x64FFFFFF
	};
	/**
	 * Stays null unless the Wap-Link application property is non-blank; the help dialog offers its
	 * extra item only when it is set.
	 */
	private static String wapLink = null;
	
	/**
	 * The running game that pauseApp and destroyApp act on; showGameMenu clears it, and the replay
	 * screen is never stored here.
	 */
	private GameCanvas currentScreen;
	private SppSprites backgroundSprites;
	
	private int mainMenuSelection = SHOW_GAME_MENU;

	/**
	 * Stays true until the first sound question is answered with command 29 or 30.
	 */
	private boolean firstRun = true;
	private boolean started = false;
	static private BitmapFont font;
	private int gameMenuSelection = 5;
	/**
	 * True while a request thread runs, so SHOW_HIGHSCORES and RELOAD_HIGHSCORES show a wait
	 * dialog instead of starting a second thread.
	 */
	private boolean uploading = false;
	private boolean useCache;
	/**
	 * Set by CANCEL_HIGHSCORE_UPLOAD; run checks it between network steps and before showing any
	 * result.
	 */
	private boolean cancelled = false;
	/**
	 * Set to this only while a network request is running; hasPendingMidlet mirrors whether it is
	 * non-null.
	 */
	private JalnerixMidlet pendingMidlet;
	private String loadingText = "";
	private String cancelText;
	private boolean hasPendingMidlet = false;
	/**
	 * A single TitleCanvas is reused as both the loading screen and the request wait screen.
	 */
	private Canvas canvas;
	
	public JalnerixMidlet() {
		canvas = new TitleCanvas(this);
	}
	
	protected void startApp() {
		// The host calls startApp again to resume after pauseApp: the shown screen goes on.
		if (started) {
			return;
		}
		started = true;
		// A font failure is only printed, so getFont then returns null.
		try {
			font = new BitmapFont("/font.spf", new int[] {
					0,
					0x444444,
					0xffffff,
					0xff0000,
					0xffff00,
					0x00ff00,
					0x00ffff,
					0x0000ff
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Settings must be initialised before any localize call.
		GameSettings.init(this);
		backgroundSprites = new SppSprites("/imgs/background.spp");
		// Only the background tint needed for the loading screen is made here; the other tints
		// come later in loadGraphics.
		jalnerixBg = backgroundSprites.getImage(0, 0x74EEEEEE, true);
		this.loadingText = GameSettings.localize("menu.loading");
		// With no request pending this just shows the loading canvas in full screen.
		setPendingMidlet(null);
		new LoaderThread(this).start();
	}
	
	protected final void loadGraphics() {
		// The Wap-Link property decides whether the help dialog gets its extra menu item.
		final String link = getAppProperty("Wap-Link");
		if (link == null || link.trim().equals("")) {
			System.err.println(
				"Demo version warning: bad argument Wap-Link"
			);
		} else {
			wapLink = link.trim();
		}
		
		try {
			// Repaint so the loading canvas shows the loading text while the images load.
			canvas.repaint();
			cancelText = GameSettings.localize("menu.cancel");
			GameSettings.loadSettings();
			
			bonusImage = (new SppSprites("/imgs/bonus.spp")).
					getImage(0, 0, false);
			ufoImage = (new SppSprites("/imgs/ufo.spp")).getImage(
					0, 0, false
			);
			groundImage = (new SppSprites("/imgs/ground.spp")).getImage(
					0, 0, false
			);
			railImage = (new SppSprites("/imgs/rail.spp")).getImage(
					0, 0, false
			);
			jalnerixLogo = (new SppSprites("/imgs/jalnerix_fon.spp")).getImage(
					0, 0, false
			);
			jalnerixBgActive = backgroundSprites.getImage(0, 0x944DBAFF, true);
			jalnerixBgError = backgroundSprites.getImage(0, 0x94FF3E09, true);
			// The background sprites are not needed after the last tint, so the reference is
			// dropped before the System.gc call at the end.
			backgroundSprites = null;
			antizillyImage = (new SppSprites("/imgs/antizilly.spp")).
					getImage(0, 0, false);
			SppSprites ss = new SppSprites("/imgs/wheels.spp");
			for (int i = 0; i < wheelFrames.length; i++) {
				wheelFrames[i] = ss.getImage(i, 0, false);
			}
			ss = new SppSprites("/imgs/ziller.spp");
			for (int i = 0; i < zillerFrames.length; i++) {
				zillerFrames[i] = ss.getImage(i, 0, false);
			}
			shotImage = (new SppSprites("/imgs/shot.spp")).getImage(
					0, 0x7000FF00, true
			);
			ss = new SppSprites("/imgs/updown.spp");
			arrows[0] = ss.getImage(0, 0x74333333, true);
			arrows[1] = ss.getImage(0, 0x642222FF, true);
			arrows[2] = ss.getImage(1, 0x74333333, true);
			arrows[3] = ss.getImage(1, 0x642222FF, true);
			
			ss = new SppSprites("/imgs/explode_frames.spp");
			// The array is sized from the sprite file, so the number of explosion frames follows
			// the resource.
			explodeFrames = new Image[ss.getFrameCount()];
			for (int i = 0; i < ss.getFrameCount(); i++) {
				explodeFrames[i] = ss.getImage(i, 0, false);
			}
			
			jalnerixFrames[0] = (new SppSprites("/imgs/zillytop.spp")).
			getImage(0, 0, false);
			ss = new SppSprites("/imgs/jalnerix.spp");
			// Five tints fill slots 1 to 5, one per jalnerixColors entry, because slot 0 is the
			// untinted top frame.
			for (int i = 0; i < 5; i++) {
				jalnerixFrames[i + 1] = ss.getImage(0, jalnerixColors[i], true);
			}
			
			// The shot sprite is loaded again here to make one tinted copy per shotColors entry.
			ss = new SppSprites("/imgs/shot.spp");
			for (int i = 0; i < 5; i++) {
				shotFrames[i] = ss.getImage(0, shotColors[i], true);
			}
			
			ss = new SppSprites("/imgs/antizilly_turn.spp");
			for (int i = 0; i < 2; i++) {
				antizillyTurnFrames[i] = ss.getImage(i, 0, false);
			}
		} catch (Exception e) {
			System.err.println("Can't load graphics");
			e.printStackTrace();
		}
		startGame();
		System.gc();
	}

	/**
	 * On the first call it asks whether to enable sound, with OK sending 29 (on) and cancel
	 * sending 30 (off). actionPerformed then clears firstRun and calls startGame again, which
	 * starts the looping title sound and shows the ComicsScreen.
	 */
	public void startGame() {
		if (firstRun) {
			new DialogCanvas(this, GameSettings.localize(
					"menu.sound-start-title"), GameSettings.localize(
							"menu.sound-start-text"), GameSettings.localize(
									"menu.ok"), GameSettings.localize("menu.cancel"), this, 
									29, 30, true, false, false);
		} else {
			if (GameSettings.soundEnabled) {
				queueSound(0, true);
				playPendingSound();
			}
			new ComicsScreen(this);
		}
	}

	/**
	 * The sound item shows the opposite action: with sound on, it reads sound-off and sends 30,
	 * and with sound off it reads sound-on and sends 29.
	 */
	final void showMainMenu() {
		if (GameSettings.soundEnabled) {
			queueSound(0, true);
			playPendingSound();
		}
		MenuCanvas menu = new MenuCanvas(this, new String[] {
			GameSettings.localize("menu.game"),
			GameSettings.localize(
					GameSettings.soundEnabled ?
							"menu.sound-off" 
							: "menu.sound-on"),
			GameSettings.localize("menu.help"),
			GameSettings.localize("menu.quit")	
		}, new int[] {
			SHOW_GAME_MENU, GameSettings.soundEnabled ?
					30
					: 29, SHOW_HELP, EXIT
		}, this, mainMenuSelection, EXIT);
		Display.getDisplay(this).setCurrent(menu);
	}
	
	/**
	 * A positive highscore shows the upload question instead of the menu; every call in this class
	 * passes -1. Continue and replay get a null label when GameSettings reports no saved game or
	 * replay.
	 */
	final void showGameMenu(int highscore) {
		if (GameSettings.soundEnabled) {
			queueSound(0, true);
			playPendingSound();
		}
		// Clearing this stops pauseApp and destroyApp from pausing or saving a game that has
		// ended.
		currentScreen = null;
		if (highscore > 0) {
			String msg = GameSettings.localize("menu.best-res");
			// For example, 1234567 points gives 1'234'567 in place of ${POINTS}.
			msg = replaceParam(
					msg, "${POINTS}", JalnerixMidlet.scoreToString(highscore)
			);
			new DialogCanvas(this, null, 
					msg, GameSettings.localize("menu.upload"), 
					GameSettings.localize("menu.not-upload"), this, 
					UPLOAD_SCORE, GAME_OVER_MENU_BACK, true, false, true);
			return;
		}
		MenuCanvas menu = new MenuCanvas(this, new String[] {
			GameSettings.hasSavedGame ? GameSettings.localize("menu.continue") :
				null,
			GameSettings.localize("menu.newgame"),
			GameSettings.localize("menu.highscores"),
			GameSettings.hasReplay ? 
					GameSettings.localize("menu.replay") :  null,
			GameSettings.localize("menu.back")	
		}, new int[] {
			GAME_CONTINUE, GAME_NEW, SHOW_HIGHSCORES,
			GAME_REPLAY, TO_MAIN_MENU	
		}, this, gameMenuSelection, TO_MAIN_MENU);
		Display.getDisplay(this).setCurrent(menu);
	}
	
	/**
	 * The cached table is used only when it is allowed and non-empty, and then no pending request
	 * is set. In every case the wait canvas is shown before the thread starts.
	 */
	private void startHighscoreRequest(boolean allowCache) {
		cancelled = false;
		uploading = true;
		setPendingMidlet(allowCache && GameSettings.rankNames.length != 0 
				? null : this);
		useCache = allowCache;
		new Thread(this).start();
	}

	/**
	 * The network is used unless a cached table is allowed and present. With a score and a
	 * non-empty name, the score is registered and then submitted, and a failed register asks for
	 * another name and stops. Otherwise only the rank table is queried. The results are copied
	 * into GameSettings and then formatted.
	 */
	public void run() {
        try {
        	if (!useCache || GameSettings.rankNames.length == 0) {
    			ScoreClient sc = new ScoreClient(GameSettings.playerName, 
    	        		GameSettings.highScore, GameSettings.highScoreCounts, this);
    			if (GameSettings.highScore > 0 && 
    					!GameSettings.playerName.equals("")) {
    				if (sc.register()) {
    					if (cancelled) {
    						uploading = false;
    						return;
    					}
    					sc.submitScore();
    				} else {
    					new TextInputCanvas(this, 
    					GameSettings.localize("menu.inp-name-title"),
    					GameSettings.localize("menu.inp-name-exists"), 
    					GameSettings.localize("menu.inp-name-ok"), 
    					GameSettings.localize("menu.inp-name-cancel"),
    					this, NAME_INPUT_OK, NAME_INPUT_CANCEL, 
    					GameSettings.playerName, 1, 10);
    					uploading = false;
    					return;
    				}
    			} else {
    				if (cancelled) {
    					uploading = false;
    					return;
    				}
    				if (!sc.queryRank()) {
    					throw new IOException("Bad table request");
    				}
    			}
    			if (cancelled) {
    				uploading = false;
					return;
				}
    			GameSettings.rankNames = sc.names;
    			GameSettings.rankScores = sc.scores;
    			GameSettings.playerIndex = sc.myIndex;
    			GameSettings.playerRank = sc.myRank;
        	}
        	// For a three-row table with myIndex 2 and myRank 57, the rows are 1. and 2., then
        	// "... ----- -> 57." for the player. A rank of -1 prints spaces in place of a number,
        	// and myRank 3 just adds the arrow.
        	String[] names = GameSettings.rankNames;
        	int[] scores = GameSettings.rankScores;
        	int myIndex = GameSettings.playerIndex;
        	int myRank = GameSettings.playerRank;
        	String text = "";
        	for (int i = 0; i < names.length; i++) {
        		int rank = i + 1;
        		if (myIndex == i) {
        			if (myRank > rank || myRank == -1) {
        				rank = myRank;
        				text += "... \n ----- \n";
        			}
        			text += "-> ";
        		}
        		if (rank > 0) {
        			text += rank + ". ";
        		} else {
        			text += "   ";
        		}
        		text += names[i].toUpperCase() + " \n #HL# " +
        				JalnerixMidlet.scoreToString(scores[i]) + 
        				"#/HL#" + " \n";
        		
        		if (i < names.length - 1) {
        			text += "----- \n";
        		}
        	}
        	if (!cancelled) {
        		new DialogCanvas(this, 
        				GameSettings.localize("menu.high-title"),
        				text, 
        				GameSettings.localize("menu.high-reload"), 
        				GameSettings.localize("menu.back"), this, 
        				RELOAD_HIGHSCORES, HIGHSCORES_BACK, 
        				false, false, true);
        	}
        } catch (Throwable e) {
        	// The error text is the upper-cased class name plus the message when there is one, and
        	// it fills ${REASON}.
        	String error = e.getClass().getName().toUpperCase();
        	if (e.getMessage() != null && !e.getMessage().equals("")) {
        		error += " - " + e.getMessage().toUpperCase();
        	}
        	if (!cancelled) {
        		new DialogCanvas(this, GameSettings.localize(
    				"menu.upload-error-title"), 
    				replaceParam(GameSettings.localize(
    				"menu.upload-error-msg"), "${REASON}", error), 
    				GameSettings.localize("menu.back"), 
    				GameSettings.localize("menu.high-help"),
    				this, UPLOAD_ERROR_BACK, 
    				UPLOAD_SHOW_HELP, true, true,
					true);
        	}
        }
        // This resets all three flags once processing finishes; the early returns above reset only
        // uploading.
        pendingMidlet = null;
        hasPendingMidlet = false;
        uploading = false;
	}
	
	/**
	 * Pausing is passed to the running game so it can show its pause state.
	 */
	protected void pauseApp() {
		if (currentScreen != null) {
			currentScreen.showPause();
		}
	}

	/**
	 * The game is saved before the settings; EXIT also ends here through this method.
	 */
	protected void destroyApp(boolean arg0) {
		if (currentScreen != null) {
			currentScreen.saveGame();
		}
		
		GameSettings.saveSettings();
		notifyDestroyed();
	}

	public static BitmapFont getFont() {
		return font;
	}

	/**
	 * Dispatches every command id from the menus and dialogs. It returns the source for all
	 * commands except SHOW_HELP, which returns null.
	 */
	public Object actionPerformed(int command, 
			Object source, Object returnedValue) {
		switch (command) {
		case SHOW_GAME_MENU:
			// mainMenuSelection and gameMenuSelection keep command ids that are passed back to
			// MenuCanvas when these menus are rebuilt.
			mainMenuSelection = SHOW_GAME_MENU;
			gameMenuSelection = 0;
			showGameMenu(-1);
			break;
		case UPLOAD_SCORE:
			new TextInputCanvas(this, 
					GameSettings.localize("menu.inp-name-title"),
					GameSettings.localize("menu.inp-name-msg"), 
					GameSettings.localize("menu.inp-name-ok"), 
					GameSettings.localize("menu.inp-name-cancel"),
					this, NAME_INPUT_OK, NAME_INPUT_CANCEL, 
					GameSettings.playerName, 1, 10);
			break;
		case GAME_OVER_MENU_BACK:
			showGameMenu(-1);
			break;
		case HELP_CLOSE:
			showMainMenu();
			break;
		case HIGHSCORES_BACK:
			showGameMenu(-1);
			break;
		case UPLOAD_ERROR_BACK:
			showGameMenu(-1);
			break;
		case NAME_INPUT_OK:
			// The trimmed name is stored first because run registers GameSettings.playerName.
			GameSettings.playerName = ((String) returnedValue).trim();
			startHighscoreRequest(false);
			break;
		case NAME_INPUT_CANCEL:
			showGameMenu(-1);
			break;
		case SHOW_HIGHSCORES:
			gameMenuSelection = SHOW_HIGHSCORES;
			if (!uploading) {
				// Viewing may reuse the cached table; RELOAD_HIGHSCORES below always asks the
				// network.
				startHighscoreRequest(true);
			} else {
				showUploadWait();
			}
			break;
		case RELOAD_HIGHSCORES:
			if (!uploading) {
				startHighscoreRequest(false);
			} else {
				showUploadWait();
			}
			break;
		case SHOW_HELP:
			mainMenuSelection = SHOW_HELP;
			showHelpText("/i18n/help", false);
			return null;
		case UPLOAD_SHOW_HELP:
			showHelpText("/i18n/upload_help", true);
			break;
		case EXIT:
			mainMenuSelection = EXIT;
			destroyApp(true);
			break;
		case GAME_NEW:
			gameMenuSelection = 0;
			MenuCanvas difMenu = new MenuCanvas(this, new String[] {
				GameSettings.localize("menu.dif-easy"),
				GameSettings.localize("menu.dif-normal"),
				GameSettings.localize("menu.dif-hard"),
				GameSettings.localize("menu.dif-back")
			}, new int[] {
				GAME_NEW_EASY, GAME_NEW_NORMAL, GAME_NEW_HARD,
				DIFFICULTY_BACK
			}, this, GAME_NEW_NORMAL, DIFFICULTY_BACK);
			Display.getDisplay(this).setCurrent(difMenu);
			break;
		case DIFFICULTY_BACK:
			showGameMenu(-1);
			break;
		case GAME_NEW_NORMAL:
			// The last argument is 0, 1 or 2 for easy, normal or hard, as in the three cases.
			currentScreen = new GameCanvas(this, false, false, 1);
			Display.getDisplay(this).setCurrent(currentScreen);
			break;
		case GAME_NEW_EASY:
			currentScreen = new GameCanvas(this, false, false, 0);
			Display.getDisplay(this).setCurrent(currentScreen);
			break;
		case GAME_NEW_HARD:
			currentScreen = new GameCanvas(this, false, false, 2);
			Display.getDisplay(this).setCurrent(currentScreen);
			break;
		case GAME_REPLAY:
			gameMenuSelection = command;
			// The replay screen is shown without being stored in currentScreen.
			Display.getDisplay(this).setCurrent(
					new GameCanvas(this, true, false, -1));
			break;
		case UPLOAD_WAP_LINK:
			try {
				// This command is offered only when wapLink is non-null.
				platformRequest(wapLink);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			break;
		case TO_MAIN_MENU:
			showMainMenu();
			break;
		case GAME_CONTINUE:
			gameMenuSelection = 0;
			// The second flag is true only here, for continuing a saved game.
			Display.getDisplay(this).setCurrent(
					currentScreen = new GameCanvas(this, 
							false, true, -1));
			break;
		case CANCEL_HIGHSCORE_UPLOAD:
			// The flag is set before the connection is closed, so the request thread drops its
			// result and shows no dialog.
			cancelled = true;
			canvas.repaint();
			pendingMidlet = null;
			ScoreClient.closeConnection();
			showGameMenu(-1);
			break;
		// Command 30 turns sound off. During the first run it answers the start dialog and
		// continues startup; otherwise the menu item is switched to 29 with the sound-on label.
		case 30:
			setSoundEnabled(false);
			if (firstRun) {
				firstRun = false;
				startGame();
			} else {
				((MenuCanvas) source).updateItem(30, 29, 
						GameSettings.localize("menu.sound-on"));
			}
			break;
		// Command 29 mirrors 30: it turns sound on and switches the item back to 30 with the
		// sound-off label.
		case 29:
			setSoundEnabled(true);
			if (firstRun) {
				firstRun = false;
				startGame();
			} else {
				((MenuCanvas) source).updateItem(29, 30, 
						GameSettings.localize("menu.sound-off"));
			}
			break;
		}
		
		return source;
	}

	/**
	 * The wait dialog has only OK, which sends HIGHSCORES_BACK and so returns to the game menu.
	 */
	private void showUploadWait() {
		new DialogCanvas(this, GameSettings.localize(
				"menu.upload-error-title"), 
				GameSettings.localize("menu.upload-wait"),
				GameSettings.localize("menu.ok"), null, this, 
				HIGHSCORES_BACK, 0, true, true, false);
	}

	/**
	 * Each call also shows the shared canvas in full screen, so starting a request always shows
	 * the wait screen first.
	 */
	private void setPendingMidlet(JalnerixMidlet midlet) {
		this.pendingMidlet = midlet;
		if (this.pendingMidlet == null) {
			hasPendingMidlet = false;
		} else {
			hasPendingMidlet = true;
		}

		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	}

	final Canvas getCanvas() {
		canvas.setFullScreenMode(true);
		return canvas;
	}
	
	/**
	 * Reads the resource as readUTF strings until available() reports zero. In the main help only
	 * the first line containing ${VERSION} gets the version filled in. The upload help closes to
	 * the game menu through HIGHSCORES_BACK, and the main help closes to the main menu through
	 * HELP_CLOSE.
	 */
	private void showHelpText(String filename, boolean isUploadBack) {
		try {
			String dialogText = "";
			InputStream helpStream = this.getClass().getResourceAsStream(
					filename);
			if (helpStream == null) {
				throw new IOException("Bad file name: " + filename);
			}
			DataInputStream helpReader = new DataInputStream(helpStream);
			String version = "1.2.0";
			boolean replaced = false;
			while (helpReader.available() > 0) {
				String line = helpReader.readUTF();
				if (!replaced && !isUploadBack) {
					String oldLine = line;
					line = replaceParam(line, 
							"${VERSION}", version);
					if (!oldLine.equals(line)) { 
						replaced = true;
					}
				}
				
				dialogText += line;
			}
			helpReader.close();
			String menuItem = null;
			int additionalBackcommand = 0;
			if (!isUploadBack && wapLink != null) {
				menuItem = GameSettings.localize("menu.more-games");
				additionalBackcommand = UPLOAD_WAP_LINK;
			}
			new DialogCanvas(this, GameSettings.localize(
					"menu.help-title"),
					dialogText,
					GameSettings.localize("menu.help-close"),
					menuItem, this, 
					isUploadBack ? HIGHSCORES_BACK 
							: HELP_CLOSE, additionalBackcommand,
							false, isUploadBack, true);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static private final char[] digits = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
	};
	
	/**
	 * Writes value right-aligned into strBuff from offset to offset + maxNumberLength - 1. With
	 * precision -1 it stops after the last significant digit; otherwise it writes exactly
	 * precision digits, with leading zeros. For 42 with offset 0 and length 5, precision -1 gives
	 * "   42" and precision 3 gives "  042".
	 */
	public static void intToStr(int value, char[] strBuff, int precision,
			int offset, int maxNumberLength) {
		boolean noLimits = precision == -1;
		if (noLimits) {
			precision = maxNumberLength;
		}
		int i;
		for (i = 0; i < precision; i++) {
			// Math.abs lets negative values produce digits, but no minus sign is written.
			int digit = Math.abs(value % 10);
			strBuff[offset + maxNumberLength - 1 - i] = 
				JalnerixMidlet.digits[digit];
			value /= 10;
			if (value == 0 && noLimits) {
				break;
			}
		}
		// After a break i + 1 digits were written, else precision digits; the blanks go left of them.
		for (int j = offset + maxNumberLength - Math.min(i + 1, precision) - 1; j >= offset; j--) {
			strBuff[j] = ' ';
		}
	}
	
	/**
	 * Every occurrence is replaced, and each search starts again from the beginning of the edited
	 * text.
	 */
	public static String replaceParam(String string, 
			String param, String value) {
		StringBuffer str = new StringBuffer(string);
		int paramPos = str.toString().indexOf(param);
		while (paramPos != -1) {
			str.delete(paramPos, paramPos + param.length());
			str.insert(paramPos, value);
			paramPos = str.toString().indexOf(param);
		}
		return str.toString();
	}

	
	/**
	 * Row 0 holds MIME types and row 1 holds the file endings at the same index.
	 */
	static private final String[][] audioTypes = new String[][] {
		{"audio/midi", "audio/amr", "audio/wav"}, {".mid", ".amr", ".wav"}
	};
	
	/**
	 * For example, "/snds/title.mid" gives "audio/midi". An unknown ending throws, and since the
	 * static block below calls this, that would fail class initialisation.
	 */
	public static String getContentTypeAudioFile(String fileName) {
		for (int k = 0; k < 3; k++) {
			if (fileName.endsWith(audioTypes[1][k])) {
				return audioTypes[0][k];
			}
		}
		throw new IllegalArgumentException(
				"Bad audio file name (" 
				+ fileName + ")");
	}

	/**
	 * The array index is the sound id used by queueSound and requestSound; index 0 is the title
	 * sound that queueSound loops.
	 */
	static final private String[] soundFiles = new String[] {
		"/snds/title.mid",
		"/snds/toaster.mid",
		"/snds/bonus_taken.mid",
		"/snds/bonus_appears.mid",
		"/snds/ziller.mid",
		"/snds/z-bomb.mid",
		"/snds/zarmageddon.mid",
		"/snds/zillion.mid",
		"/snds/loose.mid",
		"/snds/win.mid"	
	};
	
	static private String[] soundTypes = new String[soundFiles.length];
	static {
		for (int i = 0; i < soundTypes.length; i++) {
			soundTypes[i] = JalnerixMidlet.getContentTypeAudioFile(soundFiles[i]);
		}
	}
	
	/**
	 * Only one Player exists at a time, and loadedSoundIndex records which sound it holds.
	 * soundData keeps each resource's bytes, so switching back to a sound builds a new Player
	 * without reading the resource again.
	 */
	static private int loadedSoundIndex = -1;
	static private Player currentPlayer = null;
	static private byte[][] soundData = new byte[soundFiles.length][];
	static private int pendingSound = -1;
	static private boolean loopSound = false;
	/**
	 * Returns the cached player for the same index; otherwise it closes the old one and builds a
	 * new one from the cached or freshly read bytes. Any failure turns sound off and returns null.
	 */
	static public Player getPlayer(int index) {
		final String file = soundFiles[index];
		
		try {			
	        byte data[];
			if (loadedSoundIndex == index) {
				return currentPlayer;
			}
			if (currentPlayer != null) {
				currentPlayer.close();
				loadedSoundIndex = -1;
				currentPlayer = null;
			}
			if ((data = soundData[index]) == null) {
				final InputStream soundStream = JalnerixMidlet.class
						.getResourceAsStream(file);

				if (soundStream == null) {
					throw new IOException("Can't read sound from file: " 
							+ file);
				}
				// The whole resource is read, using available() as its length.
				final int len = soundStream.available();
				data = new byte[len];
				soundData[index] = data;
				new DataInputStream(soundStream).readFully(data);
				soundStream.close();
			}
           	currentPlayer = Manager.createPlayer(
           			new ByteArrayInputStream(data), 
           			soundTypes[index]);
           	loadedSoundIndex = index;
           	return currentPlayer;
        } catch (Exception e) {
        	System.err.println("Can't create player, sound index is "
        			+ pendingSound + " file " + file);
           	e.printStackTrace();
           	setSoundEnabled(false);
        }
		return null;
	}
	
	/**
	 * Plays the pending index once and then clears it, or drops it when sound is off. A player
	 * that is already running is stopped and rewound so the sound restarts from its beginning.
	 */
	static void playPendingSound() {
		if (!GameSettings.soundEnabled) {
			pendingSound = -1;
			return;
		}
		if (pendingSound == -1) {
			return;
		}
		try {			
           	Player player = getPlayer(pendingSound);
           	if (player.getState() == Player.STARTED) {
           		try {
           			player.stop();
           			player.setMediaTime(0);
           		} catch (Exception e) {
           		}
           	}
           	if (loopSound) {
           		// A loop count of -1 makes the player repeat indefinitely.
           		player.setLoopCount(-1);
           	}
           	player.realize();
           	player.prefetch();
           	player.start();
        } catch (Exception e) {
           	System.err.println("Can't play sound: "
        			+ pendingSound + " (" + soundFiles[pendingSound] + ")");
           	e.printStackTrace();
        }
        pendingSound = -1;
	}
	
	static void requestSound(int index) {
		queueSound(index, false);
	}
	
	/**
	 * A non-looping request is always taken, while a looping one is taken only when no player
	 * exists or the last request was not a loop. Of several requests, the highest index stays
	 * pending: after 2 then 5 then 1, sound 5 plays.
	 */
	static private void queueSound(int index, boolean isLoop) {
		if (!isLoop || currentPlayer == null 
				|| !loopSound && isLoop) {
			loopSound = isLoop;
			// a higher sound index takes priority
			if (index > pendingSound) {
				pendingSound = index;
			}
		}
	}

	/**
	 * Turning sound off closes the player and forgets its index; turning it on starts the looping
	 * title sound at once.
	 */
	static private void setSoundEnabled(boolean enabled) {
		GameSettings.soundEnabled = enabled;
		if (!enabled) {
			if (currentPlayer != null) {
				currentPlayer.close();
				currentPlayer = null;
				loadedSoundIndex = -1;
			}
		} else {
			queueSound(0, true);
			playPendingSound();
		}
	}
	
	/**
	 * Inserts an apostrophe before every third digit counted from the right, so 1234567 becomes
	 * "1'234'567" and 999 stays "999".
	 */
	static public String scoreToString(int score) {
		String strScore = score + "";
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < strScore.length(); i++) {
			int j = strScore.length() - i - 1;
			if (i % 3 == 0 && i > 0) {
				strBuf.insert(0, '\'');
			}
			strBuf.insert(0, strScore.charAt(j));
		}
		return strBuf.toString();
	}
	
	final static int scoreSteps[] = new int[]{
		5, 10, 25,
		50, 100, 250,
		500, 1000, 2500,
		5000, 10000, 15000,
		30000, 50000, 75000,
		125000, 250000, 1000000
	};

	String getLoadingText() {
		return loadingText;
	}

	/**
	 * These getters expose the request state that startHighscoreRequest and run set and that the
	 * cancel command changes.
	 */
	boolean hasPendingMidlet() {
		return hasPendingMidlet;
	}

	boolean isCancelled() {
		return cancelled;
	}
	
	String getCancelText() {
		return cancelText;
	}

	JalnerixMidlet getPendingMidlet() {
		return pendingMidlet;
	}

	/**
	 * Only pendingMidlet is cleared here; hasPendingMidlet keeps its value until run finishes or
	 * setPendingMidlet is called.
	 */
	void clearPendingMidlet() {
		pendingMidlet = null;
	}
}
