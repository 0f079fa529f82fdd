package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jalnerix.GameCanvas;
import jalnerix.MenuCanvas;
import jalnerix.GameSettings;
import jalnerix.JalnerixMidlet;

/**
 * Full-screen dialog over a tiled background. Painting drives itself: paint() queues run() with
 * callSerially, and run() calls repaint(), so frames keep coming while the canvas is shown.
 * Command actions are fired from run(), not from key events.
 */
public final class DialogCanvas extends Canvas implements Runnable {

	/** The text to be displayed. */
	private WrappedText textView;
	/** The title string. */
	private String title;
	/** The label of the left command button. */
	private String leftLabel;
	/** The label of the right command button. */
	private String rightLabel;
	
	/** The MIDLet. */
	private MIDlet midlet;
	/** The MIDLet that receives the command actions. */
	private JalnerixMidlet jalnerixMidlet;
	/** The current font. */
	private BitmapFont font = JalnerixMidlet.getFont();
	/** The reference ids for the command buttons. */
	private int leftCommand, rightCommand;
	/** The number of tiles used to cover the screen. */
	private int tileColumns, tileRows;
	/** The width of a tile. */
	private int tileWidth;
	/** The height of a tile. */
	private int tileHeight;
	/** The X offset to correct for integer rounding errors that prevent the tiles 
	 from covering the screen exactly */
	private int offsetX;
	/** The Y offset to correct for integer rounding errors that prevent the tiles 
	 from covering the screen exactly */
	private int offsetY;
	
	/** The measured frame rate, used to pace the scrolling. */
	private int framesPerSecond = 100;
	/** The number of frames elapsed this second. */
	private int frameCount = 0;
	/** The current time. */
	private long currentTime = System.currentTimeMillis();
	/** The time that the current second began. */
	private long lastTime = currentTime;


	/**
	 * Whether to use off-screen buffering for the repeating background.
	 */
	private boolean useBuffer = true;
	/** Whether the buffer has yet been filled. */
	private boolean bufferFilled = false;
	/** Whether to use off-screen buffering for the dialog background. */
	private boolean useOffscreenDialog = true;
	/** Whether the dialog background has been drawn. */
	private boolean dialogBgDrawn = false;
	/** The scaling factor for the buffered background image. */
	private int bufferScale = 2;
	/** The width of the buffered background. */
	private int bufferWidth;
	/** The height of the buffered background. */
	private int bufferHeight;
	/** The image for the buffered background. */
	private Image buffer;
	/** The graphics context for the buffered background. */
	private Graphics bufferGraphics;
	/** The image for the dialog background to be drawn offscreen. */
	private Image dialogImage;
	/** The graphics context for the dialog background to be drawn offscreen. */
	private Graphics dialogGraphics;

	/** The height of the title bar. */
	private int titleBarHeight;
	/** The height of a button on the status line. */
	private int buttonBarHeight;
	/** The height of a text line. */
	private int lineHeight;
	/** The number of lines of text that can be displayed concurrently. */
	private int linesPerPage;
	/** The text line at the head of the visible text. */
	private int topLine = 0;
	/** The number of text lines. */
	private int lineCount = 0;
	/** Accumulates time towards the next scroll step. */
	private int scrollTimer = 0;
	/** Whether the up button is held. */
	private boolean upHeld;
	/** Whether the down button is held. */
	private boolean downHeld;
	/** Whether the left button is pressed. */
	private boolean leftPressed;
	/** Whether the right button is pressed. */
	private boolean rightPressed;
	/** Whether the left button is held. */
	private boolean leftHeld;
	/** Whether the right button is held. */
	private boolean rightHeld;
	/** The left command button's position on the status line. */
	private int leftButtonX;
	/** The buttons' y position on the status line. */
	private int buttonY;
	/** The width of the button bar on the status line. */
	private int rightButtonX;
	/** The height of the button box. */
	private int buttonBoxHeight;
	/** The position of the left label text. */
	private int leftLabelX;
	/** The width of each button box. */
	private int buttonBoxWidth;
	/** The position of the right label text. */
	private int rightLabelX;
	/** The background color for menus. */
	private int backgroundColor = 0x91C1E3;
	/** The background color for menu entries. */
	private int activeColor = 0xD5E3FF;
		
