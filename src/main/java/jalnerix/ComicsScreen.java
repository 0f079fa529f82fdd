/*
 * Plays the comic as a timed slideshow of numbered page images, then opens the main menu. Each
 * paint queues run through callSerially, and each run ends by requesting a repaint, so the two
 * form the animation loop on the display thread. nextPage loads the following page into nextImage
 * and moves the shown one to currentImage. On displays with at least 256 alpha levels, run raises
 * fadeAlpha and rebuilds nextImage until it is opaque; otherwise the page is swapped in at once.
 */
package jalnerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.SppSprites;
import unnamed.WrappedText;

public final class ComicsScreen extends Canvas implements Runnable {

	/**
	 * Milliseconds each page stays up, counted from its load; the last page gets twice this. Each
	 * sleep is capped at minSleep so the loop keeps repainting.
	 */
	private static int pageDelay = 6500, minSleep = 50;
	private String captionText = "ЭТО ОЧЕНЬ-ОЧЕНЬ СТРАШНАЯ ИСТОРИЯ...";
	private WrappedText captionView;
	private int captionX, captionY;
	/**
	 * -1 means no page is loaded yet; nextPage increments before loading, so the first file read
	 * is 00.
	 */
	private int pageIndex = -1;
	private int pageCount = 11;
	private Image currentImage, nextImage;
	private SppSprites pageLoader;
	
	// fadeAlpha : 0..1000
	private int fadeAlpha = 1; 
	
	private JalnerixMidlet midlet;

	private long pageStartTime, lastFadeTime;
	private boolean hasAlpha, skipRequested = false;
	private String hintText;

	public ComicsScreen(JalnerixMidlet midlet) {
		this.midlet = midlet;

		hintText = GameSettings.localize("comics.break");

		loadCaption();
		setFullScreenMode(true);

		pageStartTime = lastFadeTime = System.currentTimeMillis();
		hasAlpha = Display.getDisplay(midlet).numAlphaLevels() >= 256;

		// Without alpha, run loads the first page only after a full delay on a black screen.
		if (hasAlpha)
			nextPage();

		Display.getDisplay(midlet).setCurrent(this);
	}

	private void loadCaption() {
		captionView = null;
		captionText = GameSettings.localize("comics.msg" + pageIndex);

		if (captionText != null) {
			captionView = new WrappedText(
					captionText, 
					12
					);

			captionView.layout(getWidth(), JalnerixMidlet.getFont(), false);

			captionX = (getWidth() - captionView.getWidth()) / 2;
			captionY = (getHeight() - captionView.getHeight()) / 3;
		}
	}

	private void nextPage() {
		pageIndex++;

		// гасим/загружаем следующую страничку
		pageLoader = null;
		if (nextImage != null) {
			currentImage = nextImage;
			nextImage = null;
		}

		if (pageIndex < pageCount) { // загружаем новую страничку
			System.gc();

			// Pads to two digits: index 3 gives /comics/03.spp and index 10 gives /comics/10.spp.
			String page_index_formatted = pageIndex < 10 ? "0"+pageIndex : ""+pageIndex;
			String img_filename = "/comics/"+page_index_formatted+".spp";

			pageStartTime = System.currentTimeMillis();
			pageLoader = new SppSprites(img_filename, true);
			fadeAlpha = hasAlpha ? 1 : 0;

			renderPage();

		} else { // более не осталось страничек
			currentImage = null;
			System.gc();
			midlet.showMainMenu();
		}
	}

	private void renderPage() {
		// загружаем следующую страничку
		nextImage = null;
		nextImage = pageLoader.getTintedImage(0, 0, false, fadeAlpha);
	}

	protected final void paint(Graphics g) {

		BitmapFont f = JalnerixMidlet.getFont();

		// картинка комикса
		if (currentImage == null) {
			// чёрный экран
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else
			g.drawImage(currentImage, 
					getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);

		// текст комикса
		if (captionView != null) {
			captionView.draw(g, captionX+1, captionY+1, 
					2, 0, 0);
			captionView.draw(g, captionX, captionY, 
					2, 2, 0);
		}

		if (nextImage != null) 
			g.drawImage(nextImage, 
					getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);

		// A skip draws the hint 2 px lower-right as if pressed, and the end of paint jumps
		// pageIndex to pageCount so the next run leaves.
		int shy = skipRequested ? 2 : 0;
		f.drawString(g, hintText, 
				shy + 4, getHeight()-f.getImageHeight()-4 + shy, 
				2);

		Display.getDisplay(midlet).callSerially(this);

		if (skipRequested) {
			// skip to the end
			pageIndex=pageCount;
		}
	}

	public final void keyPressed(int keyCode) {
		if (GameSettings.isLeftSoftKey(keyCode)
				|| GameSettings.isFireKey(keyCode))
		{
			// break
			skipRequested = true;
			repaint();
		}
	}

	public final void run() {
		try {
			int delay = pageIndex < pageCount-1 ? pageDelay : 2 * pageDelay;

			// ends?
			if (pageIndex >= pageCount) {
				// Reached after a skip or after the last page; nextPage then finds no more pages
				// and shows the main menu.
				nextPage();
			} else 

				// flash-mode
				if (hasAlpha) {

					long now = System.currentTimeMillis();
					long sleep = delay - (now-pageStartTime);

					if (sleep > 0) { // ещё не всё показано

						if (fadeAlpha < 1000) {
							int fade_delta = (int) (now-lastFadeTime);
							int fade_step = 1 + fade_delta / 20;

							// Steps grow with the time since the last step and speed up as the
							// page gets brighter: with 50 ms elapsed the step is 3, so alpha 1
							// becomes 4 while alpha 600 becomes 618.
							fadeAlpha += fade_step + fade_step*(fadeAlpha/60)/2;
							if (fadeAlpha>1000)
								fadeAlpha=1000;

							lastFadeTime = now;

							renderPage();
							repaint();

						} else if (nextImage != null) {
							// transfer?
							currentImage = nextImage;
							nextImage = null;
							// The caption changes only once the new page is fully opaque.
							loadCaption();

							// synchronized frames
							repaint();

						} else {
							if (sleep > minSleep)
								sleep = minSleep;
							if (sleep > 0) {
								try {
									Thread.sleep(sleep);
								}
								catch (InterruptedException ie) {
									/* empty */
								}
							} else 
								nextPage();
							repaint();
						}
					} else {
						// show next image
						loadCaption();
						// nextPage resets pageStartTime and sets fadeAlpha back to 1, which
						// restarts the fade for the following page.
						nextPage();

						// synchronized frames
						repaint();
					}

				} 
				// безальфовый вариант
				else {
					// ещё не всё показано?
					if (fadeAlpha != 0) {
						// In this branch fadeAlpha is only a flag: 0 means nextPage has just
						// loaded a page that still has to be swapped in.
						long now = System.currentTimeMillis();
						long sleep = delay - (now-pageStartTime);
						if (sleep > minSleep)
							sleep = minSleep;
						if (sleep > 0) {
							try {
								Thread.sleep(sleep);
							}
							catch (InterruptedException ie) {
								/* empty */
							}
						} else
							nextPage();
						repaint();
					} else {
						fadeAlpha=1;
						loadCaption(); // new text

						// next image
						currentImage = nextImage;
						nextImage = null;

						// synchronized frames
						repaint();
					}
				}

		} catch (Throwable t) {
			// Any failure ends the comic and returns to the main menu.
			t.printStackTrace();
			midlet.showMainMenu();
		}
	}
}
