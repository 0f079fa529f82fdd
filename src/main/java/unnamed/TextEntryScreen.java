/*
 * A full-screen MIDP canvas that collects a short string typed with phone-keypad multi-tap, shown
 * over a tiled background with a centred box holding wrapped intro text. The constructor does all
 * layout and buffer setup, paints once off-screen and makes the canvas current. From then on
 * paint() and run() drive each other: paint() ends by queuing run() with callSerially, and run()
 * ends with repaint(). keyPressed() only changes shared state (the buffer, the key being cycled,
 * the pending soft-key flags), and run() acts on it: it commits idle multi-tap characters and
 * reports OK or cancel to JalnerixMidlet.actionPerformed.
 */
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
 * The field groups follow the order of the work: tile grid and offsets, the frame-rate estimate,
 * optional off-screen buffers, measured layout positions, soft-key state, then the multi-tap input
 * state.
 */
public final class TextEntryScreen extends Canvas implements Runnable {
   private MIDlet midlet;

   private JalnerixMidlet jalnerixMidlet;
   private String title;
   private String leftLabel;
   private String rightLabel;
   private String clearKeyHint;
   private WrappedText text;
   private BitmapFont font = JalnerixMidlet.getFont();
   private int okActionId;
   private int cancelActionId;
   /**
    * Background grid size in tiles, rounded up to cover the screen and then to an even count; the
    * grid is centred with offsetX and offsetY, which are zero or negative.
    */
   private int tileCols;
   private int tileRows;
   private int tileWidth;
   private int tileHeight;
   private int offsetX;
   private int offsetY;
   /**
    * Meant to track frames per second, with run() steering it toward the measured rate. It is
    * shared through GameSettings.framesPerSecond so the next screen starts from the learned value.
    */
   private int framesPerSecond = 100;
   private int frameCount = 0;
   private long now = System.currentTimeMillis();
   private long lastTick = now;
   /**
    * A use flag is cleared when creating its image throws, and paint() then draws tiles one by
    * one; a buffered flag records that the image has been filled, so tiling happens once.
    */
   private boolean useBgBuffer = true;
   private boolean bgBuffered = false;
   private boolean useBoxBuffer = true;
   private boolean boxBuffered = false;
   private int bufferScale = 2;
   private int bufferWidth;
   private int bufferHeight;
   private Image bgBufferImage;
   private Graphics bgBufferGraphics;
   private Image boxBufferImage;
   private Graphics boxBufferGraphics;
   /**
    * Set to zero when there is no title, while softKeyBarHeight keeps the text-based height.
    */
   private int titleBarHeight;
   private int softKeyBarHeight;
   private int textLineCount = 0;
   private int textX = 0;
   private int boxX;
   private int boxY;
   private int boxHeightTiles;
   private int boxWidthTiles;
   private int titleX;
   private int textAreaWidth;
   private int lineHeight;
   private int textAreaY;
   private int textBottom;
   private int inputBoxHeight;
   private int softKeyX;
   private int softKeyY;
   private int softKeyWidth;
   private int softKeyHeight;
   private int leftLabelX;
   private int rightLabelX;
   private int softLabelWidth;
   /**
    * Gains 9000 / framesPerSecond per run() and is reset once it reaches 1000, giving a
    * frame-rate-independent tick for the multi-tap timeout.
    */
   private int scrollAccum = 0;
   /**
    * A pending flag marks a soft key that was pressed but not yet reported; the held flag stays
    * true until paint() has drawn the pressed look, so the action fires only after that frame is
    * shown.
    */
   private boolean leftPending;
   private boolean rightPending;
   private boolean leftSoftHeld;
   private boolean rightSoftHeld;
   private int clearKeyHintX;
   private int clearKeyHintY;
   /**
    * Index i here matches group i in keyCharGroups, so keyPressed finds the group by position;
    * star and pound have one character each and are appended at once.
    */
   private static final int[] keyCodes = new int[]{KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND};
   private static final char[][] keyCharGroups = new char[][]{{'+', '0'}, {'-', '_', '.', '\'', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}, {'*'}, {' '}};
   /**
    * Holds maxLength chars, with unused slots kept as spaces; only the first inputLength are text.
    */
   private char[] inputBuffer;
   private int inputLength = 0;
   /**
    * True when inputLength reaches minLength or minLength is -1; while false the left label is
    * hidden and the left soft key and fire are ignored.
    */
   private boolean hasMinLength = false;
   private int minLength;
   private int maxLength;
   /**
    * Index of the key being cycled, or -1 when no candidate character is shown.
    */
   private int selectedKeyGroup = -1;
   private int selectedCharIndex = 0;
   /**
    * Set to 10 on each digit press and counted down on each scrollAccum tick; the candidate is
    * committed when it is at or below zero, after 11 ticks, about 1.2 seconds at nine ticks a
    * second.
    */
   private int repeatTimeout = 0;
   private boolean cursorVisible = true;

