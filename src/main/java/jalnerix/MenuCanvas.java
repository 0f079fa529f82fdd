package jalnerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;

/**
 * Vertical menu over a tiled background, with the chosen item inside a box of highlighted tiles.
 * paint queues run() via callSerially and run ends with repaint(), so the two keep alternating.
 */
public final class MenuCanvas extends Canvas implements Runnable {

	private JalnerixMidlet midlet;

	private String [] labels;
	private int [] ids; // Ids array
	private JalnerixMidlet listener;
	private int selectedIndex = 0;
	private boolean activated = false;
	private boolean ignoreAction = false;

	// просто квадратики, а не изображение целиком
	private int tileWidth, tileHeight;
	// рисуем только ту часть фона, которая попадает на дисплей
	private int drawWidth, drawHeight; // set by {@link #layout}
	private int tilesAcross, tilesDown; // set by {@link #layout}

	// leftTop corner pos of background (usually negative)
	private int offsetX, offsetY;

	// geometry (set by {@link #layout})
	private int itemCount, itemHeight, itemWidth;
	private int textBaseline, logoY, logoX, listX, firstItemY;
	private int [] labelXs;

	// view (set by {@link #layout})
	private int viewStartCol, viewStartRow, viewEndCol, viewEndRow;
	private int viewCols, viewRows;

	// frames per second, measured in run()
	private int framesPerSecond = 100;
	private int frameCounter = 0;
	private boolean scrolling = false;
	private long now = System.currentTimeMillis();
	private long lastFpsTime = now;
	private int targetIndex = 0, scrollOffset, scrollLimit;
	private boolean upHeld = false, downHeld = false;
	/**
	 * Stays -1 when firstSelectableId matches no item; the alt key then does nothing.
	 */
	private int firstSelectable = -1;

	// bitmap buffers for the tiled background
	private boolean 
		useBuffer = true, /* may change by layout */
		bufferFailed = false,
		useBackBuffer = true, 
		backBufferFailed = false
		;
	
	// buffer size = drawWidth/bufferCount x drawHeight/bufferCount
	// this gives us (bufferCount x bufferCount) number of buffers in use
	private int bufferCount = 2;

	/**
	 * With bufferCount 2, each buffer is a quarter of the drawn background and is drawn four times
	 * per frame.
	 */
	private int bufferWidth, bufferHeight;

	private Image buffer;
	private Graphics bufferGraphics;
	
	private Image backBuffer;
	private Graphics backBufferGraphics;

	public MenuCanvas(JalnerixMidlet midlet, 
			String [] menuItems, int [] ids, 
			JalnerixMidlet listener,
			/* pre-select which item */
			int selectedId,
			/* item fired directly by the alt key */
			int firstSelectableId
	) {

		if (GameSettings.framesPerSecond > 0)
			framesPerSecond = GameSettings.framesPerSecond;

		this.midlet = midlet;

		// not-nulls
		int count = 0;
		// Null entries are dropped and ids are kept aligned, so ids needs at least
		// menuItems.length entries. For example, {"A", null, "B"} with ids {1, 2, 3} gives labels
		// {"A", "B"} and ids {1, 3}.
		for (int index = 0; index < menuItems.length; index++)
			if (menuItems[index] != null)
				count++;

		labels = new String [count];
		this.ids = new int [count];

		count = 0;
		for (int index = 0; index < menuItems.length; index++)
			if (menuItems[index] != null) {
				labels[count] = menuItems[index];
				this.ids[count] = ids[index];
				count++;
			}

		this.listener = listener;

		selectedIndex = 0;
		// Item 0 is selected when selectedId matches nothing. With duplicate ids, the last match
		// wins.
		for (int index = 0; index < this.ids.length; index++) {
			int id = this.ids[index];
			// pre-select
			if (id == selectedId)
				selectedIndex = index;
			if (id == firstSelectableId)
				firstSelectable = index;
		}

		// full-screen mode
		setFullScreenMode(true);
		// jalnerixBg and jalnerixLogo must be non-null for layout(). The offscreen paint after it also
		// calls callSerially, so the first run() is queued before the canvas is shown.
		layout();

		// выделяем память
		paint(Image.createImage(1, 1).getGraphics());
	}

	/**
	 * Renames the first item with currentId and lays out again, since label widths change. No
	 * match leaves the menu unchanged.
	 */
	final void updateItem(int currentId, int newId, String newLabel) {
		for (int index=0; index < ids.length; index++)
			if (ids[index] == currentId) {
				ids[index] = newId;
				labels[index] = newLabel;
				layout();
				return;
			}
	}

