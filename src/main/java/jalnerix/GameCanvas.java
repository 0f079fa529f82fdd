/*
 * Runs one game session on a MIDP canvas. It lays out a 14 by 18 board, advances the simulation in
 * run() and draws it in paint(); each paint queues run() through Display.callSerially, and run()
 * ends with repaint(), so the two alternate frame by frame. The board lives in the packed cells
 * array, and column growth, falling groups, shots, coins, the bonus item and the laser all read
 * and write it on row, slow and animation ticks scaled by the measured frame rate. Positions are
 * held in thousandths of a pixel. The same state is written to and read back from a record store
 * for saved games, and sampled into a ring of 100 frames that can be stored as the best replay and
 * played back in gameMode 2.
 */
package jalnerix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.BitmapFont;
import unnamed.SppSprites;
import unnamed.WrappedText;

/**
 * Manages all the gameplay, input and display routines.
 */
final public class GameCanvas extends Canvas implements Runnable {

    /**
     * Owning midlet; paint uses it to reach the Display that queues run(), and exitGame hands
     * control back through it.
     */
    private JalnerixMidlet midlet;

    /**
     * Start, in milliseconds, of the window over which frames are counted; run() moves it forward
     * each time more than a second has passed.
     */
    private long lastFpsTime = System.currentTimeMillis();

    /** Measured frames per second; all speeds are scaled by it. */
    private int framesPerSecond = 50;
    /**
     * Frames counted since lastFpsTime, compared with framesPerSecond to correct the estimate once
     * a second.
     */
    private int frameCounter = 0;

    /**
     * Bitmap font shared through the midlet, used for all text and as the line height in every
     * layout calculation.
     */
    private BitmapFont font = JalnerixMidlet.getFont();

    /** Cell size in pixels. */
    private int cellSize;

    /** Game zone position. */
    private int originX;
    /**
     * paint translates to this point, so all board drawing uses board pixels and the score bar
     * sits at negative y just above the board.
     */
    private int originY;

    /** Game zone size in pixels. */
    private int boardWidth;
    private int boardHeight;

    /**
     * Size of the off-screen image: the board width, and the board height plus one cell for the
     * ground row drawn below the board.
     */
    private int bufferWidth;
    private int bufferHeight;

    /** Cell size in thousandth of pixels. */
    private int cellUnits;

    /** Initial vertical offset of a freshly grown jalnerix. */
    private int moveLimit;
    /**
     * Drawing subtracts halfCell from a cell's stored offset, so a stored offset of halfCell draws
     * a jalnerix exactly in its cell and larger offsets draw it lower.
     */
    private int halfCell;
    /**
     * moveLimit in thousandths of a pixel, the distance unit used to time the ship's glide between
     * columns.
     */
    private int moveLimitScaled;

    /**
     * Number of whole background tiles across and down, and the tile size, cached for the
     * background loop in paint.
     */
    private int bgTilesX;
    private int bgTilesY;
    private int bgTileWidth;
    private int bgTileHeight;

    /** Number of cells on the board (14 x 18). */
    private int gridSize;
    /**
     * Index of the last row (17) and of its first cell (17 * 14 = 238); jalnerix grown from landed
     * coins go into this row.
     */
    private int bottomRow;
    private int bottomCellIndex;

    /** Each cell: jalnerix type in the top three bits, vertical offset in the low five bits. */
    private byte[] cells;
    /**
     * Per cell countdown, in animation ticks, until the jalnerix's type steps up. A negative value
     * means the next animation tick acts on the cell.
     */
    private short[] cellTimers;

    /**
     * Time, in milliseconds, at which the current run() call started; it feeds the frame-rate
     * window and the delays stored with replay samples.
     */
    private long frameTime = -1L;
    /**
     * Time of the previous replay sample, or -1 before the first, so the first sample stores a
     * delay of 0.
     */
    private long replayTime = -1L;

    /** Row of the growing jalnerix of every column, or -1. */
    private byte[] columnTopRow;
    /**
     * Per column, row ticks left before the column adds a jalnerix above its top one; refilled
     * from rowDelay and counted down only while the top jalnerix rests.
     */
    private int[] columnCooldowns;
    /**
     * Per column, row ticks left before a resting type 7 jalnerix at the column top throws a new
     * coin.
     */
    private int[] columnTimers;
    /**
     * Per column, the lowest row of a group falling after a hit, or -1 when nothing falls there;
     * rows from here upward are left out of the static layer.
     */
    private byte[] fallRow;
    /**
     * Per column, the row the falling group lands on; every jalnerix reaching it explodes and adds
     * one to the combo.
     */
    private byte[] landRow;
    /**
     * Per column, how many rows the fall loop and paint cover upward from fallRow; it shrinks as
     * each landed jalnerix is removed.
     */
    private byte[] fallStep;
    /**
     * Per column, zillies exploded by the current landing, used as an index into
     * JalnerixMidlet.scoreSteps, or -1 when no combo is pending.
     */
    private byte[] fallCombo;

    /**
     * Ship center in thousandths of a pixel; swingVelocity is its speed per frame at 30 fps, and
     * minX and maxX bound the center in pixels half a cell in from either edge.
     */
    private int shipX;
    private int shipImageWidth;
    private int shipImageHeight;
    private int swingVelocity = 0;
    private int minX;
    private int maxX;
    private int swingOffset;
    /**
     * Center of a column, in thousandths of a pixel, toward which the ship eases once the
     * direction key is released.
     */
    private int targetX;

    private boolean leftPressed = false;
    private boolean rightPressed = false;

    /**
     * Width of a shot image in pixels; shots are drawn centered on their position.
     */
    private int shotWidth;
    /**
     * Three shot slots. shotState is 0 for an idle slot, 1 for a plain shot, 2 for a shot fired
     * after its slot took the bonus, and 3 for a bouncing shot on a timer; shotPhase is the state
     * the slot fires with next.
     */
    private int[] shotVelocityX = new int[3];
    private int[] shotVelocityY = new int[3];
    private int[] shotX = new int[3];
    private int[] shotY = new int[3];
    private byte[] shotState = new byte[3];
    /**
     * Frame index into JalnerixMidlet.shotFrames; it cycles through five images while shotPhase is
     * above 1.
     */
    private byte[] shotFrame = new byte[3];
    /**
     * Index of the last cell a shot was tested against, so a shot acts on a cell once while
     * passing through it; -1 when unset.
     */
    private int[] shotLastCell = new int[3];
    private byte[] shotPhase = new byte[3];
    /**
     * Slow ticks left before a state 3 shot returns to the ship, or -1.
     */
    private int[] shotTimer = new int[3];
    /**
     * Stack of idle slots: entries from activeShotCount up to 2 hold slot numbers, lower entries
     * hold -1, and the next shot fired takes entry 2. With all three idle it is {0, 1, 2}; after
     * one shot it is {-1, 0, 1}.
     */
    private byte[] freeShotSlots = new byte[3];
    private int activeShotCount = 0;
    /**
     * Range of a shot's center in thousandths of a pixel, half a shot width in from each wall; a
     * shot reaching a limit is clamped there and bounces.
     */
    private int shotMinX;
    private int shotMaxX;

    private int coinWidth;
    /**
     * Six coin slots in thousandths of a pixel; coinCount is the number in the air and coinMinX
     * and coinMaxX are the wall limits for a coin's center.
     */
    private int[] coinVelocityX = new int[6];
    private int[] coinVelocityY = new int[6];
    private int[] coinX = new int[6];
    private int[] coinY = new int[6];
    private byte[] coinActive = new byte[6];
    private int coinMinX;
    private int coinMaxX;
    private int coinCount = 0;

    /**
     * One generator, seeded with the start time and shared by every instance, for ground shake,
     * spawns, spreads and chances.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * UFO top-left corner and velocity in thousandths of a pixel, the velocity per frame at 30
     * fps.
     */
    private int ufoPosX;
    private int ufoPosY;
    private int ufoVelX;
    private int ufoVelY;
    private int ufoWidth;
    private int ufoHeight;

    /**
     * Passed with the matching entries of ufoLightIndices to SppSprites.getImage to build the two
     * warning-light images.
     */
    private int[] ufoLightCodes = { 0xC0FF0000, 0xA0FF0000 };
    private int[] ufoLightIndices = { 0, 1 };
    private Image[] ufoLights = new Image[ufoLightCodes.length];

    /** 0 = UFO falling, 1 = UFO exploding, 2 = ship arriving, 3 and above = playing. */
    private int gamePhase = 0;
    /**
     * Light image index times 1000, or -1 once the lights stop; paint divides by 1000 to choose
     * the image.
     */
    private int ufoLightPhase = 0;
    /**
     * UFO explosion progress in thousandths of a frame, or -1 when not exploding; the four entries
     * of ufoExplosionFrames are the frame counters of the four explosion sprites.
     */
    private int ufoExplosionPhase = 0;
    private int[] ufoExplosionFrames = new int[4];

    /**
     * Ring of four cell explosions: frame index (-1 when free) and the cell's column and row;
     * addExplosion writes at explosionWriteIndex and overwrites the oldest.
     */
    private byte[] explosionFrames;
    private byte[] explosionX;
    private byte[] explosionY;
    private int explosionWriteIndex;

    private int explosionWidth;
    private int explosionHeight;

    /**
     * Rail tiles: count rounded up to cover the board, tile width, and a left offset that centers
     * the row so any overhang is split between both sides.
     */
    private int railTileCount;
    private int railTileWidth;
    private int railOffsetX;

    /**
     * Cleared when the off-screen image can't be created; paint then redraws the static layer
     * straight to the screen every frame.
     */
    private boolean useBuffer = true;
    private Image bufferImage;
    private Graphics bufferGraphics;

    /** True once the static background has been drawn into the buffer. */
    private boolean bufferValid = false;

    /**
     * Accumulators for the row, animation and slow ticks, each raised per frame by an amount
     * divided by framesPerSecond so the ticks keep pace with real time.
     */
    private int rowTimer = 0;
    private int animTimer = 0;
    private int slowTimer = 0;
    /**
     * Set by applyDifficulty: animSpeed feeds the animation tick, pieceDropRate scales rowDelay.
     */
    private int animSpeed;
    private int pieceDropRate;

    /**
     * Speed ratio per difficulty (easy, normal, hard): 2/3, 1 and 3/2. applyDifficulty multiplies
     * animSpeed by it and divides the delays by it.
     */
    private static final int[] speedNumerators = { 2, 1, 3 };
    private static final int[] speedDenominators = { 3, 1, 2 };

    /**
     * A type 7 coin spawn waits minRespawnDelay plus a random amount below respawnJitter row
     * ticks.
     */
    private int minRespawnDelay;
    private int respawnJitter;

    /**
     * Animation ticks a cell waits at a type before it steps up, picked by the type being left, so
     * a type 1 cell waits 10 ticks before it becomes type 2.
     */
    private static final int[] levelDelays = { 10, 15, 20, 25, 25 };

    /**
     * Replay ring of 100 frames of 341 bytes and 24 ints each. While playing, replayWriteIndex is
     * the next slot to fill; during playback it is the next frame to show. replayCount is the
     * number of frames held, at most 100.
     */
    private boolean replayEnabled = true;
    private int replayWriteIndex = 0;
    private int replaySampleTimer = 0;
    private int replayCount = 0;
    private byte[][] replayFrames;
    private int[][] replayStates;

    /** 1 = playing, 2 = showing the best replay. */
    private int gameMode = 0;
    /**
     * Frames the ship has to arrive after the UFO explodes, counted down while gamePhase is 2; -1
     * before that.
     */
    private int arrivalTimer;

    /**
     * Popup texts and their pixel widths: first one entry per score step holding the step's value,
     * so a combo count can index it directly, then the six special labels.
     */
    private String[] labels = new String[JalnerixMidlet.scoreSteps.length + 6];
    private int[] labelWidths = new int[JalnerixMidlet.scoreSteps.length + 6];

    // Indices of the special labels, placed after the score step labels
    private byte bombLabelIndex = (byte) JalnerixMidlet.scoreSteps.length;
    private byte armLabelIndex = (byte) (bombLabelIndex + 1);
    private byte pointsLabelIndex = (byte) (armLabelIndex + 1);
    private byte zillerLabelIndex = (byte) (pointsLabelIndex + 1);
    private byte bonusLabelIndex = (byte) (zillerLabelIndex + 1);
    private byte zillionLabelIndex = (byte) (bonusLabelIndex + 1);

    /**
     * Four popups as cell column, cell row, label index, font color and remaining life in slow
     * ticks. Entry 0 belongs to showCenterPopup; entries 1 to 3 are reused in turn by showPopup
     * from popupSlot.
     */
    private int popupSlot = 1;
    private byte[] popupX = new byte[4];
    private byte[] popupY = new byte[4];
    private byte[] popupTextIndex = new byte[4];
    private byte[] popupColor = new byte[4];
    private byte[] popupLife = new byte[4];

    /**
     * score is the real total, displayedScore eases toward it on row ticks, scoreGained counts the
     * points of the current level for the end dialog, and scoreText holds the shown digits as ten
     * characters.
     */
    private int score = 0;
    private int displayedScore = 0;
    private int scoreGained = 0;
    private char[] scoreText = new char[10];

    /**
     * Bonus item: vertical offset within a cell in thousandths of a pixel, slow ticks left (-1
     * when absent), its cell, and the image size and offsets that center it in a cell.
     */
    private int bonusOffsetY;
    private int bonusTimer;
    private byte bonusCol;
    private byte bonusRow;
    private int bonusImageWidth;
    private int bonusImageHeight;
    private int bonusOffsetX;
    private int bonusOffsetYBase;

    /**
     * Laser: column (-1 when idle), last row each beam part acted on, and the beam centers in
     * thousandths of a pixel. laserDownY decreases toward row 0 and laserUpY increases toward the
     * bottom.
     */
    private byte laserColumn;
    private byte laserLastDownRow;
    private byte laserLastUpRow;
    private int laserDownY;
    private int laserUpY;
    private int beamWidth;
    private int beamHeight;

    /** Number of zillies on the board. */
    private int blockCount = 0;

    private String pauseLabel;
    private String continueLabel;
    private String breakLabel;
    private String replayLabel;
    private String savingLabel;
    private String bonusLevelLabel;
    private String looserLabel;
    private String scoreLabel;
    private String bonusPointsLabel;

    /** Message shown over the board, or null. */
    private String modeLabel;
    /**
     * Slow ticks the current modeLabel stays before the next message replaces it.
     */
    private int messageTimer;
    private String bonusLevelMessage;
    private String restartLabel;
    private String backLabel;

    /**
     * While menuShown is true run() skips the simulation and keys drive the dialog; the button
     * flags are set in keyPressed and acted on in run().
     */
    private boolean menuShown = false;
    private WrappedText messageBlock;
    private String leftButtonLabel;
    private String rightButtonLabel;
    private boolean leftButtonPressed;
    private boolean rightButtonPressed;

    /**
     * Dialog, score list, scroll bar and button bar geometry in board coordinates, computed by
     * showMenu and layoutButtons and read by paint.
     */
    private int buttonWidth;
    private int leftButtonTextX;
    private int rightButtonTextX;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int listOffsetX;
    private int listOffsetY;
    private int listWidth;
    private int listHeight;
    private int scrollOffsetX;
    private int scrollOffsetY;
    private int scrollWidth;
    private int scrollHeight;
    private int scrollBarX;
    private int buttonBarX;
    private int buttonBarY;
    private int buttonBarWidth;
    private int buttonBarHeight;
    private int scoreListHeight;
    /**
     * Index of the first visible score row, from 0 to scoreLeftLabels.length - visibleRows.
     */
    private int scrollPosition;
    private int visibleRows;
    private int listAreaHeight;