   public TextEntryScreen(MIDlet app, String title, String introText, String leftLabel, String rightLabel,
                          JalnerixMidlet jalnerixMidlet, int okActionId, int cancelActionId, String initialValue,
                          int minLength, int maxLength) {
      // Zero or less is ignored because run() can publish 0 before it clamps its own copy to 1.
      if (GameSettings.framesPerSecond > 0) {
         this.framesPerSecond = GameSettings.framesPerSecond;
      }

      this.jalnerixMidlet = jalnerixMidlet;
      this.midlet = app;
      this.title = title;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.clearKeyHint = GameSettings.localize("menu.inp-clearkey");
      this.setFullScreenMode(true);
      this.maxLength = maxLength;
      this.minLength = minLength;
      this.inputBuffer = new char[maxLength];
      int i = 0;

      // Fill with spaces first so slots past the text never hold stale characters.
      while (i < this.inputBuffer.length) {
         this.inputBuffer[i] = ' ';
         ++i;
      }

      // A longer initial value is cut to maxLength.
      if (initialValue != null) {
         this.inputLength = Math.min(initialValue.length(), maxLength);
      }

      i = 0;

      while (i < this.inputLength) {
         this.inputBuffer[i] = initialValue.charAt(i);
         ++i;
      }

      int screenWidth = this.getWidth();
      int screenHeight = this.getHeight();
      this.tileWidth = JalnerixMidlet.jalnerixBg.getWidth();
      this.tileHeight = JalnerixMidlet.jalnerixBg.getHeight();
      this.text = new WrappedText(introText, 2);
      int lineWidth;
      // Wider screens get a narrower share; for example a 240 pixel screen gives 144 pixel lines
      // and textX = (240 - 144) / 2 + 1 = 49.
      if (screenWidth > 128) {
         lineWidth = screenWidth * 3 / 5;
      } else {
         lineWidth = screenWidth * 4 / 5;
      }

      this.textX = (screenWidth - lineWidth) / 2 + 1;
      this.text.layout(lineWidth, this.font, false);
      this.textLineCount = this.text.lines.length;
      // Round up so partial tiles still cover the edge, then up to even; for a 176 pixel screen
      // with 16 pixel tiles, 11 columns become 12 and offsetX = (176 - 192) / 2 = -8.
      this.tileCols = screenWidth / this.tileWidth;
      this.tileRows = screenHeight / this.tileHeight;
      if (screenWidth % this.tileWidth != 0) {
         ++this.tileCols;
      }

      if (screenHeight % this.tileHeight != 0) {
         ++this.tileRows;
      }

      if (this.tileCols % 2 != 0) {
         ++this.tileCols;
      }

      if (this.tileRows % 2 != 0) {
         ++this.tileRows;
      }

      this.offsetX = (screenWidth - this.tileWidth * this.tileCols) / 2;
      this.offsetY = (screenHeight - this.tileHeight * this.tileRows) / 2;
      this.softKeyBarHeight = this.titleBarHeight = 4 + this.font.getImageHeight();
      if (title == null) {
         this.titleBarHeight = 0;
      }

      this.lineHeight = this.font.getImageHeight();
      this.inputBoxHeight = 2 * this.font.getImageHeight() + 4;
      // The box is at least ten widest characters across, so a short intro still leaves room for
      // the typed text.
      this.textAreaWidth = Math.max(this.text.getMaxLineWidth() + 4, this.font.getMaxAdvance() * 10);
      // One extra tile in each direction gives margin, and an even column count lets the box
      // centre exactly in the even grid.
      int boxCols = this.textAreaWidth / this.tileWidth + 1;
      int boxRows = (this.text.getHeight() + 4 + this.inputBoxHeight) / this.tileHeight + 1;
      if (boxCols % 2 != 0) {
         ++boxCols;
      }

      this.boxWidthTiles = boxCols;
      this.boxHeightTiles = boxRows;
      this.boxX = (this.tileCols - boxCols) / 2;
      this.boxY = (this.tileRows - boxRows) / 2;
      // Centres the intro text plus input area vertically inside the box; offsetY is added because
      // text is drawn after paint() undoes its translation.
      this.textAreaY =
          this.boxY * this.tileHeight + (this.boxHeightTiles * this.tileHeight - this.text.getHeight() - 4 - this.inputBoxHeight) / 2
              + this.offsetY;
      this.getWidth();
      this.textBottom = this.textAreaY + this.text.getHeight() + 2;
      // If the image cannot be created, the box is tiled directly in every paint().
      if (this.useBoxBuffer) {
         try {
            this.boxBufferImage = Image.createImage(this.boxWidthTiles * this.tileWidth, this.boxHeightTiles * this.tileHeight);
            this.boxBufferGraphics = this.boxBufferImage.getGraphics();
         } catch (Throwable e) {
            this.useBoxBuffer = false;
         }
      }

      this.cancelActionId = cancelActionId;
      this.okActionId = okActionId;
      if (this.useBgBuffer) {
         try {
            // Round the grid to a multiple of bufferScale so the buffer, a 1/bufferScale slice in
            // each direction, tiles the grid exactly; with the even counts above and a scale of 2
            // the counts stay the same.
            if (this.tileCols % this.bufferScale != 0) {
               this.tileCols += this.bufferScale - this.tileCols % this.bufferScale;
            }

            if (this.tileRows % this.bufferScale != 0) {
               this.tileRows += this.bufferScale - this.tileRows % this.bufferScale;
            }

            this.bufferWidth = this.tileCols / this.bufferScale * this.tileWidth;
            this.bufferHeight = this.tileRows / this.bufferScale * this.tileHeight;
            this.bgBufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bgBufferGraphics = this.bgBufferImage.getGraphics();
         } catch (Throwable e) {
            this.useBgBuffer = false;
         }
      }

      this.leftPending = false;
      this.rightPending = false;
      // Both labels share the width of the wider one plus 6, so the left and right pressed panels
      // are the same size and each label is centred in its own slot.
      if (leftLabel != null || rightLabel != null) {
         this.softKeyWidth = screenWidth - 4;
         this.softKeyHeight = this.softKeyBarHeight;
         this.softKeyX = 2;
         this.softKeyY = screenHeight - this.softKeyHeight - 1 - 1;
         int leftWidth = leftLabel != null ? this.font.stringWidth(leftLabel) : 0;
         int rightWidth = rightLabel != null ? this.font.stringWidth(rightLabel) : 0;
         this.softLabelWidth = Math.max(leftWidth, rightWidth) + 6;
         this.leftLabelX = 2 + (this.softLabelWidth - leftWidth) / 2;
         this.rightLabelX = screenWidth - 2 - this.softLabelWidth + (this.softLabelWidth - rightWidth) / 2;
      }

      if (title != null) {
         this.titleX = (screenWidth - this.font.stringWidth(title)) / 2;
      }

      // Above the soft keys, or above the bottom edge when there are none.
      this.clearKeyHintX = (this.getWidth() - this.font.stringWidth(this.clearKeyHint)) / 2;
      this.clearKeyHintY = (leftLabel != null || rightLabel != null ? this.softKeyY : screenHeight)
          - this.font.getImageHeight() - 4;
      this.font.clearOtherSheets(0);
      // Painting into a throwaway 1x1 image fills both buffers before the canvas is shown, and the
      // callSerially at the end of paint() queues the first run().
      this.paint(Image.createImage(1, 1).getGraphics());
      Display.getDisplay(app).setCurrent(this);
      this.updateSubmittable();
   }