	private void layout() {
		// a shorthand
		Image btile = JalnerixMidlet.jalnerixBg;

		int w = getWidth();
		int h = getHeight();

		// размеры плитки фона
		tileWidth = btile.getWidth();
		tileHeight = btile.getHeight();

		// сколько и какого размера нужно фона (чтобы покрыть весь дисплей)
		tilesAcross = w / tileWidth;
		// Tile counts are rounded up, then made even so the background splits into bufferCount x
		// bufferCount equal buffers. With w=176 and 24 px tiles this gives 8 columns, drawWidth
		// 192 and offsetX -8.
		tilesDown = h / tileHeight;

		// quick 'ceil' implementation
		if (w % tileWidth != 0)
			tilesAcross++;

		if (tilesAcross % 2 != 0)
			tilesAcross++; // (for N*N display-mode)

		if (h % tileHeight != 0) 
			tilesDown++;

		if (tilesDown % 2 != 0)
			tilesDown++; // (for N*N display-mode)

		// рисуемый размер фона (сам фон — по определению — целиком рисоваться не будет)
		drawWidth = tilesAcross * tileWidth;
		drawHeight = tilesDown * tileHeight;

		// сдвиг начала фона относительно левого-верхнего угла дисплея
		offsetX = (w - drawWidth) / 2;
		offsetY = (h - drawHeight) / 2;

		// логотип
		Image logo = JalnerixMidlet.jalnerixLogo;
		int logo_w = logo.getWidth();
		int logo_h = logo.getHeight();

		// gen. display-list
		itemCount = labels.length;

		BitmapFont f = JalnerixMidlet.getFont();

		// Rows are 1.5 font heights with the text centered. Font height 12 gives itemHeight 18 and
		// textBaseline 3.
		itemHeight = 3*f.getImageHeight()/2;
		textBaseline = (itemHeight - f.getImageHeight())/2;

		int menu_h = itemCount * itemHeight + 8;

		logoX = (drawWidth - logo_w)/2;

		// ширины надписей
		labelXs = new int [itemCount];
		itemWidth = 0;

		for (int y=0, lw; y < itemCount; y++) {
			lw = f.stringWidth(labels[y]);
			labelXs[y] = (drawWidth - lw)/2;
			if (lw > itemWidth)
				itemWidth = lw;
		}

		// The box is the widest label plus 8 px, but at least three fifths of the screen width.
		itemWidth += 8;

		if (itemWidth < 3*getWidth()/5) 
			itemWidth = 3*getWidth()/5;

		// точка отсчёта текста
		listX = (drawWidth - itemWidth)/2;

		// Зил. квадратики, показывающие выбранный пункт меню, считаем от них
		viewCols = itemWidth / tileWidth;
		if (itemWidth % tileWidth != 0) viewCols++;
		if (viewCols % 2 != 0) viewCols++; // (for N*N display-mode)
		// Both counts are even, so the box is centered on whole tiles.
		viewStartCol = (tilesAcross - viewCols) / 2;
		viewEndCol = viewStartCol + viewCols;

		viewRows = menu_h / tileHeight;
		if (menu_h % tileHeight != 0) viewRows++;
		if (viewRows % 2 != 0) viewRows++; // (for N*N display-mode)

		int viewH = viewRows*tileHeight;
		// The logo height is rounded up to whole tiles.
		int logo_h_align = (logo_h / tileHeight)*tileHeight + (logo_h % tileHeight != 0 ? tileHeight : 0);
		// top oy by viewH
		int offsetY = (drawHeight - viewH - logo_h_align)/2;
		// This local offsetY shadows the field and is the top of the logo-plus-box block within
		// the background. A top that is not tile-aligned is moved up half a tile.
		if (offsetY % tileHeight != 0)
			offsetY -= tileHeight/2;

		logoY = offsetY + (logo_h_align - logo_h)/2; // centered
		firstItemY = offsetY + logo_h_align + (viewH - menu_h)/2 /* centered */+ textBaseline + 4; // m-items offset

		// Integer division snaps the box to a tile row.
		viewStartRow = (offsetY + logo_h_align) / tileHeight;
		viewEndRow = viewStartRow + viewRows;

		// init buffer (if any)
		buffer = null;
		bufferGraphics = null;

		// If a buffer cannot be allocated, buffering is turned off for good and the background is
		// drawn tile by tile. The back buffer falls back the same way.
		if (useBuffer) {
			if (buffer == null) {
				bufferWidth = drawWidth / bufferCount;
				bufferHeight = drawHeight / bufferCount;
				try {
					buffer = Image.createImage(bufferWidth, bufferHeight);
					bufferGraphics = buffer.getGraphics();
					bufferFailed = false;
				}
				catch (Throwable t) {
					useBuffer = false;
				}
			}
		}

		// init back-buffer (if any)
		if (useBackBuffer) {
			
			// The back buffer is exactly the size of the highlighted box.
			int backBufferWidth = viewCols*tileWidth;
			int backBufferHeight = viewRows*tileHeight;
			
			try {
				backBuffer = null;
				backBufferGraphics = null;
				backBuffer = Image.createImage(backBufferWidth, backBufferHeight);
				backBufferGraphics = backBuffer.getGraphics();
				backBufferFailed = false;
			}
			catch (Throwable t) {
				useBackBuffer = false;
			}
		}
	}