    /**
     * Per score step, how many combos scored at that step.
     */
    private int[] typeCounts = new int[JalnerixMidlet.scoreSteps.length];

    /** Number of twenty-point hits. */
    private int twentyPointHits = 0;
    /**
     * Score table rows: one per score step plus the twenty-point row, filled by showMenu;
     * scoreRightWidths right-aligns the counts.
     */
    private String[] scoreRightLabels = new String[typeCounts.length + 1];
    private String[] scoreLeftLabels = new String[typeCounts.length + 1];
    private int[] scoreRightWidths = new int[typeCounts.length + 1];

    /**
     * Set on menu frames from the time since the last frame-rate reset, so the scroll arrows swap
     * images about every half second.
     */
    private boolean arrowBlink = false;
    private int arrowWidth;
    private int arrowHeight;

    /**
     * gameLost and levelCleared end the round, bonusLevel marks the one-column bonus level,
     * shotLost records that its only shot is gone, and replayNeedsSave with showBestCombo drive
     * the best-combo message and the replay save.
     */
    private boolean gameLost = false;
    private boolean levelCleared = false;
    private boolean bonusLevel = false;
    private boolean shotLost = false;
    private boolean replayNeedsSave = false;
    private boolean showBestCombo = false;

    private String bestComboLabel = null;
    private String bestComboValue = null;

    /** Easy/normal/hard. */
    private int difficulty;
    /**
     * Slow ticks before the end dialog shows, set to 10 by levelComplete and -1 when idle;
     * resultDelay does the same for the best-combo message, armed by scoreColumn.
     */
    private int endDelay = -1;
    private int resultDelay = 0;
    private String hintText;

    /**
     * autoFire fires on a timer; wheelFrame and wheelFrameDelay animate the wheels; shotCooldown
     * only switches the cannon image; savedFramesPerSecond is restored by hideMenu; replayBuffer
     * is reused for every replay record.
     */
    private boolean autoFire = false;
    private int wheelFrame = 0;
    private int wheelFrameDelay = -1;
    private int shipSwingTime = framesPerSecond;
    private int autoFireTimer = 0;
    private int shotCooldown = 0;
    private int savedFramesPerSecond = 0;
    private byte[] replayBuffer = null;