   private void updateSubmittable() {
      // A minLength of -1 means no minimum; updated after every change to inputLength.
      this.hasMinLength = this.inputLength >= this.minLength || this.minLength == -1;
   }

   protected final void paint(Graphics g) {
      // The tiles and box are drawn in grid coordinates shifted by the centring offset; the
      // translation is undone before the title, text and soft keys, which use screen coordinates.
      g.translate(this.offsetX, this.offsetY);
      Image bg = JalnerixMidlet.jalnerixBg;
      Image boxTile = JalnerixMidlet.jalnerixBgActive;
      int by;
      int rx;
      int ry;
      // The buffer holds one slice of tiles and is stamped bufferScale by bufferScale times to
      // cover the grid; anchor 20 is Graphics.TOP | Graphics.LEFT.
      if (this.useBgBuffer) {
         if (!this.bgBuffered) {
            rx = this.bufferWidth / this.tileWidth;
            ry = this.bufferHeight / this.tileHeight;
            by = 0;

            while (by < rx) {
               int ty = 0;

               while (ty < ry) {
                  this.bgBufferGraphics.drawImage(bg, this.tileWidth * by, this.tileHeight * ty, 20);
                  ++ty;
               }

               ++by;
            }

            this.bgBuffered = true;
         }

         by = 0;

         while (by < this.bufferScale) {
            for (ry = 0; ry < this.bufferScale; ++ry) {
               g.drawImage(this.bgBufferImage, this.bufferWidth * by, this.bufferHeight * ry, 20);
            }

            ++by;
         }
      } else {
         rx = 0;

         while (rx < this.tileCols) {
            for (ry = 0; ry < this.tileRows; ++ry) {
               g.drawImage(bg, rx * this.tileWidth, ry * this.tileHeight, 20);
            }

            ++rx;
         }
      }

      if (this.useBoxBuffer) {
         if (!this.boxBuffered) {
            rx = 0;

            while (rx < this.boxWidthTiles) {
               by = 0;

               while (by < this.boxHeightTiles) {
                  this.boxBufferGraphics.drawImage(boxTile, rx * this.tileWidth, by * this.tileHeight, 20);
                  ++by;
               }

               ++rx;
            }

            this.boxBuffered = true;
         }

         g.drawImage(this.boxBufferImage, this.boxX * this.tileWidth, this.boxY * this.tileHeight, 20);
      } else {
         rx = 0;

         while (rx < this.boxWidthTiles) {
            ry = 0;

            while (ry < this.boxHeightTiles) {
               g.drawImage(boxTile, (this.boxX + rx) * this.tileWidth, (this.boxY + ry) * this.tileHeight, 20);
               ++ry;
            }

            ++rx;
         }
      }

      g.setColor(4473924);
      g.drawRect(this.boxX * this.tileWidth, this.boxY * this.tileHeight, this.boxWidthTiles * this.tileWidth - 1,
                 this.boxHeightTiles * this.tileHeight - 1);
      g.translate(-this.offsetX, -this.offsetY);
      if (this.title != null) {
         g.setColor(9552355);
         g.fillRect(0, 0, this.getWidth(), this.titleBarHeight);
         g.setColor(3355443);
         g.drawLine(0, this.titleBarHeight - 1, this.getWidth(), this.titleBarHeight - 1);
         this.font.drawString(g, this.title, this.titleX, 1, 0);
      }

      this.text.drawLines(g, this.textX, this.textAreaY, 2, 0, 0, 0, this.textLineCount);
      // The input line sits one line below the intro text; the typed text is centred and iw is its
      // right end, where the cursor or candidate goes.
      rx = this.textBottom + 2 + this.lineHeight;
      int inputWidth = this.font.charsWidth(this.inputBuffer, 0, this.inputLength);
      int leftX = (this.getWidth() - inputWidth) / 2;
      int iw = leftX + inputWidth;
      this.font.drawChars(g, this.inputBuffer, leftX, rx, 0, 0, this.inputLength);
      g.setColor(4473924);
      char[] kc;
      int kcWidth;
      int kcHeight;
      if (this.selectedKeyGroup >= 0) {
         // Popup listing the characters of the key being cycled, placed after the typed text
         kc = keyCharGroups[this.selectedKeyGroup];
         kcWidth = this.font.charsWidth(kc, 0, kc.length) + 2;
         kcHeight = this.lineHeight + 2;
         int krx = iw;
         int kry = rx - kcHeight;
         // Keep the popup inside the box's right edge, in screen coordinates, by sliding it left
         // when it would overrun.
         if (krx + kcWidth + 2 >= (this.boxX + this.boxWidthTiles) * this.tileWidth + this.offsetX) {
            krx = (this.boxX + this.boxWidthTiles) * this.tileWidth + this.offsetX - kcWidth - 2;
         }

         g.setColor(13421772);
         g.fillRect(krx, kry, kcWidth, kcHeight);
         // Highlight the current choice in the popup, and while the cursor is visible show that
         // choice highlighted at the end of the text, so the candidate blinks.
         if (this.selectedCharIndex >= 0) {
            int selOffset = this.font.charsWidth(kc, 0, this.selectedCharIndex);
            int selWidth = this.font.charsWidth(kc, this.selectedCharIndex, 1);
            g.setColor(9552355);
            g.fillRect(krx + selOffset + 1 + this.font.getLetterSpacing(), kry, selWidth + 1, kcHeight);
            if (this.cursorVisible) {
               g.setColor(9552355);
               g.fillRect(iw, rx, selWidth + 1, this.lineHeight);
            }
         }

         this.font.drawChars(g, kc, krx + 1, kry + 1, 0, 0, kc.length);
         if (this.cursorVisible) {
            this.font.drawChars(g, kc, iw, rx, 0, this.selectedCharIndex, 1);
         }

         g.setColor(4473924);
         g.drawRect(krx - 1, kry - 1, kcWidth + 1, kcHeight + 1);
      } else if (this.cursorVisible) {
         g.drawLine(iw, rx, iw, rx + this.lineHeight);
      }

      // The clear-key hint appears only when there is something to delete.
      if (this.inputLength > 0) {
         this.font.drawString(g, this.clearKeyHint, this.clearKeyHintX, this.clearKeyHintY, 0);
      }

      if (this.leftLabel != null || this.rightLabel != null) {
         GameCanvas.fillRoundPanel(g, this.softKeyX, this.softKeyY, this.softKeyWidth, this.softKeyHeight, 9552355,
                               3355443, 16);
         // Clearing the held flag here is what lets run() fire the action, so the pressed panel
         // and the 1 pixel label shift are painted at least once first.
         if (this.leftLabel != null && this.hasMinLength) {
            ry = 0;
            kcWidth = 0;
            if (this.leftPending) {
               ry = 1;
               kcWidth = 1;
               this.leftSoftHeld = false;
               GameCanvas.fillRoundPanel(g, this.softKeyX, this.softKeyY, this.softLabelWidth, this.softKeyHeight,
                                     14017535, 4473924, 16);
            }

            this.font.drawString(g, this.leftLabel, this.leftLabelX + ry, this.softKeyY + 2 + kcWidth, 0);
         }

         if (this.rightLabel != null) {
            ry = 0;
            kcWidth = 0;
            if (this.rightPending) {
               ry = 1;
               kcWidth = 1;
               this.rightSoftHeld = false;
               GameCanvas.fillRoundPanel(
                   g, this.softKeyX + this.softKeyWidth - this.softLabelWidth, this.softKeyY, this.softLabelWidth,
                   this.softKeyHeight, 14017535, 4473924, 16);
            }

            this.font.drawString(g, this.rightLabel, this.rightLabelX + ry, this.softKeyY + 2 + kcWidth, 0);
         }
      }

      // Queues run() after this paint, keeping the paint and run cycle going.
      Display.getDisplay(this.midlet).callSerially(this);
   }