	/**
	 * Subtracting the current translation puts the origin at offsetX, offsetY whatever translation
	 * the Graphics already carries.
	 */
	protected final void paint(final Graphics video) {
		// a shorthand
		Image btile = JalnerixMidlet.jalnerixBg;
		Image btile_sel = JalnerixMidlet.jalnerixBgActive;

		// move the origin to the background's corner
		video.translate(offsetX - video.getTranslateX(),
				offsetY - video.getTranslateY());

		// draw tiled background
		if (useBuffer) {

			// remember how many tiles placed in the buffer
			int ncols = bufferWidth / tileWidth;
			// bufferWidth is a whole number of tiles because tilesAcross is even, so the tiles
			// fill the buffer exactly.
			int nrows = bufferHeight / tileHeight;

			// рисуем плитку фона в bitmap-буффер
			for (int x=0; x < ncols; x++) 
				for (int y=0; y < nrows; y++) 
					bufferGraphics.drawImage(btile, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);

			// заполняем весь видимый фон уже из bitmap-буффера
			for (int bx=0; bx < bufferCount; bx++) 
				for (int by=0; by < bufferCount; by++) 
					video.drawImage(buffer, 
							bx*bufferWidth, 
							by*bufferHeight, 
							Graphics.LEFT | Graphics.TOP);

		}

		// fully brute-force rendering
		else { // !useBuffer
			// левая область фона
			for (int x=0; x < viewStartCol; x++) 
				for (int y=0; y < tilesDown; y++) {
					// The brute-force path skips the box area, which is covered next by
					// highlighted tiles.
					video.drawImage(btile, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);
				}

			// правая область фона
			for (int x=viewEndCol; x < tilesAcross; x++) 
				for (int y=0; y < tilesDown; y++) {
					video.drawImage(btile, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);
				}

			// верхняя центр. область фона
			for (int x=viewStartCol; x < viewEndCol; x++) 
				for (int y=0; y < viewStartRow; y++) 
					video.drawImage(btile, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);

			// нижняя центр. область фона
			for (int x=viewStartCol; x < viewEndCol; x++) 
				for (int y=viewEndRow; y < tilesDown; y++) 
					video.drawImage(btile, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);
		}

		// центр. область фона (с квадратиками)

		// back-buffer-support
		if (useBackBuffer) {

			for (int x=0; x < viewCols; x++)
				for (int y=0; y < viewRows; y++)
					backBufferGraphics.drawImage(btile_sel, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);

			video.drawImage(backBuffer, 
					viewStartCol*tileWidth, 
					viewStartRow*tileHeight, 
					Graphics.LEFT | Graphics.TOP);
		}

		else // без буфера
		{
			for (int x=viewStartCol; x < viewEndCol; x++) 
				for (int y=viewStartRow; y < viewEndRow; y++) 
					video.drawImage(btile_sel, 
							x*tileWidth, 
							y*tileHeight, 
							Graphics.LEFT | Graphics.TOP);
		}

		// border
		video.setColor(0x666666);
		video.drawRect(
				viewStartCol*tileWidth, 
				viewStartRow*tileHeight,
				(viewEndCol-viewStartCol)*tileWidth,
				(viewEndRow-viewStartRow)*tileHeight);

		// draw logo
		video.drawImage(JalnerixMidlet.jalnerixLogo, 
				logoX, 
				logoY, 
				Graphics.LEFT | Graphics.TOP);

		// рисуем меню
		BitmapFont f = JalnerixMidlet.getFont();

		// mark selected item
		GameCanvas.fillRoundPanel(video, listX, 
				firstItemY + itemHeight*selectedIndex - textBaseline + GameCanvas.toPixels(scrollOffset),
				itemWidth,
				itemHeight,
				0xccff99,
				0x333333,
				26);

		for (int y=0, y2 = firstItemY; y < itemCount; y++, y2+=itemHeight) {

			int anchor
			, ddx = 0, ddy = 0;

			if (y == selectedIndex) {
				
				anchor = 0;
				
				// pressed item is drawn shifted
				if (activated) {
					// Shifting the pressed item and clearing ignoreAction here means run() fires
					// the action only after one frame has shown the press.
					ddx++;ddy++;
					ignoreAction = false;
				}
				
			}
			else
				anchor = 2;

			// roll-out the text-item
			f.drawString(video, labels[y], labelXs[y] + ddx, y2 + ddy, anchor);
		}

		Display.getDisplay(midlet).callSerially(this);
	}

