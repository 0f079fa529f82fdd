/*
 * Shows the loading screen. Once the background tile exists, it is tiled centered across the
 * screen, with the loading text centered and shadowed. While a pending midlet exists, a cancel
 * label appears bottom-right and shifts by 1 px once cancelled. Before that, the text is drawn
 * plainly in the system font on white. Alt or the right soft key cancels the pending midlet.
 */
package jalnerix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class TitleCanvas extends Canvas {

	private final JalnerixMidlet midlet;

	TitleCanvas(JalnerixMidlet midlet) {
		this.midlet = midlet;
	}

	protected final void paint(Graphics g) {
		// A null tile means graphics are not loaded yet, so the plain fallback is drawn.
		if (JalnerixMidlet.jalnerixBg != null) {
			int w = getWidth();
			int h = getHeight();

			int titleW = JalnerixMidlet.jalnerixBg.getWidth();
			int titleH = JalnerixMidlet.jalnerixBg.getHeight();

			int ncols = w / titleW;
			int nrows = h / titleH;

			// Rounds the tile count up so the grid covers the screen: a 240 px width with 64 px
			// tiles needs 4 columns, 256 px, shifted left by 8 px.
			if (w % titleW != 0) ncols++;
			if (h % titleH != 0) nrows++;

			g.translate(
					(w - ncols*titleW)/2, 
					(h - nrows*titleH)/2);

			for (int x=0; x < ncols; x++) 
				for (int y=0; y < nrows; y++) {

					g.drawImage(JalnerixMidlet.jalnerixBg, 
							x*titleW, 
							y*titleH, 
							Graphics.LEFT | Graphics.TOP);
				}
			// The texts below are placed on the screen, not on the centered grid.
			g.translate(-g.getTranslateX(), -g.getTranslateY());

			// тень
			JalnerixMidlet.getFont().drawString(g,
					midlet.getLoadingText(),
					(w - JalnerixMidlet.getFont().stringWidth( 
							midlet.getLoadingText()))/2 + 1, 
							h/2 + 1, 0);
			// текст
			JalnerixMidlet.getFont().drawString(g, 
					midlet.getLoadingText(), 
					(w - JalnerixMidlet.getFont().stringWidth( 
							midlet.getLoadingText()))/2, 
							h/2, 2);

			if (midlet.hasPendingMidlet()) {
				int ddx = midlet.isCancelled() ? 1 : 0;
				int ddy = midlet.isCancelled() ? 1 : 0;
				JalnerixMidlet.getFont().drawString(g,
						midlet.getCancelText(),
						w 
						- JalnerixMidlet.getFont().stringWidth(midlet.getCancelText())
						- JalnerixMidlet.getFont().getLineHeight()/3 + ddx,
						h 
						- JalnerixMidlet.getFont().getImageHeight() + ddy, 
						0);
			}
		} 

		else 

		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());

			g.setColor(0x00CC00);

			g.drawString(midlet.getLoadingText(), 
					(getWidth() - g.getFont().stringWidth(midlet.getLoadingText())) / 2,
					(getHeight() - g.getFont().getHeight()) / 2, 
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void keyPressed(int keyCode) {
		if (GameSettings.isAltKey(keyCode) 
				|| GameSettings.isRightSoftKey(keyCode)
				) {
			if (midlet.getPendingMidlet() != null) {
				JalnerixMidlet m = midlet.getPendingMidlet();
				// The pending midlet is cleared before its callback, so a repeated press finds
				// nothing left to cancel.
				midlet.clearPendingMidlet();
				m.actionPerformed(JalnerixMidlet.CANCEL_HIGHSCORE_UPLOAD, null, null);
			}
		}
	}
}