   private void appendSelectedChar() {
      // The caller must have a valid selectedKeyGroup and selectedCharIndex; the group is not
      // reset here.
      this.inputBuffer[this.inputLength++] = keyCharGroups[this.selectedKeyGroup][this.selectedCharIndex];
      this.updateSubmittable();
   }

   protected final void keyPressed(int keyCode) {
      int group = -1;
      int i = 0;

      while (i < keyCodes.length) {
         if (keyCode == keyCodes[i]) {
            group = i;
            break;
         }

         ++i;
      }

      // Multi-tap entry: pressing the same key again cycles through its characters
      if (group >= 0 && this.inputLength < this.maxLength - 1) {
         char[] g = keyCharGroups[group];
         // A different key first commits the pending candidate, so typing on another key never
         // waits for the timeout.
         if (this.selectedKeyGroup != group) {
            if (this.selectedKeyGroup >= 0) {
               this.appendSelectedChar();
            }

            this.selectedKeyGroup = group;
            this.selectedCharIndex = 0;
            if (g.length == 1) {
               this.appendSelectedChar();
               this.selectedKeyGroup = -1;
            }
         } else {
            // The same key cycles and wraps; on key 7 the fifth press after P gives '7' and a
            // sixth gives P again.
            this.selectedCharIndex = (this.selectedCharIndex + 1) % g.length;
         }

         this.repeatTimeout = 10;
      } else if (!GameSettings.isNoneKey(keyCode) && !GameSettings.isLeftKey(keyCode)) {
         // Confirm needs a left label, a met minimum and no action already pending; a showing
         // candidate is committed first so it is part of the returned text.
         if (!this.rightPending && !this.leftPending && this.leftLabel != null
             && (GameSettings.isLeftSoftKey(keyCode) || GameSettings.isFireKey(keyCode)) && this.hasMinLength) {
            if (this.selectedKeyGroup >= 0) {
               this.appendSelectedChar();
               this.selectedKeyGroup = -1;
            }

            this.leftSoftHeld = true;
            this.leftPending = true;
         } else if (!this.leftPending && !this.rightPending && this.rightLabel != null
                    && (GameSettings.isRightSoftKey(keyCode) || GameSettings.isAltKey(keyCode))) {
            if (this.selectedKeyGroup >= 0) {
               this.appendSelectedChar();
               this.selectedKeyGroup = -1;
            }

            this.rightSoftHeld = true;
            this.rightPending = true;
         }
      } else if (this.selectedKeyGroup >= 0) {
         this.selectedKeyGroup = -1;
      } else if (this.inputLength > 0) {
         // The slot is reset to a space only when it lies inside the buffer, since inputLength can
         // equal maxLength.
         if (this.inputLength < this.maxLength) {
            this.inputBuffer[this.inputLength] = ' ';
         }

         --this.inputLength;
         this.updateSubmittable();
      }
   }