    /**
     * replay selects playback mode 2, loadState restores the saved game over a freshly initialised
     * one, and level is the difficulty used unless the save holds another.
     */
    public GameCanvas(JalnerixMidlet g, boolean replay, boolean loadState, int level) {
        if (GameSettings.framesPerSecond > 0) {
            // Initial guess of the frame rate from the saved rate (15 gives 30); run()
            // corrects it once a second.
            framesPerSecond = (8 * GameSettings.framesPerSecond) / 4;
        } else {
            // With no saved rate the estimate starts high; the once-a-second correction in run()
            // brings it toward the real rate.
            framesPerSecond = 100;
        }
        midlet = g;
        difficulty = level;

        // The special labels fill the slots after the score steps; the two loops below measure the
        // width of every label.
        labels[bombLabelIndex] = GameSettings.localize("game.zbomb");
        labels[armLabelIndex] = GameSettings.localize("game.zarm");
        labels[bonusLabelIndex] = GameSettings.localize("game.bonus");
        labels[zillerLabelIndex] = GameSettings.localize("game.ziller");
        labels[zillionLabelIndex] = GameSettings.localize("game.zillion");
        labels[pointsLabelIndex] = "20";

        pauseLabel = GameSettings.localize("game.pause");
        continueLabel = GameSettings.localize("game.continue");
        scoreLabel = GameSettings.localize("game.score");
        breakLabel = GameSettings.localize("game.break");
        replayLabel = GameSettings.localize("game.replay");
        bonusLevelLabel = GameSettings.localize("game.bonuslevel");
        looserLabel = GameSettings.localize("game.looser");
        savingLabel = GameSettings.localize("game.saving");
        hintText = GameSettings.localize("game.hint-autoshot");
        bonusPointsLabel = GameSettings.localize("game.bonuspoints");
        bestComboLabel = GameSettings.localize("game.bestcombo");
        bonusLevelMessage = GameSettings.localize("game.bonuslevelmsg");
        restartLabel = GameSettings.localize("game.restart");
        backLabel = GameSettings.localize("game.back");

        int[] steps = JalnerixMidlet.scoreSteps;
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i] + "";
            labels[i] = step;
            labelWidths[i] = font.stringWidth(step);
        }
        for (int i = steps.length; i < labels.length; i++) {
            labelWidths[i] = font.stringWidth(labels[i]);
        }

        setFullScreenMode(true);

        font.clearOtherSheets(-1);

        // 14 columns times 18 rows; cell index is row * 14 + col throughout.
        gridSize = 252;
        // The first jalnerix image sets the cell size, and every board dimension below scales from
        // it.
        cellSize = JalnerixMidlet.jalnerixFrames[0].getWidth();
        cellUnits = 1000 * cellSize;
        halfCell = cellSize / 2;
        // A fresh jalnerix starts at offset 3 * halfCell, which draws it one full cell below its row,
        // and it rises to halfCell. The offset shares a byte with the type and must stay below 32,
        // so cellSize can be at most 21 (halfCell 10 gives 30).
        moveLimit = 3 * halfCell;
        moveLimitScaled = moveLimit * 1000;

        // 14 x 18 cells in zone
        boardWidth = 14 * cellSize;
        boardHeight = 18 * cellSize;

        // Center the board on screen, but keep at least one font line above it for the score bar.
        originX = (getWidth() - boardWidth) / 2;
        originY = (getHeight() - boardHeight) / 2;
        if (originY < font.getImageHeight()) {
            originY = font.getImageHeight();
        }

        Image tile = JalnerixMidlet.jalnerixBg;

        bgTilesX = boardWidth / tile.getWidth();
        bgTilesY = boardHeight / tile.getHeight();
        bgTileWidth = tile.getWidth();
        bgTileHeight = tile.getHeight();

        bonusImageWidth = JalnerixMidlet.bonusImage.getWidth();
        bonusImageHeight = JalnerixMidlet.bonusImage.getHeight();
        // Offsets that center the bonus image in a cell; they go negative when the image is larger
        // than a cell.
        bonusOffsetX = (cellSize - bonusImageWidth) / 2;
        bonusOffsetYBase = (cellSize - bonusImageHeight) / 2;

        bufferWidth = boardWidth;
        // One extra cell below the board holds the ground row.
        bufferHeight = boardHeight + cellSize;

        shipImageWidth = JalnerixMidlet.antizillyImage.getWidth();
        shipImageHeight = JalnerixMidlet.antizillyImage.getHeight();

        minX = cellSize / 2;
        maxX = boardWidth - cellSize / 2;
        swingOffset = 0;

        shotWidth = JalnerixMidlet.shotFrames[0].getWidth();
        // shotWidth * 500 is half a shot width in thousandths. An 8-pixel shot on a 168-pixel
        // board gives limits of 4000 and 164000.
        shotMinX = shotWidth * 500;
        shotMaxX = (boardWidth - shotWidth / 2) * 1000;

        coinWidth = JalnerixMidlet.shotImage.getWidth();
        coinMinX = coinWidth * 500;
        coinMaxX = (boardWidth - coinWidth / 2) * 1000;
        coinCount = 0;

        ufoWidth = JalnerixMidlet.ufoImage.getWidth();
        ufoHeight = JalnerixMidlet.ufoImage.getHeight();
        explosionWidth = JalnerixMidlet.explodeFrames[0].getWidth();
        explosionHeight = JalnerixMidlet.explodeFrames[0].getHeight();

        bottomRow = 17;
        bottomCellIndex = bottomRow * 14;

        railTileWidth = JalnerixMidlet.railImage.getWidth();
        // Example: a 168-pixel board and 20-pixel rail tiles give 8 tiles plus a remainder, so 9
        // tiles 180 pixels wide, drawn from offset (168 - 180) / 2 = -6.
        railTileCount = boardWidth / railTileWidth;
        if (boardWidth % railTileWidth != 0) {
            ++railTileCount;
        }
        railOffsetX = (boardWidth - railTileCount * railTileWidth) / 2;

        beamWidth = JalnerixMidlet.zillerFrames[0].getWidth();
        beamHeight = JalnerixMidlet.zillerFrames[0].getHeight();

        // Height the full score table would need: one font line per row.
        scoreListHeight = scoreLeftLabels.length * font.getImageHeight();

        arrowWidth = JalnerixMidlet.arrows[0].getWidth();
        arrowHeight = JalnerixMidlet.arrows[0].getHeight();

        // Catching Throwable also covers an OutOfMemoryError from the image allocation.
        if (useBuffer) {
            try {
                bufferImage = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            } catch (Throwable th) {
                System.err.println("Can't create buffer");
                useBuffer = false;
            }
        }

        // When the replay arrays can't be allocated, recording is switched off and the rest of the
        // game runs as normal.
        if (replayEnabled) {
            try {
                System.out.println("Memory for replay save: " + 42 + "kb");
                replayFrames = new byte[100][341];
                replayStates = new int[100][24];
            } catch (Throwable e) {
                System.err.println("Can't record replay");
                replayEnabled = false;
            }
        }

        // initGame runs first so every array exists; a loaded save then overwrites the state field
        // by field.
        initGame(replay ? 2 : 1, true);

        if (loadState) {
            try {
                RecordStore store = RecordStore.openRecordStore("zily_save", true);
                byte[] bytes = null;
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                // With any record count other than one, bytes stays null, the stream can't be
                // built, and the catch below leaves the fresh game in place.
                if (enumeration.numRecords() == 1) {
                    bytes = enumeration.nextRecord();
                }
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    DataInputStream dis = new DataInputStream(bais);
                    // Fields are read in exactly the order saveGame writes them, explosion arrays
                    // twice included; a change to either list must be made to both.
                    score = dis.readInt();
                    readInts(dis, typeCounts);
                    twentyPointHits = dis.readInt();
                    difficulty = dis.readByte();
                    ufoPosX = dis.readInt();
                    ufoPosY = dis.readInt();
                    ufoVelX = dis.readInt();
                    ufoVelY = dis.readInt();
                    ufoLightPhase = dis.readInt();
                    ufoExplosionPhase = dis.readInt();
                    readInts(dis, ufoExplosionFrames);
                    dis.read(explosionFrames);
                    dis.read(explosionX);
                    dis.read(explosionY);
                    gamePhase = dis.readInt();
                    arrivalTimer = dis.readInt();
                    dis.read(cells);
                    readShorts(dis, cellTimers);
                    dis.read(columnTopRow);
                    readInts(dis, columnCooldowns);
                    readInts(dis, columnTimers);
                    dis.read(fallRow);
                    dis.read(fallStep);
                    dis.read(fallCombo);
                    dis.read(landRow);
                    shipX = dis.readInt();
                    swingVelocity = dis.readInt();
                    targetX = dis.readInt();
                    shipSwingTime = dis.readInt();
                    readInts(dis, shotVelocityX);
                    readInts(dis, shotVelocityY);
                    readInts(dis, shotX);
                    readInts(dis, shotY);
                    dis.read(shotState);
                    dis.read(shotFrame);
                    readInts(dis, shotLastCell);
                    dis.read(shotPhase);
                    readInts(dis, shotTimer);
                    dis.read(freeShotSlots);
                    activeShotCount = dis.readInt();
                    readInts(dis, coinVelocityX);
                    readInts(dis, coinVelocityY);
                    readInts(dis, coinX);
                    readInts(dis, coinY);
                    dis.read(coinActive);
                    coinCount = dis.readInt();
                    dis.read(explosionFrames);
                    dis.read(explosionX);
                    dis.read(explosionY);
                    explosionWriteIndex = dis.readInt();
                    rowTimer = dis.readInt();
                    animTimer = dis.readInt();
                    slowTimer = dis.readInt();
                    popupSlot = dis.readInt();
                    dis.read(popupTextIndex);
                    dis.read(popupX);
                    dis.read(popupY);
                    dis.read(popupColor);
                    dis.read(popupLife);
                    bonusOffsetY = dis.readInt();
                    bonusTimer = dis.readInt();
                    // These were saved with writeInt and are narrowed back to bytes.
                    bonusCol = (byte) dis.readInt();
                    bonusRow = (byte) dis.readInt();
                    laserColumn = (byte) dis.readInt();
                    laserLastDownRow = (byte) dis.readInt();
                    laserLastUpRow = (byte) dis.readInt();
                    laserDownY = dis.readInt();
                    laserUpY = dis.readInt();
                    blockCount = dis.readInt();
                    bonusLevel = dis.readBoolean();
                    scoreGained = dis.readInt();
                    shotLost = dis.readBoolean();
                    endDelay = dis.readByte();
                    // Difficulty may have come from the save, so speeds and the mode message are
                    // recomputed.
                    applyDifficulty();
                } finally {
                    store.closeRecordStore();
                }
            } catch (Throwable t) {
                // A failure part way through keeps the fields read before it and fresh values for
                // the rest.
                t.printStackTrace();
            }
        }

        System.gc();
        // Painting into a throwaway 1x1 image builds the static buffer and, through paint's
        // callSerially call, starts the run/paint cycle.
        paint(Image.createImage(1, 1).getGraphics());
    }

    /**
     * Resets board, shots, coins, UFO, popups and timers for a new round, and in mode 2 loads the
     * stored replay into the ring. startNew also clears the score and statistics; false keeps them
     * for the next level.
     */
    private void initGame(int paramGameMode, boolean startNew) {
        try {
            // The two light images load from a sprite sheet; if loading fails the entries stay
            // null and paint skips a null light.
            SppSprites sprites = new SppSprites("/imgs/ufo_lights.spp");
            for (int i = 0; i < ufoLightCodes.length; i++) {
                ufoLights[i] = sprites.getImage(ufoLightIndices[i], ufoLightCodes[i], true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        autoFire = false;
        bonusLevel = false;
        levelCleared = false;
        gameLost = false;
        arrivalTimer = -1;

        for (int i = 0; i < scoreText.length; i++) {
            scoreText[i] = ' ';
        }

        // Fresh, empty arrays for the board and all per-column state every round.
        cells = new byte[gridSize];
        columnTopRow = new byte[14];
        columnCooldowns = new int[14];
        columnTimers = new int[14];
        fallRow = new byte[14];
        landRow = new byte[14];
        fallStep = new byte[14];
        bonusTimer = -1;
        fallCombo = new byte[14];

        for (int i = 0; i < 14; i++) {
            // -1 marks no falling group, no pending combo and no growing column.
            fallCombo[i] = fallRow[i] = columnTopRow[i] = -1;
        }
        rowTimer = animTimer = slowTimer = 0;

        explosionFrames = new byte[4];
        for (int i = 0; i < 4; i++) {
            explosionFrames[i] = -1;
        }
        explosionX = new byte[4];
        explosionY = new byte[4];
        explosionWriteIndex = 0;

        // -1 makes the first animation tick act on each cell.
        cellTimers = new short[gridSize];
        for (int i = 0; i < gridSize; i++) {
            cellTimers[i] = -1;
        }

        // The ship starts six board widths to the right so the arrival phase flies it in. The
        // target is the center of column 7: with 12-pixel cells the board is 168 wide, giving
        // 84000 + 6000 = 90000, pixel 90 = 7 * 12 + 6.
        shipX = (6 * boardWidth + shipImageWidth) * 1000;
        targetX = boardWidth / 2 * 1000 + cellUnits / 2;
        activeShotCount = 0;

        for (int i = 0; i < 3; i++) {
            freeShotSlots[i] = (byte) i;
        }
        for (int i = 0; i < 3; i++) {
            shotState[i] = 0;
            shotLastCell[i] = -1;
            shotPhase[i] = 1;
            shotTimer[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            coinActive[i] = 0;
        }

        // The UFO starts just off the board above its left corner, moving right and down.
        ufoPosX = -ufoWidth * 1000;
        ufoPosY = -ufoHeight * 1000;
        ufoVelX = 1600;
        ufoVelY = 533;
        gamePhase = 0;
        ufoLightPhase = 0;
        ufoExplosionPhase = -1;

        bufferValid = false;
        replaySampleTimer = 0;

        gameMode = paramGameMode;
        shotLost = false;
        blockCount = 0;
        for (int i = 0; i < shotFrame.length; i++) {
            shotFrame[i] = 0;
        }
        laserLastUpRow = -1;
        laserLastDownRow = -1;
        laserColumn = -1;
        laserUpY = -1;
        laserDownY = -1;

        if (gameMode == 2) {
            // Playback skips the UFO intro and ship arrival.
            gamePhase = 3;

            // Load the best replay and play it in the background
            String recordName = "zily_best_replay";
            try {
                RecordStore store = RecordStore.openRecordStore(recordName, true);
                try {
                    if (replayBuffer == null) {
                        // Two bytes of frame number, the frame bytes and the state ints
                        replayBuffer = new byte[439];
                    }
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    replayCount = enumeration.numRecords();
                    // Playback starts from slot 0, the oldest stored frame.
                    replayWriteIndex = 0;
                    for (int i = 0; i < replayCount; i++) {
                        // Each record holds a frame number in two bytes, high byte first, then the
                        // frame bytes and 24 ints high byte first. The number picks the slot, so
                        // records may come in any order: leading bytes 0 and 42 put a record in
                        // slot 42.
                        store.getRecord(enumeration.nextRecordId(), replayBuffer, 0);

                        int frameNumber = ((replayBuffer[0] & 0xff) << 8) | (replayBuffer[1] & 0xff);

                        byte[] frame = replayFrames[frameNumber];
                        System.arraycopy(replayBuffer, 2, frame, 0, frame.length);
                        int position = 2 + frame.length;

                        int[] state = replayStates[frameNumber];
                        for (int j = 0; j < state.length; j++) {
                            state[j] = ((replayBuffer[position++] & 0xff) << 24) |
                                ((replayBuffer[position++] & 0xff) << 16) |
                                ((replayBuffer[position++] & 0xff) << 8) |
                                (replayBuffer[position++] & 0xff);
                        }
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            replayCount = 0;
            replayWriteIndex = 0;
        }

        popupSlot = 1;
        for (int i = 0; i < 4; i++) {
            // -1 marks every popup free.
            popupLife[i] = popupY[i] = popupX[i] = popupTextIndex[i] = -1;
        }

        scoreGained = 0;

        if (startNew) {
            twentyPointHits = 0;
            for (int i = 0; i < typeCounts.length; i++) {
                typeCounts[i] = 0;
            }
            displayedScore = 0;
            score = 0;
        }

        // Besides the speeds this sets the start message, with messageTimer, for the new round.
        applyDifficulty();
        endDelay = -1;
        resultDelay = -1;
        coinCount = 0;

        for (int i = 0; i < coinActive.length; i++) {
            coinActive[i] = 0;
        }
    }

    /**
     * Fills a rounded rectangle in one color and outlines it in another, with corner arcs of 26 on
     * both axes.
     */
    public static void fillRoundPanel(Graphics g, int x, int y, int width, int height, int fillColor,
            int borderColor, int reserved) {
        g.setColor(fillColor);
        g.fillRoundRect(x, y, width, height, 26, 26);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width, height, 26, 26);
    }

    /**
     * Draws a frame in layers: cached static board, moving jalnerix, UFO and ground, ship and
     * shots, effects and popups, score bar, messages, the dialog, then the screen margins, and
     * ends by queuing run().
     */
    protected final void paint(Graphics g) {
        // Sets the translation to exactly the board origin, whatever it was on entry.
        g.translate(originX - g.getTranslateX(), originY - g.getTranslateY());

        // The static background is redrawn only when the buffer is stale
        if (!useBuffer || !bufferValid) {
            Graphics target = useBuffer ? bufferGraphics : g;
            Image tile = JalnerixMidlet.jalnerixBg;
            for (int x = 0; x < bgTilesX; x++) {
                for (int y = 0; y < bgTilesY; y++) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    target.drawImage(tile, x * bgTileWidth, y * bgTileHeight, 20);
                }
            }
            for (int col = 0; col < 14; col++) {
                // Rows from the lowest falling jalnerix upward are left out here because they move
                // every row tick; they are drawn per frame below.
                byte top = fallRow[col] >= 0 ? fallRow[col] : -1;
                for (int row = bottomRow; row > top; row--) {
                    byte cell;
                    if ((cell = cells[row * 14 + col]) != 0) {
                        // Offsets up to halfCell mean the jalnerix rests in its cell, so it belongs
                        // to the static layer. Larger offsets belong to a jalnerix still rising,
                        // which is drawn every frame further down. Type 7 uses the first image.
                        int type = (cell & 0xff) >>> 5;
                        int offset = (cell & 0x1f) - halfCell;
                        if (type != 0 && offset <= 0) {
                            target.drawImage(JalnerixMidlet.jalnerixFrames[type == 7 ? 0 : type], cellSize * col,
                                    cellSize * row + offset, 20);
                        }
                    }
                }
            }
            Image rail = JalnerixMidlet.railImage;
            for (int i = 0; i < railTileCount; i++) {
                target.drawImage(rail, railOffsetX + i * railTileWidth, shipImageHeight / 3, 20);
            }
            bufferValid = true;
        }
        if (useBuffer) {
            // In MIDP an anchor of 0 is treated as top-left.
            g.drawImage(bufferImage, 0, 0, 0);
        }

        // Only the top jalnerix of a growing column can still be rising, so only that cell is
        // checked each frame, and only when its offset shows it below its resting place.
        for (int col = 0; col < 14; col++) {
            if (columnTopRow[col] >= 0) {
                byte row = columnTopRow[col];
                byte cell;
                if ((cell = cells[row * 14 + col]) != 0) {
                    int type = (cell & 0xff) >>> 5;
                    int offset = (cell & 0x1f) - halfCell;
                    if (type != 0 && offset > 0) {
                        g.drawImage(JalnerixMidlet.jalnerixFrames[type == 7 ? 0 : type], cellSize * col,
                                cellSize * row + offset, 20);
                    }
                }
            }
            byte top;
            // A falling group covers rows fallRow down to fallRow - fallStep + 1, clipped at row
            // 0; fallRow 9 with fallStep 6 draws rows 9 to 4.
            if ((top = fallRow[col]) >= 0) {
                int end;
                if ((end = top - fallStep[col]) < -1) {
                    end = -1;
                }
                for (int row = top; row > end; row--) {
                    byte cell;
                    int type = ((cell = cells[row * 14 + col]) & 0xff) >>> 5;
                    int offset = (cell & 0x1f) - halfCell;
                    if (type != 0) {
                        g.drawImage(JalnerixMidlet.jalnerixFrames[type == 7 ? 0 : type], cellSize * col,
                                cellSize * row + offset, 20);
                    }
                }
            }
        }

        // Background of the score bar, one font line high, just above the board.
        g.setColor(8947848);
        g.fillRect(0, -font.getImageHeight(), bufferWidth - 1, font.getImageHeight());
        if (gamePhase < 3) {
            g.drawImage(JalnerixMidlet.ufoImage, toPixels(ufoPosX), toPixels(ufoPosY), 20);
        }
        Image light;
        // The light is drawn at the UFO's vertical middle while it falls or explodes.
        if (gamePhase < 2 && ufoLightPhase >= 0 && (light = ufoLights[ufoLightPhase / 1000]) != null) {
            g.drawImage(light, toPixels(ufoPosX), toPixels(ufoPosY) + ufoHeight / 2, 20);
        }
        Image ground = JalnerixMidlet.groundImage;
        for (int i = 0; i < 14; i++) {
            g.drawImage(ground, i * cellSize, boardHeight, 20);
        }
        if (gamePhase == 1) {
            // Shake the ground while the UFO explodes
            for (int i = 0; i < 14; i++) {
                int shake = -Math.abs(random.nextInt()) % 4;
                g.drawImage(ground, i * cellSize, boardHeight + shake, 20);
            }
        }
        if (gamePhase < 2 && ufoExplosionPhase >= 0) {
            // Four sprites a quarter UFO width apart, each on its own frame counter; a sprite past
            // the last frame is not drawn.
            for (int i = 0; i < 4; i++) {
                int frame;
                if ((frame = ufoExplosionFrames[i] / 1000) < JalnerixMidlet.explodeFrames.length) {
                    int x = ufoPosX / 1000 + i * ufoWidth / 4;
                    Image image = JalnerixMidlet.explodeFrames[frame];
                    g.drawImage(image, x, ufoPosY / 1000 - image.getHeight() / 2, 20);
                }
            }
        }

        // Wheels sit a quarter ship width either side of center, the body is centered on shipX
        // across y 0 (the rail), and the cannon sits at the right half.
        Image ship = JalnerixMidlet.antizillyImage;
        int shipPixelX = shipX / 1000;
        Image wheel = JalnerixMidlet.wheelFrames[wheelFrame];
        int halfWidth = shipImageWidth / 2;
        int halfHeight = shipImageHeight / 2;
        int leftX = shipPixelX - halfWidth / 2 - wheel.getWidth() / 2;
        int rightX = leftX + halfWidth;
        int wheelY = halfHeight / 2 - wheel.getHeight() / 2;
        g.drawImage(wheel, leftX, wheelY, 20);
        g.drawImage(wheel, rightX, wheelY, 20);
        g.drawImage(ship, shipPixelX - shipImageWidth / 2, -shipImageHeight / 2, 20);
        Image cannon = JalnerixMidlet.antizillyTurnFrames[!autoFire && shotCooldown <= 0 ? 0 : 1];
        g.drawImage(cannon, shipPixelX + halfWidth - cannon.getWidth() / 2, -halfHeight, 20);
        byte slot;
        // Idle shots are stacked under the ship from stack entry 2 down, stopping at the first -1,
        // so 3 - activeShotCount of them show.
        for (int i = 2; i >= 0 && (slot = freeShotSlots[i]) >= 0; i--) {
            g.drawImage(JalnerixMidlet.shotFrames[shotFrame[slot]], shipPixelX - shotWidth / 2,
                    -shotWidth / 2 + shotWidth * i, 20);
        }

        Image coin = JalnerixMidlet.shotImage;
        for (int i = 0; i < 6; i++) {
            if (coinActive[i] != 0) {
                int x = toPixels(coinX[i]);
                int y = toPixels(coinY[i]);
                g.drawImage(coin, x - coinWidth / 2, y - coinWidth / 2, 20);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (shotState[i] != 0) {
                int x = toPixels(shotX[i]);
                int y = toPixels(shotY[i]);
                g.drawImage(JalnerixMidlet.shotFrames[shotFrame[i]], x - shotWidth / 2, y - shotWidth / 2, 20);
            }
        }
        for (int i = 0; i < 4; i++) {
            byte frame;
            if ((frame = explosionFrames[i]) >= 0) {
                g.drawImage(JalnerixMidlet.explodeFrames[frame], explosionX[i] * cellSize + (cellSize - explosionWidth) / 2,
                        explosionY[i] * cellSize + (cellSize - explosionHeight) / 2, 20);
            }
        }
        // The bonus item shows steadily above 20 slow ticks left, then only on every third tick,
        // so it blinks before expiring.
        if (bonusTimer >= 0 && (bonusTimer > 20 || bonusTimer % 3 == 0)) {
            g.drawImage(JalnerixMidlet.bonusImage, bonusCol * cellSize + bonusOffsetX,
                    bonusRow * cellSize + bonusOffsetYBase + toPixels(bonusOffsetY), 20);
        }
        if (laserColumn >= 0) {
            // Each beam part is drawn while its center is within half a beam height of the board.
            if (toPixels(laserDownY) >= -beamHeight / 2) {
                g.drawImage(JalnerixMidlet.zillerFrames[0], laserColumn * cellSize + cellSize / 2 - beamWidth / 2,
                        toPixels(laserDownY) - beamHeight / 2, 20);
            }
            if (toPixels(laserUpY) < boardHeight + beamHeight / 2) {
                g.drawImage(JalnerixMidlet.zillerFrames[1], laserColumn * cellSize + cellSize / 2 - beamWidth / 2,
                        toPixels(laserUpY) - beamHeight / 2, 20);
            }
        }
        for (int i = 0; i < 4; i++) {
            byte text;
            if ((text = popupTextIndex[i]) >= 0) {
                String label = labels[text];
                int x = popupX[i] * cellSize;
                int y = popupY[i] * cellSize;
                // Each popup is drawn one pixel down and right in color 0 as a shadow, then in its
                // own color.
                font.drawString(g, label, x + 1, y + 1, 0);
                font.drawString(g, label, x, y, popupColor[i]);
            }
        }

        // The score is right-aligned with a 4-pixel margin, with the same one-pixel shadow.
        int scoreWidth = font.charsWidth(scoreText, 0, scoreText.length);
        font.drawChars(g, scoreText, boardWidth - scoreWidth - 4 + 1, -font.getImageHeight() + 1, 0, 0,
                scoreText.length);
        font.drawChars(g, scoreText, boardWidth - scoreWidth - 4, -font.getImageHeight(), 2, 0, scoreText.length);
        g.setColor(3355443);
        // Border around the score bar, board and ground row.
        g.drawRect(0, -font.getImageHeight(), bufferWidth - 1, bufferHeight - 1 + font.getImageHeight());

        if (showBestCombo) {
            // The best-combo text is drawn for this one frame and the flag cleared; run() waits
            // for that before starting the blocking replay save, so this frame with savingLabel is
            // what shows during the save.
            showBestCombo = false;
            font.drawString(g, bestComboLabel, (boardWidth - font.stringWidth(bestComboLabel)) / 2,
                    (bufferHeight - font.getImageHeight()) / 2 - 3 * font.getImageHeight() / 2, 3);
            font.drawString(g, bestComboValue, (boardWidth - font.stringWidth(bestComboValue)) / 2,
                    (bufferHeight - font.getImageHeight()) / 2, 3);
            font.drawString(g, savingLabel, (boardWidth - font.stringWidth(savingLabel)) / 2,
                    (bufferHeight - font.getImageHeight()) / 2 + 3 * font.getImageHeight() / 2, 2);
        }
        if (modeLabel != null) {
            font.drawString(g, modeLabel, (boardWidth - font.stringWidth(modeLabel)) / 2 + 1,
                    (bufferHeight - font.getImageHeight()) / 2 + 1, 0);
            font.drawString(g, modeLabel, (boardWidth - font.stringWidth(modeLabel)) / 2,
                    (bufferHeight - font.getImageHeight()) / 2, difficulty != 1 ? 3 : 2);
        }

        if (menuShown) {
            if (messageBlock != null) {
                int lineHeight = font.getImageHeight();
                fillRoundPanel(g, dialogX, dialogY, dialogWidth, dialogHeight, 9552355, 3355443, 26);
                messageBlock.draw(g, dialogX, dialogY + 4, 2, 0, 0);
                g.setColor(3355443);
                g.drawLine(dialogX + 4, dialogY + listOffsetY - 4, dialogX + dialogWidth - 4, dialogY + listOffsetY - 4);
                int listX = dialogX + listOffsetX;
                int listY = dialogY + listOffsetY;
                g.setColor(14017535);
                g.fillRect(listX, listY, listWidth, listHeight);
                g.setColor(10274303);
                g.drawRect(listX, listY, listWidth, listHeight);
                // Rows come from scrollPosition onward, left label at the left edge and count
                // right-aligned.
                for (int row = 0; row < visibleRows; row++) {
                    int index = scrollPosition + row;
                    String left = scoreLeftLabels[index];
                    String right = scoreRightLabels[index];
                    font.drawString(g, left, listX + 4, listY + lineHeight * row, 0);
                    font.drawString(g, right, listX + listWidth - scoreRightWidths[index] - 4,
                            listY + lineHeight * row, 0);
                }
                g.setColor(3355443);
                int y = listY + listHeight + 4;
                g.drawLine(dialogX + 4, y, dialogX + dialogWidth - 4, y);
                y += 4;
                font.drawString(g, scoreLabel, dialogX + 12, y, 0);
                font.drawChars(g, scoreText, dialogX + dialogWidth - 12 - scoreWidth, y, 0, 0, scoreText.length);
                // The up arrow shows its alternate image when it can scroll and the blink is on;
                // the down arrow when it can scroll and the blink is off, so the two alternate.
                Image upArrow = scrollPosition > 0 && arrowBlink ? JalnerixMidlet.arrows[3] : JalnerixMidlet.arrows[2];
                Image downArrow = scrollPosition < scoreLeftLabels.length - visibleRows && !arrowBlink
                        ? JalnerixMidlet.arrows[1] : JalnerixMidlet.arrows[0];
                int barX = dialogX + scrollBarX;
                g.drawImage(upArrow, dialogX + scrollOffsetX + 4, dialogY + scrollOffsetY, 20);
                g.drawImage(downArrow, dialogX + scrollOffsetX + 4, dialogY + scrollOffsetY + scrollHeight - arrowHeight,
                        20);
                int trackTop = dialogY + scrollOffsetY + arrowHeight + 4;
                int trackBottom = dialogY + scrollOffsetY + scrollHeight - arrowHeight - 4;
                int trackLength = trackBottom - trackTop;
                // Thumb length is the visible share of the track and its top follows
                // scrollPosition over length - 1, pinned to the track bottom on the last page.
                // With 8 rows, 5 visible and a 40-pixel track the thumb is 25; at scrollPosition 3
                // it moves to trackBottom - 25.
                int thumbSize = trackLength * visibleRows / scoreLeftLabels.length;
                int thumbY = trackTop + trackLength * scrollPosition / (scoreLeftLabels.length - 1);
                if (scrollPosition + visibleRows == scoreLeftLabels.length) {
                    thumbY = trackBottom - thumbSize;
                }
                g.setColor(3355443);
                g.drawLine(barX, trackTop, barX, trackBottom);
                g.setColor(14017535);
                g.fillRect(barX - 2, thumbY, 4, thumbSize);
                g.setColor(3355443);
                g.drawRect(barX - 2, thumbY, 4, thumbSize);
            }
            if (leftButtonLabel != null || rightButtonLabel != null) {
                fillRoundPanel(g, buttonBarX, buttonBarY, buttonBarWidth, buttonBarHeight, 9552355, 3355443, 26);
                if (leftButtonLabel != null) {
                    int dx = 0;
                    int dy = 0;
                    // A pressed button gets a lighter panel and its text shifts one pixel down and
                    // right.
                    if (leftButtonPressed) {
                        dx = 1;
                        dy = 1;
                        fillRoundPanel(g, buttonBarX, buttonBarY, buttonWidth, buttonBarHeight, 14017535, 4473924, 26);
                    }
                    font.drawString(g, leftButtonLabel, leftButtonTextX + dx, buttonBarY + 4 + dy, 0);
                }
                if (rightButtonLabel != null) {
                    int dx = 0;
                    int dy = 0;
                    if (rightButtonPressed) {
                        dx = 1;
                        dy = 1;
                        fillRoundPanel(g, buttonBarX + buttonBarWidth - buttonWidth, buttonBarY, buttonWidth,
                                buttonBarHeight, 14017535, 4473924, 26);
                    }
                    font.drawString(g, rightButtonLabel, rightButtonTextX + dx, buttonBarY + 4 + dy, 0);
                }
            }
        }

        // Back to screen coordinates to fill the margins around the board, score bar and ground
        // row.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setColor(10526880);
        g.fillRect(0, 0, originX, getHeight());
        g.fillRect(originX + bufferWidth, 0, originX, getHeight());
        g.fillRect(originX, 0, boardWidth, originY - font.getImageHeight());
        g.fillRect(originX, originY + boardHeight + cellSize, boardWidth, originY);
        g.setColor(16711680);
        // Queues run() after this paint; run() ends with repaint(), which leads back here, so each
        // frame is one paint followed by one run.
        Display.getDisplay(midlet).callSerially(this);
    }

    /**
     * Handles one frame: a pending replay save, the frame-rate update, then a game step in mode 1,
     * a replay frame in mode 2 or the menu blink, then button actions and a repaint.
     */
    public final void run() {
        frameTime = System.currentTimeMillis();
        // The save waits until paint has shown the best-combo message and cleared showBestCombo.
        if (replayNeedsSave && !showBestCombo) {
            replayNeedsSave = false;
            String recordName = "zily_best_replay";
            try {
                RecordStore store = RecordStore.openRecordStore(recordName, true);
                try {
                    if (replayBuffer == null) {
                        replayBuffer = new byte[439];
                    }
                    // Frames go out newest first with numbers counting down, so the oldest is
                    // frame 0. With 100 held and replayWriteIndex 5, slot 4 becomes frame 99,
                    // wrapping from slot 0 to 99, and slot 5 is written last as frame 0.
                    int frameIndex = replayWriteIndex - 1;
                    int written = 0;
                    RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                    while (written < replayCount) {
                        if (frameIndex < 0) {
                            frameIndex = 99;
                        }
                        int frameNumber = replayCount - written - 1;
                        replayBuffer[0] = (byte) (frameNumber >>> 8);
                        replayBuffer[1] = (byte) frameNumber;
                        byte[] frame = replayFrames[frameIndex];
                        System.arraycopy(frame, 0, replayBuffer, 2, frame.length);
                        int[] state = replayStates[frameIndex];
                        int position = 2 + frame.length;
                        for (int j = 0; j < state.length; j++) {
                            int value = state[j];
                            replayBuffer[position++] = (byte) (value >> 24);
                            replayBuffer[position++] = (byte) (value >>> 16);
                            replayBuffer[position++] = (byte) (value >>> 8);
                            replayBuffer[position++] = (byte) value;
                        }
                        // Existing records are overwritten in enumeration order, new ones added
                        // when they run out, and leftovers deleted below.
                        if (enumeration.hasNextElement()) {
                            store.setRecord(enumeration.nextRecordId(), replayBuffer, 0, replayBuffer.length);
                        } else {
                            store.addRecord(replayBuffer, 0, replayBuffer.length);
                        }
                        written++;
                        frameIndex--;
                    }
                    GameSettings.hasReplay = true;
                    while (enumeration.hasNextElement()) {
                        store.deleteRecord(enumeration.nextRecordId());
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Clearing resultDelay keeps the best-combo message from firing again.
            resultDelay = -1;
        }

        // Once a second adjust the frame rate estimate
        int elapsed;
        // Off by one the estimate moves one step, otherwise half the gap: estimate 50 with 30
        // frames counted becomes 40.
        if ((elapsed = (int) (frameTime - lastFpsTime)) > 1000) {
            int diff;
            if ((diff = frameCounter - framesPerSecond) == 1) {
                framesPerSecond++;
            } else if (diff == -1) {
                framesPerSecond--;
            } else {
                framesPerSecond += diff / 2;
            }
            frameCounter = 0;
            // Every speed divides by framesPerSecond, so it must stay at least 1.
            if (framesPerSecond <= 0) {
                framesPerSecond = 1;
            }
            lastFpsTime = frameTime;
        }
        frameCounter++;

        // While a dialog is open the simulation stands still.
        if (!menuShown) {
            if (gameMode == 1) {
                JalnerixMidlet.playPendingSound();
                // The wheel frames step forward or back with the swing direction, one step
                // every framesPerSecond / 8 frames.
                if (Math.abs(swingVelocity) > 0) {
                    if (wheelFrameDelay <= 0) {
                        if (swingVelocity > 0) {
                            wheelFrame = (wheelFrame + 1) % JalnerixMidlet.wheelFrames.length;
                        } else if (--wheelFrame < 0) {
                            wheelFrame = JalnerixMidlet.wheelFrames.length - 1;
                        }
                        wheelFrameDelay = framesPerSecond / 8;
                    } else {
                        wheelFrameDelay--;
                    }
                }
                if (gamePhase > 2) {
                    if (autoFire) {
                        if (autoFireTimer > 0) {
                            autoFireTimer--;
                        } else {
                            // Auto-fire tries a shot every framesPerSecond / 3 frames, about three a
                            // second.
                            autoFireTimer = framesPerSecond / 3;
                            fireShot();
                        }
                    }
                    if (shotCooldown > 0) {
                        shotCooldown--;
                    }
                    // Step from the current speed scaled to the frame rate: a speed of 2000 moves
                    // 2000 units, 2 pixels, per frame at 30 fps and half that at 60.
                    int step = swingVelocity * 30 / framesPerSecond;
                    // Exactly one of the two keys must be held; both together count as none. Each
                    // frame adds 14400 / framesPerSecond of speed up to 2000 and aims at the center of
                    // the next column in that direction, kept within columns 0 to 13.
                    if (leftPressed ^ rightPressed) {
                        if (leftPressed) {
                            swingVelocity -= 14400 / framesPerSecond;
                            if (swingVelocity < -2000) {
                                swingVelocity = -2000;
                            }
                            int column;
                            // Target is the column next to the one under the ship, held at column
                            // 0 on the left edge.
                            if ((column = toPixels(shipX) / cellSize) > 0) {
                                column--;
                            }
                            targetX = (column * cellSize + cellSize / 2) * 1000;
                            int distance = Math.abs(shipX - targetX);
                            // shipSwingTime is the number of frames the glide should take:
                            // framesPerSecond frames per moveLimit (1.5 cells) of distance, so about
                            // two thirds of a second for one cell.
                            shipSwingTime = framesPerSecond * distance / moveLimitScaled;
                        } else {
                            swingVelocity += 14400 / framesPerSecond;
                            if (swingVelocity > 2000) {
                                swingVelocity = 2000;
                            }
                            int column;
                            // Same for the right, held at column 13.
                            if ((column = toPixels(shipX) / cellSize) < 13) {
                                column++;
                            }
                            targetX = (column * cellSize + cellSize / 2) * 1000;
                            int distance = Math.abs(shipX - targetX);
                            shipSwingTime = framesPerSecond * distance / moveLimitScaled;
                        }
                    } else if (swingVelocity != 0) {
                        int distance;
                        // After release the ship eases toward the target column. More than five
                        // cells to the left it moves at a fixed speed. Otherwise the step moves by
                        // 10 / framesPerSecond of the difference to the speed that would arrive in the
                        // frames left (a third at 30 fps). It snaps onto the target once within
                        // one step or out of frames.
                        if ((distance = targetX - shipX) < -5 * cellUnits) {
                            step = -360000 / framesPerSecond;
                            shipX += step;
                        } else if (shipSwingTime > 0 && Math.abs(distance) > Math.abs(step)) {
                            step += 10 * (distance / shipSwingTime-- - step) / framesPerSecond;
                        } else {
                            step = 0;
                            swingVelocity = 0;
                            shipX = targetX;
                        }
                    }
                    shipX += step;
                    int x;
                    // Reaching either bound stops the swing.
                    if ((x = shipX / 1000) < minX) {
                        shipX = minX * 1000;
                        swingVelocity = 0;
                    } else if (x > maxX) {
                        shipX = maxX * 1000;
                        swingVelocity = 0;
                    }
                } else if (gamePhase == 2) {
                    // The ship flies in from the right
                    int distance;
                    // More than three cells away the ship moves at a fixed speed; closer in it
                    // slows using the frames left in arrivalTimer. The sound plays as the ship
                    // crosses into the board.
                    if ((distance = shipX - targetX) > 0 && arrivalTimer > 0) {
                        if (distance > cellUnits * 3) {
                            swingVelocity = -300000 / framesPerSecond / 2;
                        } else {
                            // Close in, the speed is pulled toward what would cover the remaining
                            // distance in the frames left.
                            int velocity = distance / arrivalTimer + swingVelocity;
                            swingVelocity -= velocity * 3 / framesPerSecond;
                        }
                        int nextX = shipX + swingVelocity;
                        // The sound fires once, on the frame the ship's center crosses maxX.
                        if (shipX / 1000 > maxX && nextX / 1000 <= maxX) {
                            JalnerixMidlet.requestSound(1);
                        }
                        shipX = nextX;
                    } else {
                        // Arrival ends when the ship reaches its target or the timer runs out, and
                        // it is placed exactly on target.
                        gamePhase = 3;
                        shipX = targetX;
                        swingVelocity = 0;
                    }
                    arrivalTimer--;
                }

                // The bonus item is pushed up a row when its cell or the one above is taken,
                // settles back when its cell frees up, and drops a row when the cell below is
                // empty. It moves 19980 / framesPerSecond per frame (666 at 30 fps), and bonusOffsetY
                // stays within one cell.
                if (bonusTimer >= 0) {
                    int index;
                    int below = (index = bonusRow * 14 + bonusCol) + 14;
                    int above = index - 14;
                    // index can go negative only while the item sits in row 0, hence the guards
                    // before reading cells.
                    if (index >= 0 && cells[index] != 0 || above >= 0 && cells[above] != 0) {
                        int upRow;
                        if ((upRow = bonusRow - 1) >= 0) {
                            if (bonusOffsetY <= -cellUnits) {
                                bonusOffsetY = 0;
                                bonusRow = (byte) upRow;
                            } else {
                                bonusOffsetY -= 19980 / framesPerSecond;
                                if (bonusOffsetY < -cellUnits) {
                                    bonusOffsetY = -cellUnits;
                                }
                            }
                        }
                    } else if (index >= 0 && cells[index] == 0 && bonusOffsetY < 0) {
                        bonusOffsetY += 19980 / framesPerSecond;
                        if (bonusOffsetY > 0) {
                            bonusOffsetY = 0;
                        }
                    } else if (below < gridSize && cells[below] == 0) {
                        if (bonusOffsetY >= cellUnits) {
                            bonusOffsetY = 0;
                            bonusRow++;
                        } else {
                            bonusOffsetY += 19980 / framesPerSecond;
                            if (bonusOffsetY > cellUnits) {
                                bonusOffsetY = cellUnits;
                            }
                        }
                    }
                    // The item's rectangle in thousandths of a pixel; a shot counts as a hit when
                    // its center lies inside.
                    int left = (bonusCol * cellSize + bonusOffsetX) * 1000;
                    int top = (bonusRow * cellSize + bonusOffsetYBase) * 1000 + bonusOffsetY;
                    int right = left + bonusImageWidth * 1000;
                    int bottom = top + bonusImageHeight * 1000;
                    for (int i = 0; i < 3; i++) {
                        if (shotState[i] > 0) {
                            int x = shotX[i];
                            int y = shotY[i];
                            if (left <= x && x < right && top <= y && y < bottom) {
                                addExplosion(bonusCol, bonusRow);
                                JalnerixMidlet.requestSound(2);
                                bonusTimer = -1;
                                // A plain shot is absorbed and its slot returns to the stack with
                                // phase 2, so it is fired as state 2 next time.
                                if (shotState[i] == 1) {
                                    shotPhase[i] = 2;
                                    activeShotCount--;
                                    freeShotSlots[activeShotCount] = (byte) i;
                                    shotState[i] = 0;
                                    showCenterPopup(bonusLabelIndex, bonusCol, bonusRow, 15);
                                    break;
                                }
                                // A state 2 shot becomes a state 3 shot that bounces for 60 slow
                                // ticks.
                                if (shotState[i] == 2) {
                                    shotPhase[i] = 3;
                                    shotState[i] = 3;
                                    shotTimer[i] = 60;
                                    showCenterPopup(bombLabelIndex, bonusCol, bonusRow, 15);
                                    JalnerixMidlet.requestSound(5);
                                    break;
                                }
                                // Spread all the shots from the hit point
                                byte col = bonusCol;
                                byte row = bonusRow;
                                for (int j = 0; j < 3; j++) {
                                    shotState[j] = 3;
                                    shotPhase[j] = 3;
                                    shotFrame[j] = (byte) (Math.abs(random.nextInt()) % 5);
                                    shotX[j] = (col * cellSize + cellSize / 2) * 1000;
                                    shotY[j] = (row * cellSize + cellSize / 2) * 1000;
                                    int velocityY;
                                    // random.nextInt() % 666 lies in -665 to 665; pushing it away
                                    // from zero gives speeds of 667 to 1331 or -666 to -1331,
                                    // never near zero.
                                    if ((velocityY = random.nextInt() % 666) > 0) {
                                        velocityY += 666;
                                    } else {
                                        velocityY -= 666;
                                    }
                                    int velocityX;
                                    if ((velocityX = random.nextInt() % 666) > 0) {
                                        velocityX += 666;
                                    } else {
                                        velocityX -= 666;
                                    }
                                    shotVelocityY[j] = velocityY;
                                    shotVelocityX[j] = velocityX;
                                    shotTimer[j] = 40;
                                }
                                // All three slots are in flight now, so the stack is emptied.
                                for (int j = 0; j < 3; j++) {
                                    freeShotSlots[j] = -1;
                                }
                                activeShotCount = 3;
                                showCenterPopup(armLabelIndex, col, row, 15);
                                JalnerixMidlet.requestSound(6);
                                break;
                            }
                        }
                    }
                }

                // The beam runs both ways from the ziller's cell at 135990 / framesPerSecond units per
                // frame and handles each row once. The part moving toward row 0 raises a jalnerix by
                // two types, capped at 5. The part moving toward the bottom raises types below 5
                // by one. The beam ends once both images have left the board, which frees
                // laserColumn for the next ziller.
                if (laserColumn >= 0) {
                    // At 30 fps the step is 4533 units, about 4.5 pixels per frame.
                    int step = 135990 / framesPerSecond;
                    boolean downActive = false;
                    boolean upActive = false;
                    if (toPixels(laserDownY) >= -beamHeight / 2) {
                        laserDownY -= step;
                        int row;
                        int index;
                        // A beam part acts only when it enters a new row; the index check skips
                        // negative rows.
                        if ((row = laserDownY / cellUnits) != laserLastDownRow
                                && (index = row * 14 + laserColumn) >= 0) {
                            byte cell;
                            if ((cell = cells[index]) != 0) {
                                int type = (cell & 0xff) >> 5;
                                int offset = cell & 0x1f;
                                if (type < 5) {
                                    type += 2;
                                }
                                if (type > 5) {
                                    type = 5;
                                }
                                cells[index] = (byte) (type << 5 | offset);
                                // The cell's timer restarts for its new type: a type 1 raised to 3
                                // waits levelDelays[2], 20 ticks.
                                cellTimers[index] = (short) levelDelays[type - 1];
                                bufferValid = false;
                            }
                            laserLastDownRow = (byte) row;
                        }
                        downActive = true;
                    }
                    if (toPixels(laserUpY) < boardHeight + beamHeight / 2) {
                        laserUpY += step;
                        int row;
                        int index;
                        if ((row = laserUpY / cellUnits) != laserLastUpRow
                                && (index = row * 14 + laserColumn) < gridSize) {
                            byte cell;
                            if ((cell = cells[index]) != 0) {
                                int type = (cell & 0xff) >> 5;
                                int offset = cell & 0x1f;
                                if (type < 5) {
                                    type++;
                                }
                                cells[index] = (byte) (type << 5 | offset);
                                // Type 5 stays 5 here, and its timer restarts at levelDelays[4].
                                cellTimers[index] = (short) levelDelays[type - 1];
                                bufferValid = false;
                            }
                            laserLastUpRow = (byte) row;
                        }
                        upActive = true;
                    }
                    // Once both parts are off the board the laser ends and laserColumn frees up
                    // for the next ziller.
                    if (!downActive && !upActive) {
                        laserColumn = -1;
                    }
                }

                for (int i = 0; i < 3; i++) {
                    if (shotState[i] != 0) {
                        int velocityX = shotVelocityX[i];
                        int velocityY = shotVelocityY[i];
                        int x = shotX[i];
                        int y = shotY[i];
                        int dx;
                        // Movement is capped at one cell per frame so a fast shot can't pass a
                        // cell without being tested against it.
                        if ((dx = velocityX * 30 / framesPerSecond) > cellUnits) {
                            dx = cellUnits;
                        } else if (dx < -cellUnits) {
                            dx = -cellUnits;
                        }
                        int nextX;
                        int newX;
                        // Hitting a side wall clamps the shot to the limit and reverses its
                        // horizontal speed.
                        if ((nextX = x + dx) <= shotMinX) {
                            shotX[i] = newX = shotMinX;
                            shotVelocityX[i] = -velocityX;
                        } else if (nextX > shotMaxX) {
                            shotX[i] = newX = shotMaxX;
                            shotVelocityX[i] = -velocityX;
                        } else {
                            newX = nextX;
                            shotX[i] = nextX;
                        }
                        int dy;
                        if ((dy = velocityY * 30 / framesPerSecond) > cellUnits) {
                            dy = cellUnits;
                        } else if (dy < -cellUnits) {
                            dy = -cellUnits;
                        }
                        int nextY;
                        // Bouncing shots reflect off the floor; other shots leave play there and
                        // return to the stack, except in the bonus level where they are lost.
                        if ((nextY = y + dy) > boardHeight * 1000) {
                            if (shotState[i] >= 3) {
                                shotY[i] = boardHeight * 1000;
                                shotVelocityY[i] = -shotVelocityY[i];
                            } else if (activeShotCount > 0) {
                                shotState[i] = 0;
                                if (!bonusLevel) {
                                    activeShotCount--;
                                    shotLastCell[i] = -1;
                                    freeShotSlots[activeShotCount] = (byte) i;
                                    shotPhase[i] = 1;
                                    shotFrame[i] = 0;
                                } else {
                                    shotLost = true;
                                }
                            }
                        } else {
                            shotY[i] = nextY;
                            // Gravity adds 1590 / framesPerSecond per frame, and a drag of 150 /
                            // framesPerSecond pulls the vertical speed toward zero.
                            int drag = 150 / framesPerSecond;
                            shotVelocityY[i] = velocityY + 1590 / framesPerSecond + (velocityY > 0 ? -drag : drag);
                            // The cell under the shot's center; shotLastCell keeps a shot from
                            // acting on the same cell twice in a row.
                            int col = toPixels(newX) / cellSize;
                            int row;
                            int index = (row = toPixels(nextY) / cellSize) * 14 + col;
                            if (shotLastCell[i] != index) {
                                if (index >= 0 && index < gridSize && cells[index] != 0) {
                                    // A plain shot (phase 1) is spent on the first jalnerix it
                                    // touches, while bombs go on through.
                                    if (shotPhase[i] == 1) {
                                        shotState[i] = 0;
                                        if (!bonusLevel) {
                                            activeShotCount--;
                                            shotLastCell[i] = -1;
                                            freeShotSlots[activeShotCount] = (byte) i;
                                            shotPhase[i] = 1;
                                            shotFrame[i] = 0;
                                        } else {
                                            shotLost = true;
                                        }
                                    }
                                    byte cell;
                                    int type = ((cell = cells[index]) & 0xff) >> 5;
                                    int offset = cell & 0x1f;
                                    // Types 3 to 6 are knocked down rather than destroyed: 3 and 4
                                    // become type 1, 5 and 6 become type 3, and the cell keeps its
                                    // place.
                                    if (type > 2 && type != 7) {
                                        int newType = type != 3 && type != 4 ? 3 : 1;
                                        cells[index] = (byte) (newType << 5 | offset);
                                        cellTimers[index] = (short) levelDelays[newType];
                                        addExplosion(col, row);
                                        bufferValid = false;
                                    } else {
                                        // Types 1, 2 and 7 are destroyed outright.
                                        if (cell != 0) {
                                            cells[index] = 0;
                                            blockCount--;
                                            checkLevelCleared();
                                        }
                                        bufferValid = false;
                                        addExplosion(col, row);
                                        byte fall;
                                        // A hit above the lowest jalnerix of a group already falling
                                        // in this column scores 20 and stops the column growing.
                                        if ((fall = fallRow[col]) >= 0 && fall > row) {
                                            columnTopRow[col] = -1;
                                            score += 20;
                                            scoreGained += 20;
                                            twentyPointHits++;
                                            GameSettings.pendingKills += 1L;
                                            showPopup(pointsLabelIndex, col, row, 10);
                                        } else {
                                            // Find the zillies above the hit cell, they start falling
                                            int scanRow = row - 1;
                                            int scanIndex = index - 14;
                                            int firstRow = -1;
                                            int lastRow = -1;
                                            while (scanIndex >= 0) {
                                                if (cells[scanIndex] != 0) {
                                                    if (firstRow == -1) {
                                                        firstRow = scanRow;
                                                    }
                                                    lastRow = scanRow;
                                                }
                                                scanIndex -= 14;
                                                scanRow--;
                                            }
                                            // landing becomes the last empty row below the hit. A
                                            // hit at row 10 with rows 11 to 13 empty and row 14
                                            // taken gives landing 13.
                                            int landing = row;
                                            int belowIndex = index + 14;
                                            while (belowIndex < gridSize && cells[belowIndex] == 0) {
                                                belowIndex += 14;
                                                landing++;
                                            }
                                            // There is something above the hit, so it starts
                                            // falling as a group.
                                            if (firstRow != -1) {
                                                if (belowIndex >= gridSize) {
                                                    landing = bottomRow;
                                                }
                                                fallRow[col] = (byte) firstRow;
                                                // A group found at rows 5 to 9 gives fallStep 9 - 5
                                                // + 2 = 6, covering rows 9 down to 4.
                                                fallStep[col] = (byte) (firstRow - lastRow + 2);
                                                landRow[col] = (byte) landing;
                                                // Any combo still pending in this column is scored
                                                // first; otherwise the hit itself scores the first
                                                // step. fallCombo then restarts at 0 to count the
                                                // zillies that explode on landing.
                                                if (fallCombo[col] >= 0) {
                                                    scoreColumn(col);
                                                } else {
                                                    fallCombo[col] = 0;
                                                    scoreColumn(col);
                                                }
                                                fallCombo[col] = 0;
                                                columnTopRow[col] = -1;
                                                bufferValid = false;
                                            } else {
                                                // Nothing above: the hit scores step 0 on its own,
                                                // after any pending combo.
                                                if (fallCombo[col] >= 0) {
                                                    scoreColumn(col);
                                                }
                                                fallCombo[col] = 0;
                                                scoreColumn(col);
                                                fallRow[col] = -1;
                                                // Growth resumes on the jalnerix below the cleared
                                                // space, or stops when everything below is empty.
                                                if (belowIndex >= gridSize) {
                                                    columnTopRow[col] = -1;
                                                } else {
                                                    columnTopRow[col] = (byte) (landing + 1);
                                                    columnCooldowns[col] = rowDelay(landing);
                                                }
                                            }
                                        }
                                    }
                                }
                                shotLastCell[i] = index;
                            }
                        }
                    }
                }

                if (gamePhase == 0) {
                    ufoPosX += ufoVelX * 30 / framesPerSecond;
                    // The UFO falls until its top is two thirds of its height above the board
                    // bottom.
                    if (ufoPosY / 1000 < boardHeight - 2 * ufoHeight / 3) {
                        ufoPosY += ufoVelY * 30 / framesPerSecond;
                        ufoVelY += 1590 / framesPerSecond;
                    } else {
                        JalnerixMidlet.requestSound(5);
                        gamePhase = 1;
                        ufoVelY = 0;
                        int y;
                        // Coins spawn no lower than the last pixel row of the board.
                        if ((y = ufoPosY / 1000) >= 18 * cellSize - 1) {
                            y = 18 * cellSize - 1;
                        }
                        // Six attempts; spawnCoin does nothing when six coins are already in the
                        // air.
                        for (int i = 0; i < 6; i++) {
                            spawnCoin(ufoPosX / 1000 + ufoWidth / 2, y);
                        }
                        ufoExplosionPhase = 0;
                        for (int i = 0; i < 4; i++) {
                            // Start points spread over explodeFrames.length * 900 thousandths put
                            // the four sprites out of step.
                            ufoExplosionFrames[i] = Math.abs(random.nextInt()) % (JalnerixMidlet.explodeFrames.length * 900);
                        }
                    }
                } else if (gamePhase == 1) {
                    int step = 7500 / framesPerSecond;
                    ufoExplosionPhase += step;
                    for (int i = 0; i < 4; i++) {
                        ufoExplosionFrames[i] += step;
                    }
                    // Phase 1 runs through all the explosion frames at 7500 / framesPerSecond
                    // thousandths per frame, one image every four frames at 30 fps. The ship then
                    // gets framesPerSecond * 12 frames, about twelve seconds, to arrive.
                    if (ufoExplosionPhase / 1000 >= JalnerixMidlet.explodeFrames.length) {
                        ufoExplosionPhase = -1;
                        gamePhase = 2;
                        ufoLightPhase = -1;
                        arrivalTimer = framesPerSecond * 12;
                    }
                } else if (gamePhase == 2) {
                    // In phase 2 the wreck keeps sinking slowly.
                    ufoPosY += ufoVelY * 30 / framesPerSecond;
                    ufoVelY += 300 / framesPerSecond;
                }
                if (gamePhase < 2) {
                    // The warning light alternates between the two images at 3000 / framesPerSecond
                    // thousandths per frame, switching every 10 frames at 30 fps.
                    ufoLightPhase = (ufoLightPhase + 3000 / framesPerSecond) % (ufoLightCodes.length * 1000);
                }

                // Coins fall with gravity, lose 480 / framesPerSecond of horizontal speed per frame and
                // bounce off the side walls.
                for (int i = 0; i < 6; i++) {
                    if (coinActive[i] != 0) {
                        int x = coinX[i];
                        int y = coinY[i];
                        int velocityX = coinVelocityX[i];
                        int velocityY = coinVelocityY[i];
                        // Coin positions move by their speed scaled to 30 fps.
                        int nextX = x + velocityX * 30 / framesPerSecond;
                        int nextY = y + velocityY * 30 / framesPerSecond;
                        int friction = 480 / framesPerSecond;
                        int newVelocityX;
                        if (velocityX > friction) {
                            newVelocityX = velocityX - friction;
                        } else if (velocityX < -friction) {
                            newVelocityX = velocityX + friction;
                        } else {
                            newVelocityX = 0;
                        }
                        coinVelocityY[i] = velocityY + 1590 / framesPerSecond;
                        int newX;
                        if (nextX < coinMinX) {
                            coinX[i] = newX = coinMinX;
                            coinVelocityX[i] = -newVelocityX;
                        } else if (nextX > coinMaxX) {
                            coinX[i] = newX = coinMaxX;
                            coinVelocityX[i] = -newVelocityX;
                        } else {
                            newX = nextX;
                            coinX[i] = nextX;
                            coinVelocityX[i] = newVelocityX;
                        }
                        if (nextY > boardHeight * 1000) {
                            // A landed coin grows into a new jalnerix
                            coinActive[i] = 0;
                            coinCount--;
                            int col;
                            if ((col = newX / 1000 / cellSize) >= 0 && col < 14) {
                                int index = col + bottomCellIndex;
                                // A jalnerix grows only in an empty bottom cell, in a column with no
                                // falling group and not in column bonusCol.
                                if (cells[index] == 0 && fallRow[col] < 0 && bonusCol != col) {
                                    // Type 1 stored at offset moveLimit, drawn one cell low, then
                                    // rises on row ticks.
                                    cells[index] = (byte) (0x20 | moveLimit);
                                    blockCount++;
                                    columnTopRow[col] = (byte) bottomRow;
                                    columnCooldowns[col] = rowDelay(bottomRow);
                                    cellTimers[index] = (short) levelDelays[0];
                                }
                            }
                        } else {
                            coinY[i] = nextY;
                            int index;
                            // A coin touching a jalnerix in flight just disappears.
                            if ((index = nextY / cellUnits * 14 + newX / cellUnits) >= 0 && index < gridSize
                                    && cells[index] != 0) {
                                coinActive[i] = 0;
                                coinCount--;
                            }
                        }
                    }
                }

                // Row tick: the timer gains 7500 / framesPerSecond per frame and must pass 375, so at
                // 30 fps it fires every second frame (250, then 500). Growth, falling and the
                // score counter advance on these ticks.
                rowTimer += 7500 / framesPerSecond;
                if (rowTimer > 375) {
                    // The shown score closes 1/32 of the gap per tick, at least 1: a gap of 640
                    // adds 20.
                    if (displayedScore != score) {
                        displayedScore += Math.max(1, (score - displayedScore) / 32);
                        JalnerixMidlet.intToStr(displayedScore, scoreText, -1, 0, 10);
                    }
                    for (int col = 0; col < 14; col++) {
                        if (columnTopRow[col] >= 0) {
                            byte row;
                            int index = (row = columnTopRow[col]) * 14 + col;
                            byte cell;
                            int type = ((cell = cells[index]) & 0xff) >> 5;
                            int offset = cell & 0x1f;
                            offset--;
                            // A rising jalnerix loses one offset step per tick until it rests at
                            // halfCell. Only then does its column count down toward the next jalnerix
                            // above.
                            if (offset <= halfCell) {
                                // A resting type 7 throws a coin when its timer passes zero, then
                                // makes sure the column waits at least half a row delay before
                                // growing.
                                if (type == 7 && columnTimers[col]-- < 0) {
                                    int half = rowDelay(row) / 2;
                                    columnTimers[col] = minRespawnDelay + Math.abs(random.nextInt() % respawnJitter);
                                    if (columnCooldowns[col] < half) {
                                        columnCooldowns[col] = half;
                                        columnTimers[col] += half;
                                    }
                                    spawnCoin(col * cellSize + cellSize / 2, columnTopRow[col] * cellSize);
                                }
                                int cooldown = columnCooldowns[col]--;
                                int upRow;
                                if ((upRow = row - 1) < 0) {
                                    // The column reached the top
                                    if (row >= 0 && !gameLost) {
                                        JalnerixMidlet.requestSound(8);
                                        JalnerixMidlet.playPendingSound();
                                        if (bonusLevel) {
                                            levelCleared = true;
                                            showLevelComplete();
                                        } else {
                                            gameLost = true;
                                            showGameOver();
                                        }
                                    }
                                } else if (cooldown < 0) {
                                    int upIndex = index - 14;
                                    // The new jalnerix is type 7 when the old top was type 7 or on
                                    // a 20% chance, and never in the bonus level.
                                    boolean special = !bonusLevel && (type == 7 || chance(20));
                                    if (type == 7) {
                                        // The type 7 moves up: its old cell becomes a resting type
                                        // 1.
                                        cells[index] = (byte) (0x20 | halfCell - 1);
                                        columnTimers[col] = minRespawnDelay + Math.abs(random.nextInt() % respawnJitter);
                                    }
                                    cells[upIndex] = (byte) ((special ? 7 : 1) << 5 | moveLimit);
                                    columnTopRow[col] = (byte) upRow;
                                    int delay = rowDelay(row);
                                    // The delay doubles for each taken neighbor beside the new
                                    // cell and again for type 7: a rowDelay of 12 with both
                                    // neighbors taken becomes 48.
                                    if (col != 0 && cells[upIndex - 1] != 0) {
                                        delay <<= 1;
                                    }
                                    if (col != 13 && cells[upIndex + 1] != 0) {
                                        delay <<= 1;
                                    }
                                    if (type == 7) {
                                        delay <<= 1;
                                    }
                                    columnCooldowns[col] = delay;
                                    cellTimers[upIndex] = (short) levelDelays[0];
                                    bufferValid = false;
                                    blockCount++;
                                }
                                // The first tick at rest stores halfCell - 1 and marks the buffer
                                // stale, because from now on the jalnerix is drawn only in the static
                                // layer. Later ticks store nothing.
                                if (offset == halfCell) {
                                    cells[index] = (byte) (cells[index] & 0xe0 | offset - 1);
                                    bufferValid = false;
                                }
                            } else {
                                cells[index] = (byte) (cells[index] & 0xe0 | offset);
                            }
                        }
                    }
                    // Falling groups: each row tick adds one pixel to every falling jalnerix's
                    // offset, from the lowest row upward.
                    for (int col = 0; col < 14; col++) {
                        byte top = fallRow[col];
                        // Offset of the cell processed just before, the one below, or 0 when that
                        // cell is empty; it stops a jalnerix from overtaking the one beneath it.
                        int previous = 0;
                        if (top >= 0) {
                            int end;
                            if ((end = top - fallStep[col]) < -1) {
                                end = -1;
                            }
                            // fallStep has reached 0, so the fall is over.
                            if (top == end) {
                                fallRow[col] = -1;
                            }
                            for (int row = top; row > end; row--) {
                                int index;
                                int belowIndex = (index = row * 14 + col) + 14;
                                int nextRow = row + 1;
                                byte cell;
                                int offset = (cell = cells[index]) & 0x1f;
                                offset++;
                                // Past a full cell the jalnerix moves into the cell below at
                                // offset 1; if it was the lowest of the group, fallRow follows it
                                // down.
                                if (offset > cellSize && (previous == 0 || previous >= offset)) {
                                    cells[index] = 0;
                                    cells[belowIndex] = (byte) (cell & 0xe0 | 1);
                                    if (row == top) {
                                        top = fallRow[col] = (byte) (top + 1);
                                    }
                                } else if (nextRow > landRow[col] && (offset > halfCell || cell == 0)) {
                                    if (cell != 0) {
                                        blockCount--;
                                        checkLevelCleared();
                                        addExplosion(col, row);
                                        fallCombo[col]++;
                                        byte combo = fallCombo[col];
                                        // Outside the bonus level and with no bonus item showing,
                                        // a bonus appears with 25 + 5 * combo percent chance: 40%
                                        // at combo 3.
                                        if (!bonusLevel && bonusTimer < 0 && combo > 0 && chance(25 + combo * 5)) {
                                            bonusCol = (byte) col;
                                            bonusRow = (byte) (row >= 18 ? 17 : row);
                                            bonusOffsetY = 0;
                                            bonusTimer = 100;
                                            JalnerixMidlet.requestSound(3);
                                        }
                                        showPopup(combo, col, landRow[col], 10);
                                    }
                                    cells[index] = 0;
                                    // Walks up over the now empty cells, one fallStep each, moving
                                    // fallRow up; when fallStep runs out the fall ends, growth
                                    // resumes above the landing row and the combo is scored.
                                    for (; index >= 0 && cells[index] == 0; index -= 14) {
                                        int step;
                                        if ((step = fallStep[col] - 1) <= 0) {
                                            fallRow[col] = -1;
                                            int growRow;
                                            if ((growRow = landRow[col] + 1) < 18) {
                                                columnTopRow[col] = (byte) growRow;
                                                columnCooldowns[col] = rowDelay(growRow);
                                            }
                                            byte combo;
                                            if ((combo = fallCombo[col]) >= 0) {
                                                if (JalnerixMidlet.scoreSteps[combo] >= 1000000) {
                                                    showCenterPopup(zillionLabelIndex, -1, -1, 15);
                                                    JalnerixMidlet.requestSound(7);
                                                }
                                                showPopup(combo, col, landRow[col], 10);
                                                scoreColumn(col);
                                            }
                                        } else {
                                            fallStep[col] = (byte) step;
                                            top = --fallRow[col];
                                        }
                                    }
                                } else if ((previous == 0 || offset <= previous) && cell != 0) {
                                    cells[index] = (byte) (cell & 0xe0 | offset);
                                }
                                previous = cell == 0 ? 0 : offset;
                            }
                        }
                    }
                    checkBonus: {
                        // In the bonus level, once the only shot is gone and nothing falls any
                        // more, the level ends.
                        if (bonusLevel && !levelCleared && shotLost) {
                            for (int col = 0; col < 14; col++) {
                                if (fallRow[col] >= 0) {
                                    break checkBonus;
                                }
                            }
                            levelComplete();
                        }
                    }
                    rowTimer = 0;
                }

                // Slow tick: at 30 fps the timer gains 250 per frame and passes 1000 on the fifth,
                // so it fires every fifth frame.
                slowTimer += 7500 / framesPerSecond;
                if (slowTimer > 1000) {
                    // A message stays for messageTimer ticks, is then replaced by the auto-fire
                    // hint for 10 more, and then cleared.
                    if (messageTimer > 0) {
                        messageTimer--;
                    } else if (modeLabel != null) {
                        if (modeLabel != hintText) {
                            modeLabel = hintText;
                            messageTimer = 10;
                        } else {
                            modeLabel = null;
                        }
                    }
                    // Popups fade through colors 2 to 6 while their life lasts, then free their
                    // slot.
                    for (int i = 0; i < 4; i++) {
                        if (popupTextIndex[i] >= 0) {
                            if (popupLife[i]-- >= 0) {
                                if (++popupColor[i] > 6) {
                                    popupColor[i] = 2;
                                }
                            } else {
                                popupY[i] = -1;
                                popupX[i] = -1;
                                popupTextIndex[i] = -1;
                            }
                        }
                    }
                    if (bonusTimer >= 0) {
                        bonusTimer--;
                    }
                    // Cell explosions advance one image per slow tick and free their slot after
                    // the last.
                    int frames = JalnerixMidlet.explodeFrames.length;
                    for (int i = 0; i < 4; i++) {
                        int frame;
                        if ((frame = explosionFrames[i]) >= 0) {
                            if (++frame >= frames) {
                                explosionFrames[i] = -1;
                            } else {
                                explosionFrames[i] = (byte) frame;
                            }
                        }
                    }
                    // Upgraded shots animate, and state 3 shots go back on the stack when their
                    // timer passes zero.
                    for (int i = 0; i < 3; i++) {
                        if (shotPhase[i] > 1) {
                            if (++shotFrame[i] >= 5) {
                                shotFrame[i] = 0;
                            }
                            if (shotPhase[i] > 2 && shotTimer[i] >= 0) {
                                shotTimer[i]--;
                                if (shotTimer[i] < 0) {
                                    activeShotCount--;
                                    shotState[i] = 0;
                                    shotLastCell[i] = -1;
                                    freeShotSlots[activeShotCount] = (byte) i;
                                    shotPhase[i] = 1;
                                    shotFrame[i] = 0;
                                }
                            }
                        }
                    }
                    // Starts play once arrivalTimer runs out, whether or not the ship has reached its
                    // target.
                    if (gamePhase == 2 && arrivalTimer-- < 0) {
                        JalnerixMidlet.requestSound(1);
                        gamePhase = 3;
                    }
                    // endDelay reaches 0 ten ticks after levelComplete and shows the matching
                    // dialog.
                    if (endDelay > 0) {
                        endDelay--;
                    } else if (endDelay == 0) {
                        if (levelCleared) {
                            showLevelComplete();
                        } else {
                            showGameOver();
                        }
                    }
                    // resultDelay reaches 0 ten ticks after a new best combo and schedules the
                    // message and replay save.
                    if (resultDelay > 0) {
                        resultDelay--;
                    } else if (resultDelay == 0) {
                        showBestCombo = true;
                        replayNeedsSave = true;
                        repaint();
                    }
                    slowTimer = 0;
                }

                // Animation tick: the timer gains animSpeed * 30 / framesPerSecond per frame and must
                // pass 20000. On normal difficulty at 30 fps that is 250 per frame, so a tick
                // comes every 81 frames.
                animTimer += animSpeed * 30 / framesPerSecond;
                if (animTimer > 20000) {
                    for (int col = 0; col < 14; col++) {
                        byte top = fallRow[col] >= 0 ? fallRow[col] : -1;
                        // Only resting cells below any falling group age; rising and falling
                        // jalnerix are skipped.
                        for (int row = bottomRow; row > top; row--) {
                            int index = row * 14 + col;
                            byte cell;
                            if ((cell = cells[index]) != 0) {
                                int type = (cell & 0xff) >>> 5;
                                int offset;
                                if ((offset = cell & 0x1f) <= halfCell) {
                                    if (cellTimers[index] < 0) {
                                        if (type < 5) {
                                            cells[index] = (byte) (type + 1 << 5 | offset);
                                            // The type steps up and the timer restarts for the
                                            // type being left: type 2 becomes 3 and waits
                                            // levelDelays[1], 15 ticks.
                                            cellTimers[index] = (short) levelDelays[type - 1];
                                            bufferValid = false;
                                        } else if (type == 5 && laserColumn < 0) {
                                            // A ripe ziller fires the laser along its column
                                            JalnerixMidlet.requestSound(4);
                                            showCenterPopup(zillerLabelIndex, col, row, 15);
                                            // Every ziller in the column, this one included,
                                            // restarts its timer at levelDelays[4], 25 ticks.
                                            int delay = levelDelays[4];
                                            for (int laserRow = 0; laserRow < 18; laserRow++) {
                                                int laserIndex = laserRow * 14 + col;
                                                if (((cells[laserIndex] & 0xff) >>> 5) == 5) {
                                                    cellTimers[laserIndex] = (short) delay;
                                                }
                                            }
                                            laserColumn = (byte) col;
                                            // Both beam parts start at the center of the ziller's
                                            // cell.
                                            laserDownY = laserUpY = row * cellUnits + cellUnits / 2;
                                        }
                                    } else {
                                        cellTimers[index]--;
                                    }
                                }
                            }
                        }
                    }
                    animTimer = 0;
                }

                if (replayEnabled && gamePhase > 2) {
                    // Sampling: at 30 fps the timer gains 300 per frame and passes 900 on the
                    // fourth, so every fourth frame.
                    replaySampleTimer += 9000 / framesPerSecond;
                    if (replaySampleTimer > 900) {
                        // The time since the previous sample becomes the sleep before this frame
                        // on playback.
                        int delay = 0;
                        if (replayTime > 0L) {
                            delay = (int) (frameTime - replayTime);
                        }
                        replayTime = frameTime;
                        // Frame layout: cells, then column and sprite bytes at fixed offsets
                        byte[] frame = replayFrames[replayWriteIndex];
                        // The 341 frame bytes are the 252 cells followed by the per-column and
                        // sprite bytes at the fixed offsets below; playback copies them back from
                        // the same offsets.
                        System.arraycopy(cells, 0, frame, 0, gridSize);
                        System.arraycopy(fallRow, 0, frame, 252, 14);
                        System.arraycopy(fallStep, 0, frame, 266, 14);
                        System.arraycopy(shotState, 0, frame, 280, 3);
                        System.arraycopy(shotFrame, 0, frame, 283, 3);
                        System.arraycopy(freeShotSlots, 0, frame, 286, 3);
                        System.arraycopy(coinActive, 0, frame, 289, 6);
                        System.arraycopy(explosionFrames, 0, frame, 295, 4);
                        System.arraycopy(explosionX, 0, frame, 299, 4);
                        System.arraycopy(explosionY, 0, frame, 303, 4);
                        System.arraycopy(columnTopRow, 0, frame, 307, 14);
                        System.arraycopy(popupTextIndex, 0, frame, 321, 4);
                        System.arraycopy(popupX, 0, frame, 325, 4);
                        System.arraycopy(popupY, 0, frame, 329, 4);
                        System.arraycopy(popupColor, 0, frame, 333, 4);
                        frame[337] = bonusCol;
                        frame[338] = bonusRow;
                        frame[339] = laserColumn;
                        frame[340] = (byte) activeShotCount;
                        int[] state = replayStates[replayWriteIndex];
                        state[0] = delay;
                        System.arraycopy(shotX, 0, state, 1, 3);
                        System.arraycopy(shotY, 0, state, 4, 3);
                        System.arraycopy(coinX, 0, state, 7, 6);
                        System.arraycopy(coinY, 0, state, 13, 6);
                        state[19] = shipX;
                        state[20] = bonusOffsetY;
                        state[21] = bonusTimer;
                        state[22] = laserDownY;
                        state[23] = laserUpY;
                        // Once 100 frames are held the ring overwrites the oldest.
                        if (replayCount < 100) {
                            replayCount++;
                        }
                        replayWriteIndex = (replayWriteIndex + 1) % 100;
                        replaySampleTimer = 0;
                    }
                }
                if (gamePhase > 2 && !levelCleared) {
                    checkLevelCleared();
                }
            } else {
                // Playback sleeps for the recorded delay, then restores the frame and the int
                // state.
                if (replayCount > 0) {
                    int[] state = replayStates[replayWriteIndex];
                    int delay = state[0];
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                    byte[] frame = replayFrames[replayWriteIndex];
                    System.arraycopy(frame, 0, cells, 0, gridSize);
                    System.arraycopy(frame, 252, fallRow, 0, 14);
                    System.arraycopy(frame, 266, fallStep, 0, 14);
                    System.arraycopy(frame, 280, shotState, 0, 3);
                    System.arraycopy(frame, 283, shotFrame, 0, 3);
                    System.arraycopy(frame, 286, freeShotSlots, 0, 3);
                    System.arraycopy(frame, 289, coinActive, 0, 6);
                    System.arraycopy(frame, 295, explosionFrames, 0, 4);
                    System.arraycopy(frame, 299, explosionX, 0, 4);
                    System.arraycopy(frame, 303, explosionY, 0, 4);
                    System.arraycopy(frame, 307, columnTopRow, 0, 14);
                    System.arraycopy(frame, 321, popupTextIndex, 0, 4);
                    System.arraycopy(frame, 325, popupX, 0, 4);
                    System.arraycopy(frame, 329, popupY, 0, 4);
                    System.arraycopy(frame, 333, popupColor, 0, 4);
                    bonusCol = frame[337];
                    bonusRow = frame[338];
                    laserColumn = frame[339];
                    activeShotCount = frame[340];
                    System.arraycopy(state, 1, shotX, 0, 3);
                    System.arraycopy(state, 4, shotY, 0, 3);
                    System.arraycopy(state, 7, coinX, 0, 6);
                    System.arraycopy(state, 13, coinY, 0, 6);
                    shipX = state[19];
                    bonusOffsetY = state[20];
                    bonusTimer = state[21];
                    laserDownY = state[22];
                    laserUpY = state[23];
                    // After the last frame the cursor wraps to 0 and the pause dialog opens.
                    replayWriteIndex = (replayWriteIndex + 1) % replayCount;
                    if (replayWriteIndex == 0) {
                        showPause();
                    }
                    // The static layer has to be rebuilt from the restored cells.
                    bufferValid = false;
                }
            }
        } else {
            arrowBlink = elapsed > 500;
        }

        // Left button: resume from pause; after a cleared level go on to the next one; after a
        // loss leave the game.
        if (leftButtonPressed) {
            if (!levelCleared && !gameLost) {
                if (menuShown) {
                    shortSleep();
                    leftButtonPressed = false;
                    // The restart label in replay mode starts playback again from the first frame.
                    if (gameMode == 2 && leftButtonLabel == restartLabel) {
                        replayWriteIndex = 0;
                    }
                    hideMenu();
                }
            } else {
                shortSleep();
                // After a normal level comes the bonus level, after the bonus level a new normal
                // level with the score kept; the game is saved either way.
                if (levelCleared) {
                    if (!bonusLevel) {
                        startBonusLevel();
                    } else {
                        initGame(1, false);
                    }
                    saveGame();
                    applyDifficulty();
                    hideMenu();
                } else {
                    exitGame(false);
                }
                leftButtonPressed = false;
            }
        } else if (rightButtonPressed) {
            if (!levelCleared && !gameLost) {
                if (menuShown) {
                    shortSleep();
                    // Right button during pause leaves and saves the game.
                    exitGame(true);
                }
            } else if (levelCleared) {
                shortSleep();
                // After a cleared level the next level is set up and saved before leaving, so
                // continuing later resumes there.
                if (!bonusLevel) {
                    startBonusLevel();
                } else {
                    initGame(1, false);
                }
                saveGame();
                exitGame(true);
                rightButtonPressed = false;
            }
        }
        repaint();
    }

    /**
     * Launches the slot on top of the idle stack from the ship's center, inheriting the ship's
     * horizontal speed and heading down at 1333, with the state its phase carries; nothing happens
     * when all three are out.
     */
    private void fireShot() {
        if (activeShotCount < 3) {
            byte slot = freeShotSlots[2];
            if (shotState[slot] == 0) {
                shotX[slot] = shipX;
                shotY[slot] = (shipImageHeight / 2) * 1000;
                shotVelocityX[slot] = swingVelocity;
                shotVelocityY[slot] = 1333;
                shotState[slot] = shotPhase[slot];
                // Pops entry 2 by shifting the lower entries up and filling entry 0 with -1.
                for (int i = 2; i > 0; i--) {
                    freeShotSlots[i] = freeShotSlots[i - 1];
                }
                freeShotSlots[0] = -1;
                activeShotCount++;
            }
        }
    }

    /**
     * Starts a cell explosion at frame 0 in the next ring slot, replacing the oldest when all four
     * are busy.
     */
    private void addExplosion(int col, int row) {
        explosionFrames[explosionWriteIndex] = 0;
        explosionX[explosionWriteIndex] = (byte) col;
        explosionY[explosionWriteIndex] = (byte) row;
        explosionWriteIndex = (explosionWriteIndex + 1) % 4;
    }

    /**
     * Throws a coin from pixel (x, y) using the first idle slot, when fewer than six are out.
     */
    private void spawnCoin(int x, int y) {
        if (coinCount < 6) {
            for (int i = 0; i < 6; i++) {
                if (coinActive[i] == 0) {
                    int velocityX;
                    // random.nextInt() % 1332 lies in -1331 to 1331; shifting it away from zero
                    // gives 334 to 1664 or -333 to -1664.
                    if ((velocityX = random.nextInt() % 1332) > 0) {
                        velocityX += 333;
                    } else {
                        velocityX -= 333;
                    }
                    // Upward speed between 1332 and 2663.
                    int velocityY = -1332 - Math.abs(random.nextInt()) % 1332;
                    coinX[i] = x * 1000;
                    coinY[i] = y * 1000;
                    coinVelocityX[i] = velocityX;
                    coinVelocityY[i] = velocityY;
                    coinActive[i] = 1;
                    coinCount++;
                    return;
                }
            }
        }
    }

    /**
     * Sets speeds from the difficulty: normal gives 15, 20, 25 and 250, hard 10, 13, 16 and 375,
     * easy 22, 30, 37 and 166. Also picks the start message; a negative difficulty counts as
     * normal.
     */
    private void applyDifficulty() {
        int level = difficulty < 0 ? 1 : difficulty;
        minRespawnDelay = 15 * speedDenominators[level] / speedNumerators[level];
        respawnJitter = 20 * speedDenominators[level] / speedNumerators[level];
        pieceDropRate = 25 * speedDenominators[level] / speedNumerators[level];
        animSpeed = 250 * speedNumerators[level] / speedDenominators[level];
        // Difficulty 0 shows the easy message, 1 normal, 2 hard; the bonus level and replay mode
        // override it.
        modeLabel = level == 1 ? GameSettings.localize("game.mode-normal")
                : level < 1 ? GameSettings.localize("game.mode-easy") : GameSettings.localize("game.mode-hard");
        if (bonusLevel) {
            modeLabel = bonusLevelMessage;
        }
        if (gameMode == 2) {
            modeLabel = replayLabel;
        }
        // An empty translation means no message at all.
        if (modeLabel.equals("")) {
            modeLabel = null;
            return;
        }
        messageTimer = 10;
    }

    /**
     * During play, direction keys set the held flags, fire shoots, 0 toggles auto-fire and the
     * soft keys open the pause dialog; with a dialog open, up and down scroll the table and the
     * soft keys press its buttons.
     */
    protected final void keyPressed(int keyCode) {
        if (!menuShown) {
            if (gameMode == 1) {
                if (!GameSettings.isFireKey(keyCode) && keyCode != KEY_NUM5) {
                    if (!GameSettings.isLeftKey(keyCode) && keyCode != KEY_NUM4) {
                        if (!GameSettings.isRightKey(keyCode) && keyCode != KEY_NUM6) {
                            if (keyCode == KEY_NUM0 && gamePhase > 2) {
                                autoFire = !autoFire;
                                autoFireTimer = 0;
                            }
                        } else {
                            rightPressed = true;
                        }
                    } else {
                        leftPressed = true;
                    }
                } else if (gamePhase > 2) {
                    fireShot();
                    // The cooldown only switches the cannon image for a short while; a manual shot
                    // also ends auto-fire.
                    shotCooldown = 1 + framesPerSecond / 7;
                    if (autoFire) {
                        autoFire = false;
                    }
                }
            }
            if (GameSettings.isLeftSoftKey(keyCode) || keyCode == KEY_NUM1 || GameSettings.isRightSoftKey(keyCode)
                    || keyCode == KEY_NUM3 || GameSettings.isAltKey(keyCode)) {
                showPause();
                return;
            }
        } else {
            // In a normal game's end dialogs a button key does nothing when that button has no
            // label.
            if (gameMode != 2) {
                if (GameSettings.isUpKey(keyCode)) {
                    if (scrollPosition > 0) {
                        scrollPosition--;
                    }
                    return;
                }
                if (GameSettings.isDownKey(keyCode)) {
                    if (scrollPosition < scoreLeftLabels.length - visibleRows) {
                        scrollPosition++;
                    }
                    return;
                }
                if (GameSettings.isLeftSoftKey(keyCode) || keyCode == KEY_NUM1 || GameSettings.isFireKey(keyCode)) {
                    if (!levelCleared && !gameLost) {
                        leftButtonPressed = true;
                        repaint();
                        return;
                    }
                    if (leftButtonLabel != null) {
                        leftButtonPressed = true;
                        repaint();
                    }
                    return;
                }
                if (!GameSettings.isRightSoftKey(keyCode) && keyCode != KEY_NUM3 && !GameSettings.isAltKey(keyCode)) {
                    return;
                }
                if (!levelCleared && !gameLost) {
                    rightButtonPressed = true;
                    repaint();
                    return;
                }
                if (rightButtonLabel == null) {
                    return;
                }
            } else {
                if (GameSettings.isLeftSoftKey(keyCode) || keyCode == KEY_NUM1 || GameSettings.isFireKey(keyCode)) {
                    leftButtonPressed = true;
                    repaint();
                    return;
                }
                if (!GameSettings.isRightSoftKey(keyCode) && keyCode != KEY_NUM3 && !GameSettings.isAltKey(keyCode)) {
                    return;
                }
            }
            rightButtonPressed = true;
            repaint();
        }
    }

    /**
     * Opens the pause dialog; in replay mode it becomes a bare button bar offering continue, or
     * restart at the end of the replay, and back.
     */
    final void showPause() {
        showMenu(pauseLabel, continueLabel, breakLabel);
        if (gameMode == 2) {
            String label = replayWriteIndex > 0 ? continueLabel : restartLabel;
            menuShown = true;
            leftButtonLabel = label;
            rightButtonLabel = backLabel;
            messageBlock = null;
            layoutButtons();
        }
    }

    /**
     * Clears the held flag of a released direction key.
     */
    protected final void keyReleased(int keyCode) {
        if (!GameSettings.isLeftKey(keyCode) && keyCode != KEY_NUM4) {
            if (GameSettings.isRightKey(keyCode) || keyCode == KEY_NUM6) {
                rightPressed = false;
            }
            return;
        }
        leftPressed = false;
    }

    /**
     * Blocks the calling thread for 100 ms; an interruption just ends the wait early.
     */
    private static void shortSleep() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }

    private void checkLevelCleared() {
        // Needs both an empty board and no coins in the air, because a landing coin grows a new
        // jalnerix.
        if (blockCount == 0) {
            for (int i = 0; i < 6; i++) {
                if (coinActive[i] != 0) {
                    return;
                }
            }
            levelComplete();
        }
    }

    /**
     * Marks the level cleared and arms endDelay so the dialog follows ten slow ticks later.
     */
    private void levelComplete() {
        JalnerixMidlet.requestSound(9);
        JalnerixMidlet.playPendingSound();
        levelCleared = true;
        endDelay = 10;
    }

    /**
     * Shows the points of this level in the text: bonusLevelLabel after a normal level,
     * bonusPointsLabel after the bonus level.
     */
    private void showLevelComplete() {
        showMenu(JalnerixMidlet.replaceParam(bonusLevel ? bonusPointsLabel : bonusLevelLabel, "${POINTS}",
                scoreGained + ""), continueLabel, breakLabel);
    }

    /**
     * Loss dialog with a single button, which leaves the game.
     */
    private void showGameOver() {
        showMenu(looserLabel, continueLabel, null);
    }

    /**
     * Builds the bonus level: a full round without UFO intro, fourteen resting zillies in rows 4
     * to 17 of column 7 growing from row 4, and a single shot in slot 0 that is not returned once
     * lost.
     */
    private void startBonusLevel() {
        initGame(1, false);
        gamePhase = 3;
        shipX = targetX;
        // A single column of zillies in the middle of the board
        for (int col = 7; col < 8; col++) {
            for (int row = 4; row < 18; row++) {
                blockCount++;
                cells[row * 14 + 7] = (byte) (0x20 | halfCell);
            }
            columnTopRow[7] = 4;
            columnCooldowns[7] = rowDelay(4);
        }
        bonusLevel = true;
        bufferValid = false;
        activeShotCount = 2;
        for (int i = 0; i < freeShotSlots.length; i++) {
            freeShotSlots[i] = -1;
        }
        shotState[0] = 0;
        shotLastCell[0] = -1;
        // activeShotCount 2 leaves stack entry 2 as the only idle entry, holding slot 0.
        freeShotSlots[activeShotCount] = 0;
        shotPhase[0] = 1;
        shotFrame[0] = 0;
    }

    /**
     * Row ticks between growth steps: slower near the top, faster as the board fills. With
     * pieceDropRate 25 and an empty board, row 17 gives 25 * 17 / 17 * 251 / 502 = 12 and row 0
     * gives 25.
     */
    private int rowDelay(int row) {
        return pieceDropRate * (34 - row) / 17 * 251 / (502 - blockCount);
    }

    /**
     * Releases the buffer, saves or deletes the saved game, records a normal-difficulty high score
     * with its per-step counts in the same row layout as the score table, and returns to the menu.
     */
    private void exitGame(boolean save) {
        if (useBuffer) {
            useBuffer = false;
            bufferImage = null;
            bufferGraphics = null;
        }
        if (gameMode != 2) {
            GameSettings.hasSavedGame = false;
            if (save && !gameLost) {
                saveGame();
            } else {
                try {
                    RecordStore.deleteRecordStore("zily_save");
                } catch (Throwable t) {
                }
            }
            if (difficulty == 1) {
                if (GameSettings.highScore <= score) {
                    int comboIndex = -1;
                    for (int i = 0; i < typeCounts.length; i++) {
                        int slot = i;
                        if (20 < JalnerixMidlet.scoreSteps[i]) {
                            slot++;
                            if (comboIndex < 0) {
                                comboIndex = i;
                            }
                        }
                        GameSettings.highScoreCounts[slot] = typeCounts[i];
                    }
                    if (comboIndex < 0) {
                        comboIndex = typeCounts.length;
                    }
                    GameSettings.highScoreCounts[comboIndex] = twentyPointHits;
                    GameSettings.highScore = score;
                    GameSettings.saveSettings();
                }
            }
            midlet.showGameMenu(difficulty == 1 ? score : -1);
            return;
        }
        midlet.showGameMenu(-1);
    }

    /**
     * Math.abs(random.nextInt() % 100) lies in 0 to 99, so chance(20) is true for 20 of those 100
     * values.
     */
    private static boolean chance(int percent) {
        if (Math.abs(random.nextInt() % 100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Rounds thousandths to the nearest pixel for non-negative input: 1499 gives 1, 1500 gives 2.
     */
    public static int toPixels(int units) {
        return (units + 500) / 1000;
    }

    /**
     * Opens a dialog: stops the ship, keeps the frame rate for hideMenu, writes the real score
     * into scoreText, sizes the dialog around the message and score table, fills the table, and
     * lays out the button bar.
     */
    private void showMenu(String message, String leftLabel, String rightLabel) {
        rightPressed = false;
        leftPressed = false;
        savedFramesPerSecond = framesPerSecond;
        menuShown = true;
        scrollPosition = 0;
        JalnerixMidlet.intToStr(score, scoreText, -1, 0, 10);
        if (message != null) {
            // The dialog takes 4/5 of the board width and at most 3/5 of the buffer height; the
            // list gets what the header leaves, between 3 rows and the whole table.
            dialogWidth = 4 * boardWidth / 5;
            dialogHeight = 3 * bufferHeight / 5;
            messageBlock = new WrappedText(message, 4);
            messageBlock.layout(dialogWidth, font, true);
            int headerHeight;
            int totalHeight;
            if ((totalHeight = (headerHeight = messageBlock.getHeight() + font.getImageHeight() + 24)
                    + scoreListHeight) > dialogHeight) {
                totalHeight = dialogHeight;
            }
            listAreaHeight = totalHeight - headerHeight;
            visibleRows = listAreaHeight / font.getImageHeight();
            if (visibleRows < 3) {
                visibleRows = 3;
            }
            if (visibleRows > scoreLeftLabels.length) {
                visibleRows = scoreLeftLabels.length;
            }
            dialogHeight = headerHeight + visibleRows * font.getImageHeight();
            dialogX = (bufferWidth - dialogWidth) / 2;
            dialogY = (bufferHeight - dialogHeight) / 2;
            scrollWidth = arrowWidth + 8;
            listWidth = dialogWidth - scrollWidth - 4;
            listHeight = scrollHeight = visibleRows * font.getImageHeight();
            listOffsetX = 4;
            listOffsetY = messageBlock.getHeight() + 12;
            scrollOffsetX = dialogWidth - scrollWidth;
            scrollOffsetY = listOffsetY;
            scrollBarX = scrollOffsetX + scrollWidth / 2;
        }
        // The twenty-point hits are listed before the first larger score step
        int comboIndex = -1;
        for (int i = 0; i < typeCounts.length; i++) {
            int slot = i;
            if (20 < JalnerixMidlet.scoreSteps[i]) {
                slot++;
                if (comboIndex < 0) {
                    comboIndex = i;
                }
            }
            String value = scoreRightLabels[slot] = typeCounts[i] + "";
            scoreLeftLabels[slot] = "X" + JalnerixMidlet.scoreSteps[i];
            scoreRightWidths[slot] = font.stringWidth(value);
        }
        if (comboIndex < 0) {
            comboIndex = typeCounts.length;
        }
        String value = twentyPointHits + "";
        scoreRightLabels[comboIndex] = twentyPointHits + "";
        scoreLeftLabels[comboIndex] = "X20";
        scoreRightWidths[comboIndex] = font.stringWidth(value);
        leftButtonLabel = leftLabel;
        rightButtonLabel = rightLabel;
        if (leftLabel != null || rightLabel != null) {
            buttonBarWidth = boardWidth - 8;
            buttonBarHeight = font.getImageHeight() + 8;
            buttonBarX = 4;
            buttonBarY = bufferHeight - buttonBarHeight - 4;
        }
        layoutButtons();
    }

    /**
     * Closes the dialog and restores the frame-rate estimate saved when it opened, so the rate
     * measured during the dialog doesn't carry into play.
     */
    private void hideMenu() {
        if (savedFramesPerSecond > 0) {
            framesPerSecond = savedFramesPerSecond;
        }
        menuShown = false;
        messageBlock = null;
        rightButtonLabel = null;
        leftButtonLabel = null;
        rightButtonPressed = false;
        leftButtonPressed = false;
    }

    /**
     * Both buttons get the width of the wider label plus 8, with each label centered in its own
     * button, the right one against the board's right edge.
     */
    private void layoutButtons() {
        rightButtonTextX = -1;
        leftButtonTextX = -1;
        int leftWidth = leftButtonLabel != null ? font.stringWidth(leftButtonLabel) : 0;
        int rightWidth = rightButtonLabel != null ? font.stringWidth(rightButtonLabel) : 0;
        buttonWidth = Math.max(leftWidth, rightWidth) + 8;
        leftButtonTextX = 4 + (buttonWidth - leftWidth) / 2;
        rightButtonTextX = boardWidth - buttonWidth + (buttonWidth - rightWidth) / 2;
    }

    /**
     * Called on each destroying hit and at the end of each landing, so every destroying hit scores
     * at least step 0 and a pending combo is never lost when a new fall starts.
     */
    private void scoreColumn(int col) {
        // Adds the value of the pending combo; fallCombo indexes scoreSteps and must be within it.
        // It counts the combo per step, records a combo above the best outside the bonus level
        // and clears the pending combo to -1. A combo of 0 still counts one destroyed jalnerix.
        byte combo;
        if ((combo = fallCombo[col]) == 0) {
            GameSettings.pendingKills += 1L;
        } else {
            GameSettings.pendingKills += combo;
        }
        int points = JalnerixMidlet.scoreSteps[fallCombo[col]];
        if (combo > GameSettings.bestCombo && !bonusLevel) {
            bestComboValue = "X" + points;
            GameSettings.bestCombo = combo;
            resultDelay = 10;
        }
        typeCounts[fallCombo[col]]++;
        score += points;
        scoreGained += points;
        fallCombo[col] = -1;
    }

    /**
     * Shows a special label in popup slot 0 for 15 slow ticks. Column -1 centers it across the
     * board, row -1 centers it vertically, and a label that would run past the right edge is moved
     * left.
     */
    private void showCenterPopup(int label, int col, int row, int lifetime) {
        int width = labelWidths[label];
        if (col == -1) {
            col = (boardWidth - width) / 2 / cellSize;
        } else if (col * cellSize + width > boardWidth) {
            col = (boardWidth - width) / cellSize;
        }
        if (row == -1) {
            row = (boardHeight - font.getImageHeight()) / 2 / cellSize;
        }
        popupTextIndex[0] = (byte) label;
        popupX[0] = (byte) col;
        popupY[0] = (byte) row;
        popupColor[0] = 2;
        popupLife[0] = 15;
    }

    /**
     * Shows a label in slots 1 to 3 in turn for 10 slow ticks, moved left if it would run past the
     * edge; an older popup at the same cell is removed first.
     */
    private void showPopup(int label, int col, int row, int lifetime) {
        if (col * cellSize + labelWidths[label] > boardWidth) {
            col = (boardWidth - labelWidths[label]) / cellSize;
        }
        for (int i = 1; i < 4; i++) {
            if (popupX[i] == col && popupY[i] == row) {
                popupTextIndex[i] = -1;
                break;
            }
        }
        popupTextIndex[popupSlot] = (byte) label;
        popupX[popupSlot] = (byte) col;
        popupY[popupSlot] = (byte) row;
        popupColor[popupSlot] = 2;
        popupLife[popupSlot++] = 10;
        if (popupSlot >= 4) {
            popupSlot = 1;
        }
    }

    /**
     * Writes each short in the big-endian format DataOutputStream uses.
     */
    private static void writeShorts(DataOutputStream dos, short[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            dos.writeShort(buffer[i]);
        }
    }

    /**
     * Writes each int in the big-endian format DataOutputStream uses.
     */
    private static void writeInts(DataOutputStream dos, int[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            dos.writeInt(buffer[i]);
        }
    }

    /**
     * Writes the whole game state in the order the constructor reads it back, then replaces the
     * single record or adds the first one; failures are printed only.
     */
    final void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("zily_save", true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(1400);
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(score);
                writeInts(dos, typeCounts);
                dos.writeInt(twentyPointHits);
                dos.writeByte(difficulty);
                dos.writeInt(ufoPosX);
                dos.writeInt(ufoPosY);
                dos.writeInt(ufoVelX);
                dos.writeInt(ufoVelY);
                dos.writeInt(ufoLightPhase);
                dos.writeInt(ufoExplosionPhase);
                writeInts(dos, ufoExplosionFrames);
                dos.write(explosionFrames);
                dos.write(explosionX);
                dos.write(explosionY);
                dos.writeInt(gamePhase);
                dos.writeInt(arrivalTimer);
                dos.write(cells);
                writeShorts(dos, cellTimers);
                dos.write(columnTopRow);
                writeInts(dos, columnCooldowns);
                writeInts(dos, columnTimers);
                dos.write(fallRow);
                dos.write(fallStep);
                dos.write(fallCombo);
                dos.write(landRow);
                dos.writeInt(shipX);
                dos.writeInt(swingVelocity);
                dos.writeInt(targetX);
                dos.writeInt(shipSwingTime);
                writeInts(dos, shotVelocityX);
                writeInts(dos, shotVelocityY);
                writeInts(dos, shotX);
                writeInts(dos, shotY);
                dos.write(shotState);
                dos.write(shotFrame);
                writeInts(dos, shotLastCell);
                dos.write(shotPhase);
                writeInts(dos, shotTimer);
                dos.write(freeShotSlots);
                dos.writeInt(activeShotCount);
                writeInts(dos, coinVelocityX);
                writeInts(dos, coinVelocityY);
                writeInts(dos, coinX);
                writeInts(dos, coinY);
                dos.write(coinActive);
                dos.writeInt(coinCount);
                dos.write(explosionFrames);
                dos.write(explosionX);
                dos.write(explosionY);
                dos.writeInt(explosionWriteIndex);
                dos.writeInt(rowTimer);
                dos.writeInt(animTimer);
                dos.writeInt(slowTimer);
                dos.writeInt(popupSlot);
                dos.write(popupTextIndex);
                dos.write(popupX);
                dos.write(popupY);
                dos.write(popupColor);
                dos.write(popupLife);
                dos.writeInt(bonusOffsetY);
                dos.writeInt(bonusTimer);
                dos.writeInt(bonusCol);
                dos.writeInt(bonusRow);
                dos.writeInt(laserColumn);
                dos.writeInt(laserLastDownRow);
                dos.writeInt(laserLastUpRow);
                dos.writeInt(laserDownY);
                dos.writeInt(laserUpY);
                dos.writeInt(blockCount);
                dos.writeBoolean(bonusLevel);
                dos.writeInt(scoreGained);
                dos.writeBoolean(shotLost);
                dos.writeByte(endDelay);
                GameSettings.hasSavedGame = true;
                dos.flush();
                byte[] bytes = baos.toByteArray();
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                // An existing record is overwritten; an empty store gets a new one.
                if (enumeration.numRecords() == 1) {
                    store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
                } else if (enumeration.numRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads one short per entry, matching writeShorts.
     */
    private static void readShorts(DataInputStream dis, short[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = dis.readShort();
        }
    }

    /**
     * Reads one int per entry, matching writeInts.
     */
    private static void readInts(DataInputStream dis, int[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = dis.readInt();
        }
    }
}