	/** The x position of the title string. */
	private int titleX;
	/** The blink phase of the scroll arrows. */
	private boolean arrowBlink = false;
	/** Whether the text needs scrolling. */
	private boolean needsScroll = false;
	/** The width of the dialog in tiles. */
	private int dialogTilesW;
	/** The height of the dialog in tiles. */
	private int dialogTilesH;
	/** The X position of the dialog in tiles. */
	private int dialogTileX;
	/** The Y position of the dialog in tiles. */
	private int dialogTileY;
	/** The y position of the text. */
	private int textY;
	/** Whether to put a border around the text. */
	private boolean framed;
	/** The X position of the text. */
	private int dialogX = 0;
	/** Whether this is an error message. */
	private boolean isError = false;
	/** The tile image for the dialog background (a different one for error messages). */
	private Image activeBgImage = JalnerixMidlet.jalnerixBgActive;
	/** The font sheet of highlighted text. */
	private int highlightColor = 2;

	public DialogCanvas(MIDlet midlet, String title, String text, String leftLabel,
	                String rightLabel, JalnerixMidlet jalnerixMidlet, int leftCommand, int rightCommand, 
	                boolean boxing, boolean isError, boolean wrap) {
		super();
		// The frame rate measured by an earlier dialog is reused. Zero or negative stored values
		// are ignored because run() divides by framesPerSecond.
		if (GameSettings.framesPerSecond > 0)
			framesPerSecond = GameSettings.framesPerSecond;
		this.jalnerixMidlet = jalnerixMidlet;
		this.isError = isError;
		if (isError) {
			backgroundColor = 0xFF4400;
			activeColor = 0xFF7636;
			activeBgImage = JalnerixMidlet.jalnerixBgError;
		}
		this.framed = boxing;
		this.midlet = midlet;
		this.title = title;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.setFullScreenMode(true);

		int width, height;
		width = getWidth();
		height = getHeight();
		// find the number of tiles that can fit on the screen
		tileWidth = JalnerixMidlet.jalnerixBg.getWidth();
		tileHeight = JalnerixMidlet.jalnerixBg.getHeight();
		textView = new WrappedText(text, 2);
		int maxTextWidth = width;
		if (boxing) {
			// For example, a width of 176 gives 132 pixels of text and dialogX = (176 - 132) / 2 +
			// 1 = 23.
			maxTextWidth = (width > 128 ? width * 3/4 : width * 4 / 5);
			dialogX = (width - maxTextWidth) / 2 + 1; 
		}
		textView.layout(maxTextWidth, font, wrap);
		lineCount = textView.lines.length;
		
		// Round up so partial tiles still cover the edges. Then make the count even so the tiles
		// can be centred. For example, width 176 with 24-pixel tiles gives 7.33, which becomes 8
		// columns (192 pixels).
		tileColumns = width / tileWidth;
		tileRows = height / tileHeight;
		if (width % tileWidth != 0)
			tileColumns++;
		if (height % tileHeight != 0)
			tileRows++;
		// make the number of tiles along each axis even
		if (tileColumns % 2 != 0)
			tileColumns++;
		if (tileRows % 2 != 0)
			tileRows++;
		// correct for any integer truncation errors that leave margins
		offsetX = (width - tileColumns * tileWidth) / 2;
		offsetY = (height - tileRows * tileHeight) / 2;
	
		lineHeight = font.getLineHeight();
		titleBarHeight = 4 + font.getLineHeight();
		buttonBarHeight = titleBarHeight;
		if (title == null)
			titleBarHeight = 0;
		final int titleBarPadding = 4;
		// Text gets the height left after the title bar, the button bar and 4 pixels of padding.
		// The button bar is reserved even when there are no labels.
		linesPerPage = (height - (buttonBarHeight + titleBarHeight + titleBarPadding)) / lineHeight;
		if (linesPerPage < lineCount)
			needsScroll = true;
			
		textY = titleBarHeight + 2;
		
		// size the dialog in tiles
		final int dialogMargin = 6;
		final int dialogWidth = textView.getMaxLineWidth() + dialogMargin;
		final int dialogHeight = textView.getHeight() + dialogMargin;
		int w = dialogWidth / tileWidth, h = dialogHeight / tileHeight;
		if (dialogWidth % tileWidth != 0)
			w++;
		if (dialogHeight % tileHeight != 0)
			h++;
		// round up to an even number of tiles
		if (w % 2 != 0)
			w++;
		if (h % 2 != 0)
			h++;
		dialogTilesW = w;
		dialogTilesH = h;
		dialogTileX = (tileColumns - w) / 2;
		dialogTileY = (tileRows - h) / 2;
		// The framed dialog box and its offscreen image are used only when all lines fit.
		// Scrolling text is drawn straight onto the background.
		if (!needsScroll) {
			// centre the text vertically within the dialog
			textY = dialogTileY * tileHeight + 
			 (h * tileHeight - textView.getHeight()) / 2 + offsetY;
			 if (useOffscreenDialog && boxing) {
			 	try {
			 		dialogImage = Image.createImage(w * tileWidth, h * tileHeight);
			 		dialogGraphics = dialogImage.getGraphics();
			 	} catch (Throwable e) {
			 		useOffscreenDialog = false;
			 	} 
			 }
		}

		// store the command ids
		this.leftCommand = leftCommand;
		this.rightCommand = rightCommand;
		
		if (useBuffer) {
			try {
				// The buffer holds 1/bufferScale of the columns and rows and is drawn bufferScale
				// × bufferScale times. This is why tile counts are rounded up to a multiple of
				// bufferScale. With a scale of 2 they are already even.
				int remainderX = tileColumns % bufferScale;
				if (remainderX != 0)
					tileColumns += bufferScale - remainderX;
				int remainderY = tileRows % bufferScale;
				if (remainderY != 0)
					tileRows += bufferScale - remainderY;
				bufferWidth = tileColumns / bufferScale * tileWidth;
				bufferHeight = tileRows / bufferScale * tileHeight;
				buffer = Image.createImage(bufferWidth, bufferHeight);
				bufferGraphics = buffer.getGraphics();
			} catch (Throwable t) {
				// Falling back to per-tile drawing uses tileColumns and tileRows, which may have
				// been enlarged above.
				useBuffer = false;
			}
		}
	
		// initialise fields
		upHeld = false;
		downHeld = false;
		leftPressed = rightPressed = false;

		// The button bar is placed even without labels: the scroll arrows are drawn in it.
		buttonBoxHeight = buttonBarHeight;
		buttonY = height - buttonBoxHeight - 1 - 1;
		if (leftLabel != null || rightLabel != null) {
			// find the drawing position for the left and right command buttons
			rightButtonX = width - 4;
			final int labelPadding = 2;
			leftButtonX = labelPadding;
			int leftLabelWidth = (leftLabel != null ? font.stringWidth(leftLabel) : 0);
			int rightLabelWidth = (rightLabel != null ? font.stringWidth(rightLabel) : 0);
			int labelMargin = 3;
			int labelWidth = Math.max(leftLabelWidth, rightLabelWidth);
			buttonBoxWidth = labelWidth + labelMargin * 2;
			
			leftLabelX = labelPadding + (buttonBoxWidth - leftLabelWidth) / 2;
			rightLabelX = width - labelPadding - 
				(buttonBoxWidth)  + (buttonBoxWidth - rightLabelWidth) /2;

		}
		// find the position for the title text		
		if (title != null) {
			int titleWidth = font.stringWidth(title);
			titleX = (width - titleWidth) / 2;
		}
		font.clearOtherSheets(0);
		// set the current display
		paint(Image.createImage(1, 1).getGraphics());
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected final void paint(Graphics g) {
		// draw the background
		g.translate(offsetX, offsetY);
		Image image = JalnerixMidlet.jalnerixBg;
		Image activeBg = activeBgImage;
		
		if (useBuffer) {
			// draw the buffer image (to reduce the number
			// of image draw calls)
			if (!bufferFilled) {
				// fill the buffer
				int bufferTileColumns = bufferWidth / tileWidth;
				int bufferTileRows = bufferHeight / tileHeight;
				for (int j = 0; j < bufferTileColumns; j++) {
					for (int k = 0; k < bufferTileRows; k++) {
						bufferGraphics.drawImage(image, j * tileWidth,
							k * tileHeight, Graphics.TOP | Graphics.LEFT);	
					}
				}
				bufferFilled = true;
			}
			// draw the buffered background to the visible screen
			for (int j = 0; j < bufferScale; j++) {
				for (int k = 0; k < bufferScale; k++) {
					g.drawImage(buffer,	j * bufferWidth,
						k * bufferHeight, Graphics.TOP | Graphics.LEFT);	
				}
			}
		} else {
			// draw the tiled background to the visible screen
			for (int j = 0; j < tileColumns; j++) {
				for (int k = 0; k < tileRows; k++) {
					g.drawImage(image, j * tileWidth,
						k * tileHeight, Graphics.TOP | Graphics.LEFT);	
				}
			}
		}

		/*
		** draw the dialog border / background
		 */
		if (!needsScroll && framed) {
			if (useOffscreenDialog) {
				if (!dialogBgDrawn) {
					for (int j = 0; j < dialogTilesW; j++) {
						for (int k = 0; k < dialogTilesH; k++) {
							dialogGraphics.drawImage(activeBg, j * tileWidth,
							k * tileHeight, Graphics.TOP | Graphics.LEFT);    
						}	
					}
					dialogBgDrawn = true;
				}
				// draw the buffered dialog image
				g.drawImage(dialogImage, dialogTileX * tileWidth,
					dialogTileY * tileHeight, Graphics.TOP | Graphics.LEFT);
			} else {
			 	for (int j = 0; j < dialogTilesW; j++) {
			 		for (int k = 0; k < dialogTilesH; k++) {
			 			g.drawImage(activeBg, (dialogTileX + j) * tileWidth,
			 			(dialogTileY + k) * tileHeight, Graphics.TOP | Graphics.LEFT);    
			 		}	
			 	}
			}
			// draw a border
			g.setColor(0x00444444);
			g.drawRect(dialogTileX * tileWidth ,dialogTileY * tileHeight ,
				dialogTilesW * tileWidth - 1, dialogTilesH * tileHeight - 1);
		
		}
		g.translate(-offsetX, -offsetY);
		
		/*
		** draw the title string
		 */
		if (title != null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), titleBarHeight);
			g.setColor(0x00333333);
			g.drawLine(0, titleBarHeight - 1, getWidth(), titleBarHeight -1);
			font.drawString(g, title, titleX, 1, 0);
		}
		/*
		** draw the text / options
		 */
		int drawY = textY;
		textView.drawLines(g, dialogX, drawY, 2, 0, highlightColor, topLine, linesPerPage);
		/*
		** draw the command buttons / labels
		 */
		if (leftLabel != null || rightLabel != null) {
			// draw command buttons
			GameCanvas.fillRoundPanel(g, leftButtonX, buttonY, rightButtonX,
				buttonBoxHeight, backgroundColor, 0x333333, 16);
			// left
			if (leftLabel != null) {			
				int offsetX = 0, offsetY = 0;
				if (leftPressed) {
					offsetX = 1;
					offsetY = 1;
					// Clearing the held flag here means run() fires the command only after the
					// pressed look has been painted at least once.
					leftHeld = false;
					GameCanvas.fillRoundPanel(g, leftButtonX, buttonY,
						buttonBoxWidth, buttonBoxHeight, activeColor,
						0x444444, 16);
				}
				font.drawString(g, leftLabel, leftLabelX + offsetX, buttonY + 2 + offsetY,
					0);
			}
			// right
			if (rightLabel != null) {			
				int offsetX = 0, offsetY = 0;
				if (rightPressed) {
					offsetX = 1;
					offsetY = 1;
					rightHeld = false;
					// The box's right edge lands at leftButtonX + rightButtonX, the same span
					// given to the bar above.
					GameCanvas.fillRoundPanel(g, leftButtonX + rightButtonX - buttonBoxWidth, buttonY,
						buttonBoxWidth, buttonBoxHeight, activeColor,
						0x444444, 16);
				}
				font.drawString(g, rightLabel, rightLabelX
				 	 + offsetX, buttonY + 2 + offsetY,
					0);
			}
		}
		/*
		** draw the scroll arrows
		 */
		if (needsScroll) {
			// The arrows use opposite blink phases. Index 3 or 1 is chosen only when scrolling
			// that way is possible.
			Image upArrow = (topLine > 0 && arrowBlink ? JalnerixMidlet.arrows[3]
				: JalnerixMidlet.arrows[2]);
			Image downArrow = topLine < lineCount - linesPerPage &&
				!arrowBlink ? JalnerixMidlet.arrows[1] : JalnerixMidlet.arrows[0];
			
			int centerX = (getWidth() / 2);
			int centerY = buttonY + (buttonBoxHeight / 2);
			g.drawImage(upArrow, centerX - upArrow.getWidth() - 1, 
				centerY - upArrow.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(downArrow, centerX + 1, 
				centerY - downArrow.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		}
		// This schedules run() after the current paint, one call per frame. frameCount in run()
		// counts these frames.
		Display.getDisplay(midlet).callSerially(this);
	}

	protected final void keyPressed(int keyCode) {		
		boolean scroll = false;
		if (needsScroll && (GameSettings.isUpKey(keyCode) || keyCode == Canvas.KEY_NUM2)) {
			// The first press scrolls immediately. Repeats while the key is held come from the
			// timer in run().
			if (!upHeld)
				scroll = true;
			upHeld = true;
		} else if (needsScroll && (GameSettings.isDownKey(keyCode) || keyCode == Canvas.KEY_NUM8)) {
			if (!downHeld)
				scroll = true;
			downHeld = true;
		}
		else if (!rightPressed && !leftPressed && leftLabel != null && (GameSettings.isLeftSoftKey(keyCode) || keyCode == Canvas.KEY_NUM1
			|| GameSettings.isFireKey(keyCode) || ((rightLabel == null || isError) && GameSettings.isAltKey(keyCode)))) {
			leftHeld = true;
			leftPressed = true;
		} else if (!leftPressed && !rightPressed && rightLabel != null && (GameSettings.isRightSoftKey(keyCode) || keyCode == Canvas.KEY_NUM3 || GameSettings.isAltKey(keyCode))) {
			rightHeld = true;
			rightPressed = true;
		}
		if (scroll)
			scroll();
	}

	/**
	 * Only scroll keys are tracked on release. Command presses are cleared by paint() and run().
	 */
	protected final void keyReleased(int keyCode) {
		if (GameSettings.isUpKey(keyCode) || keyCode == Canvas.KEY_NUM2)
			upHeld = false;
		else if (GameSettings.isDownKey(keyCode) || keyCode == Canvas.KEY_NUM8)
			downHeld = false;
	}

	public final void run() {
		// calculate the framesPerSecond
		currentTime = System.currentTimeMillis();
		int timeElapsed = (int)(currentTime - lastTime);
		// About once a second, framesPerSecond moves toward the frames counted. It moves by 1 when they
		// differ by 1, otherwise by half the difference, truncated. For example, 30 frames against
		// 100 gives 100 + (-70) / 2 = 65.
		if (timeElapsed > 1000) {
			int difference = frameCount - framesPerSecond;
			if (difference == 1) {
				framesPerSecond++;	
			} else if (difference == -1) {
				framesPerSecond--;
			}else {
				framesPerSecond += (difference) / 2;
			}
			
			// The value is stored before the clamp below, so GameSettings.framesPerSecond may hold 0.
			// The constructor accepts only positive values.
			GameSettings.framesPerSecond = framesPerSecond;
			frameCount = 0;
			// The clamp keeps the division by framesPerSecond below from dividing by zero.
			if (framesPerSecond == 0)
				framesPerSecond = 1;
			lastTime = currentTime;
		}
		
		// The arrows take the alternate image during the second half of each one-second window.
		arrowBlink = timeElapsed > 500;
		frameCount++;
		// This gives about 9000 units per second at any frame rate, so scrolling stays near nine
		// lines a second. For example, at 30 frames per second each frame adds 300, so the fourth
		// frame reaches 1200 and scrolls. The overflow is discarded, giving about 7.5 lines a
		// second.
		scrollTimer += 9000 / framesPerSecond;
		if (scrollTimer >= 1000) {
			scroll();
			scrollTimer = 0;
		}
		// A command fires once per press, after paint() has shown it pressed.
		if (leftPressed && !leftHeld) {
			leftPressed = false;
			MenuCanvas.pause();
			if (jalnerixMidlet != null)
				jalnerixMidlet.actionPerformed(leftCommand, this, leftLabel);
		}
		if (rightPressed && !rightHeld) {
			rightPressed = false;
			MenuCanvas.pause();
			if (jalnerixMidlet != null)
				jalnerixMidlet.actionPerformed(rightCommand, this, rightLabel);
		}
		repaint();
	}
	private void scroll() {
		// Scrolling happens only when exactly one of up and down is held.
		if (upHeld ^ downHeld) {
			if (upHeld) {
				if (topLine > 0) {
					topLine--;
				}
			} else {
				// topLine stays between 0 and lineCount - linesPerPage, so the last page is always
				// full.
				if (topLine < lineCount - linesPerPage) {
					topLine++;
				}
			}
		}
	}
}