	public final void keyPressed(int keyCode) {
		if (GameSettings.isUpKey(keyCode)
				|| keyCode == Canvas.KEY_NUM2)
			upHeld = true;
		else if (GameSettings.isDownKey(keyCode) 
				|| keyCode == Canvas.KEY_NUM8)
			downHeld = true;
		else if (GameSettings.isFireKey(keyCode) 
				|| keyCode == Canvas.KEY_NUM5) {
			// Fire is ignored while the bar is moving.
			if (!scrolling)
			{
				// fire ACTION
				ignoreAction = true;
				activated = true;
			}
		} 
		else if (GameSettings.isAltKey(keyCode)) {
			// fast-skip
			if (firstSelectable >= 0 && !scrolling)
				// callback-directly
				listener.actionPerformed(ids[firstSelectable], this, labels[firstSelectable]);
		}
	}

	/**
	 * The held flags drive auto-repeat in run(), and releasing the key stops it.
	 */
	public final void keyReleased(int keyCode) {
		if (GameSettings.isUpKey(keyCode)
				|| keyCode == Canvas.KEY_NUM2
		)
			upHeld = false;
		else if (GameSettings.isDownKey(keyCode) 
				|| keyCode == Canvas.KEY_NUM8
		)
			downHeld = false;
	}

	/**
	 * One item move spans itemHeight*1000 offset units.
	 */
	private void animateTo(int index) {
		scrolling = true;
		targetIndex = index;
		// очищаем аккумулятор смещения
		scrollOffset = 0;
		// élem-offset 
		scrollLimit = itemHeight*1000;
	}

	public final void run() {
		now = System.currentTimeMillis();
		int elapsed = (int) (now - lastFpsTime);

		// Once a second, framesPerSecond is pulled toward the counted frames by 1 or by half the
		// gap, so 100 with 60 frames becomes 80. The result is saved to GameSettings.framesPerSecond
		// for the next menu.
		if (elapsed >= 1000) {
			int diff = (frameCounter - framesPerSecond);
			if (diff == 1)  
				framesPerSecond++;
			else if (diff == -1)
				framesPerSecond--;
			else
				framesPerSecond += diff/2;
			// сохраняем в настройки
			GameSettings.framesPerSecond = framesPerSecond;
			frameCounter = 0;

			// защита от деления на ноль
			if (framesPerSecond == 0)
				framesPerSecond = 1;

			lastFpsTime = now;
		}
		frameCounter++;

		// animate scrolling
		if (scrolling) {
			if (targetIndex != selectedIndex) {
				// Since framesPerSecond tracks the frame rate, the bar covers about 192000 units a
				// second at any frame rate. An 18 px row (18000 units) takes about 94 ms.
				int step = 2 * 96000 / framesPerSecond;

				if (targetIndex > selectedIndex)
					scrollOffset += step;
				else
					scrollOffset -= step;

				// halt scrolling?
				if (Math.abs(scrollOffset) >= scrollLimit) {
					// On arrival the offset resets and the selection jumps to the target.
					scrollOffset = 0;
					selectedIndex = targetIndex;
					scrolling = false;
				}
			}
		}

		// keyboard-repeat
		else if (upHeld ^ downHeld) {
			if (upHeld && selectedIndex > 0) {
				animateTo(selectedIndex-1);
			}
			if (downHeld && selectedIndex < labels.length-1)
				animateTo(selectedIndex+1);
		}

		// pause() keeps the pressed frame visible for 80 ms before the callback. activated is
		// cleared only after the callback returns.
		if (activated && !ignoreAction) {
			pause();
			if (listener != null)
				// call-back 
				listener.actionPerformed(ids[selectedIndex], this, labels[selectedIndex]);
			activated = false;
		}

		// to fire a synchronized-frame
		repaint();
	}

	/**
	 * Sleeps the calling thread for 80 ms; an interruption just ends the sleep early.
	 */
	public static void pause() {
		// user-sleep to see the effect
		try {
			Thread.sleep(80);
		} catch (InterruptedException ie) { 
		}
	}
}