   public final void run() {
      this.now = System.currentTimeMillis();
      int diff = (int) (this.now - this.lastTick);
      // About once a second, framesPerSecond moves halfway toward the frame count of that second. When
      // the gap is ±1 it steps by 1, because d / 2 would be 0 and it would never converge.
      if (diff > 1000) {
         // For example, 40 frames counted against an estimate of 100 gives d = -60 and a new
         // estimate of 70.
         int d = this.frameCount - this.framesPerSecond;
         if (d == 1) {
            ++this.framesPerSecond;
         } else if (d == -1) {
            --this.framesPerSecond;
         } else {
            this.framesPerSecond += d / 2;
         }

         // Published before the clamp below, so the shared value can be 0; the constructor only
         // adopts positive values.
         GameSettings.framesPerSecond = this.framesPerSecond;
         this.frameCount = 0;
         // A floor of 1 keeps the 9000 / framesPerSecond division below from dividing by zero.
         if (this.framesPerSecond == 0) {
            this.framesPerSecond = 1;
         }

         this.lastTick = this.now;
      }

      // diff restarts about every second when lastTick moves, so the cursor is visible for the
      // first 700 ms of each cycle and hidden for the rest.
      this.cursorVisible = diff < 700;
      ++this.frameCount;
      // With framesPerSecond near the frame rate, this passes 1000 about nine times a second. For
      // example, at a framesPerSecond of 30 it adds 300 per frame and crosses after 4 frames.
      this.scrollAccum += 9000 / this.framesPerSecond;
      if (this.scrollAccum >= 1000) {
         // Commit the cycled character once the key has been left alone long enough
         if (this.selectedKeyGroup >= 0 && this.repeatTimeout-- <= 0) {
            this.appendSelectedChar();
            this.selectedKeyGroup = -1;
         }

         this.scrollAccum = 0;
      }

      // Fires only after paint() has cleared the held flag; an empty input is reported as an empty
      // string, while cancel below passes null.
      if (this.leftPending && !this.leftSoftHeld) {
         this.leftPending = false;
         MenuCanvas.pause();
         if (this.jalnerixMidlet != null) {
            this.jalnerixMidlet.actionPerformed(this.okActionId, this,
                                             this.inputLength > 0 ? new String(this.inputBuffer, 0, this.inputLength) : "");
         }
      }

      if (this.rightPending && !this.rightSoftHeld) {
         this.rightPending = false;
         MenuCanvas.pause();
         if (this.jalnerixMidlet != null) {
            this.jalnerixMidlet.actionPerformed(this.cancelActionId, this, null);
         }
      }

      // Requests the next frame, whose paint() queues run() again.
      this.repaint();
   }
}
