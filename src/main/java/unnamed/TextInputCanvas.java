/*
 * Full-screen keypad text entry drawn over a tiled background, with a wrapped message, a centred
 * input line, a multi-tap character popup and two soft-key buttons. The constructor computes the
 * whole layout, paints once off-screen to fill its image buffers and start the loop, and makes the
 * canvas current. From then on paint and run drive each other: paint ends by queuing run with
 * callSerially, and run updates timing state and calls repaint. keyPressed only changes state; a
 * soft-key press sets a pending and a highlighted flag, paint draws the pressed button and clears
 * the highlight, and the next run hands the result to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jalnerix.GameCanvas;
import jalnerix.GameSettings;
import jalnerix.MenuCanvas;
import jalnerix.JalnerixMidlet;

/*** Text input canvas ***/


public final class TextInputCanvas extends Canvas implements Runnable {

private MIDlet midlet;
private JalnerixMidlet listener;
private String title;
private String leftLabel;
private String rightLabel;
private String prompt;      
private WrappedText textLines;
private BitmapFont font = JalnerixMidlet.getFont();

private int leftActionCode;
private int rightActionCode;

private int tilesX;
private int tilesY;
private int tileWidth; 
private int tileHeight;
private int offsetX;
private int offsetY;

/**
 * Estimated frames per second used to time the cursor blink and the multi-tap timeout; run tunes
 * it and stores it in GameSettings.
 */
private int framesPerSecond = 100;
private int frameTicks = 0;
private long now = System.currentTimeMillis();
private long lastTick = now;

private boolean useBuffer = true;
private boolean bufferPainted = false;

private boolean useWindowBuffer = true;
private boolean windowPainted = false;

/**
 * The background buffer covers 1 / bufferScale of the tiled area in each direction and is drawn
 * bufferScale by bufferScale times.
 */
private int bufferScale = 2; 
 
private int bufferWidth;
private int bufferHeight;

private Image tileBuffer;
private Graphics tileGraphics;

private Image windowBuffer;
private Graphics windowGraphics;

private int titleBarHeight;
private int barHeight;

private int lineCount = 0;
private int scrollAccum = 0;

/** Soft keys **/

private boolean leftPending;
/**
 * A pending flag marks a soft key pressed but not yet acted on; its highlighted flag stays set
 * until paint has drawn the pressed state once.
 */
private boolean rightPending;
private boolean leftHighlighted;
private boolean rightHighlighted;

private int pendingTicks = 0;

/** Buttons **/

private int boxX;
private int boxY;
private int boxWidth;
private int boxHeight;
private int leftLabelX;
private int rightLabelX;
private int labelBoxWidth;

/** Keypad text input **/

private static final int keyCodes[] = {
'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'
};

/**
 * Row i lists the characters cycled by keyCodes[i], in press order; rows with one entry are
 * committed at once in keyPressed.
 */
private static final char keyChars[][] = {
{ '+', '0' },
{ '-', '_', '.', '\'', '1' },
{ 'A', 'B', 'C', '2' }, 
{ 'D', 'E', 'F', '3' },
{ 'G', 'H', 'I', '4' },
{ 'J', 'K', 'L', '5' },
{ 'M', 'N', 'O', '6' },
{ 'P', 'Q', 'R', 'S', '7' },
{ 'T', 'U', 'V', '8' },
{ 'W', 'X', 'Y', 'Z', '9' },
{ '*' },
{ ' ' }
};

/**
 * minLength -1 means no minimum; inputChars has maxLength slots, pre-filled with spaces.
 */
private int minLength, maxLength;
private char inputChars[];
private int inputLength = 0;
private int lineHeight;
private boolean cursorVisible = true;
/**
 * keyIndex is the row of the key being cycled, or -1 when none; charIndex is the position in that
 * row, and cycleTimer counts down the run firings left before it commits.
 */
private int keyIndex = -1;
private int cycleTimer = 0;
private int charIndex = 0;
private boolean canSubmit = false;

/** Layout variables **/

private int textLeft = 0;

private int promptX;
private int promptY;
private int promptHeight;

private int inputWidth;  
private int textY;

private int titleX;
private int windowCols;
private int windowRows;
private int windowX;
private int windowY;
private int textTop;

/**
 * value pre-fills the input and is cut to max characters; leftAction and rightAction are the codes
 * passed back to listener when the matching soft key fires.
 */
public TextInputCanvas (MIDlet midlet, String title,
String text, String leftLabel, String rightLabel,
JalnerixMidlet listener, int leftAction, int rightAction,
String value, int min, int max)

{
 if (GameSettings.framesPerSecond > 0)
 framesPerSecond = GameSettings.framesPerSecond;
 
 this.listener = listener;
 this.midlet = midlet;
 this.title = title;
 this.leftLabel = leftLabel;
 this.rightLabel = rightLabel;
 
// Localize messages

 prompt = GameSettings.localize ("menu.inp-clearkey");

 setFullScreenMode (true);

 maxLength = max;
 minLength = min;
 
 inputChars = new char [maxLength];
 int x = 0; while (x < inputChars.length) inputChars[x++] = ' ';
  
// Initialize input text
  
 // A longer value is cut to maxLength.
 inputLength = (value != null) ? Math.min (value.length(), maxLength) : 0;
 int u = 0; while (u < inputLength) { inputChars[u] = value.charAt (u); u++; }

 int displayWidth = getWidth();
 int displayHeight = getHeight();

 tileWidth = JalnerixMidlet.jalnerixBg.getWidth();
 tileHeight = JalnerixMidlet.jalnerixBg.getHeight();
 
// Break text

 textLines = new WrappedText (text, 4);
 
 // The text column takes 3/5 of wider screens and 4/5 of narrow ones; e.g. a width of 240 gives
 // 144 and textLeft (240 - 144) / 2 + 2 = 50.
 int w = (displayWidth > 128) ? (displayWidth * 3 / 5) : (displayWidth * 4 / 5);
  
 textLeft = (displayWidth - w) / 2 + 2;
  
 textLines.layout (w, font, false);
    
 lineCount = textLines.lines.length;
 
 // Tiles are rounded up to cover the screen, then to an even count so the grid can be centred and
 // halved; e.g. width 240 with 16-pixel tiles gives 15, then 16, and offsetX (240 - 256) / 2 = -8.
 tilesX = displayWidth / tileWidth;
 tilesY = displayHeight / tileHeight;
 
 if (displayWidth % tileWidth != 0) tilesX++;
 if (displayHeight % tileHeight != 0) tilesY++;
 
/** Make number of tiles even **/
 
 if (tilesX % 2 != 0) tilesX++;
 if (tilesY % 2 != 0) tilesY++;
    
 offsetX = (displayWidth - tileWidth * tilesX) / 2;
 offsetY = (displayHeight - tileHeight * tilesY) / 2;
    
 // The font height plus 4 pixels of padding above and below; barHeight keeps this value for the
 // soft-key bar even when there is no title.
 titleBarHeight = 4 + 4 + font.getImageHeight();
 barHeight = titleBarHeight;
   
 if (title == null) titleBarHeight = 0;
   
 lineHeight = font.getImageHeight();

 promptHeight = 4 * 2 + font.getImageHeight() * 2;

 // This local holds a width, not the field of the same name: the wider of the longest message line
 // plus 8 and room for maxLength of the widest glyph.
 int inputLength = textLines.getMaxLineWidth() + 8; 
 inputWidth = Math.max (inputLength, font.getMaxAdvance() * maxLength);

 // Window size in tiles, one more than needed; the column count is made even so that (tilesX - ww)
 // / 2 centres it exactly on the even grid.
 int ww = inputWidth / tileWidth + 1;
 int wh = (textLines.getHeight() + 8 + promptHeight) / tileHeight + 1;
 
	if (ww % 2 != 0) ww++;
	   
 windowCols = ww;
 windowRows = wh;
  
 windowX = (tilesX - ww) / 2;
 windowY = (tilesY - wh) / 2;
      
 // Centres the message, 8 pixels of spacing and the prompt area vertically within the window, in
 // screen coordinates.
 textTop = windowY * tileHeight
  + (windowRows * tileHeight - textLines.getHeight() - 8 - promptHeight) / 2
      + offsetY;

 int tmpW = getWidth();
  	              
 textY = textTop + textLines.getHeight() + 4;

 if (useWindowBuffer)
 {
  try { 
	// If the off-screen image can't be created, paint falls back to drawing the window tiles one
	// by one.
	windowBuffer = Image.createImage (windowCols * tileWidth, windowRows * tileHeight);
	windowGraphics = windowBuffer.getGraphics();    
       }
      catch (Throwable t) { useWindowBuffer = false; }
 }

 leftActionCode = leftAction;
 rightActionCode = rightAction; 
              
 if (useBuffer)
    {
     try {  
	// Rounds the counts up to a multiple of bufferScale so the buffer tiles the whole grid; with a
	// scale of 2 they are already even. windowX and windowY were computed from the earlier counts.
	if (tilesX % bufferScale != 0) tilesX += bufferScale - (tilesX % bufferScale);
	if (tilesY % bufferScale != 0) tilesY += bufferScale - (tilesY % bufferScale);
	      
	bufferWidth = (tilesX / bufferScale) * tileWidth;
	bufferHeight = (tilesY / bufferScale) * tileHeight;
	      
	tileBuffer = Image.createImage (bufferWidth, bufferHeight);
	tileGraphics = tileBuffer.getGraphics();    
       }
             catch (Throwable t) { useBuffer = false; }
    }
   	             
  rightPending = false;
  leftPending = false;
   	              
  if (leftLabel != null || rightLabel != null)
   	                 {
    boxWidth = displayWidth - 4 - 4;
    boxHeight = barHeight;
    
    boxX = 4;
    boxY = displayHeight - boxHeight - 2;

    // Leaves the soft-key bar 3 pixels above the bottom edge.
    boxY--;

    int l1 = (leftLabel != null) ? font.stringWidth (leftLabel) : 0;
    int l2 = (rightLabel != null) ? font.stringWidth (rightLabel) : 0;

    // Both buttons share the width of the longer label plus 12 pixels, and each label is centred
    // inside its button.
    labelBoxWidth = Math.max (l1, l2) + 8 + 4;
    
    leftLabelX = (4) + (labelBoxWidth - l1) / 2;
    rightLabelX = (displayWidth - 4 - labelBoxWidth ) + (labelBoxWidth - l2) / 2;
   }

 if (title != null) {
                     int l = font.stringWidth (title);
                     titleX = (displayWidth - l) / 2;
                    } 
 
 promptX = (getWidth() - font.stringWidth (prompt)) / 2;
		      
 int promptH = font.getImageHeight();
 // The clear-key hint sits 8 pixels above the soft-key bar; boxY is still 0 when neither label is
 // given.
 promptY = boxY - promptH - 8;

 font.clearOtherSheets (0);

 Image tmpImage = Image.createImage (1, 1);
   	                
 // Painting once into a throwaway 1x1 image fills the tile and window buffers before the canvas is
 // shown, and its callSerially call starts the run loop.
 paint (tmpImage.getGraphics());

 Display.getDisplay (midlet).setCurrent (this);
   	               
 updateSubmittable();
}

/**
 * e.g. with minLength 3, two stored characters leave the left soft key hidden and inactive.
 */
private void updateSubmittable()

{
 canSubmit = inputLength >= minLength || minLength == -1;
}
   	   
/**
 * Draws the background and window in the translated grid, then the title, message, input line,
 * popup, hint and buttons in screen coordinates.
 */
protected final void paint (Graphics g)

{
// Center painting area
                
 g.translate (offsetX, offsetY);
   	              	   	               
/* Get tiles */

 Image jalnerixBg = JalnerixMidlet.jalnerixBg;
 Image jalnerixBgActive = JalnerixMidlet.jalnerixBgActive;

 if (useBuffer)
 {
  if (bufferPainted == false)
  {
   int bufferTilesX = bufferWidth / tileWidth;
   int bufferTilesY = bufferHeight / tileHeight;
                        
   for (int x = 0; x < bufferTilesX; x++)
    for (int y = 0; y < bufferTilesY; y++)
    {
     tileGraphics.drawImage (jalnerixBg, tileWidth * x, tileHeight * y,
	Graphics.TOP | Graphics.LEFT);
    }
                        
   bufferPainted = true;
  }
   	                     
  // The buffer is filled only once, then drawn side by side bufferScale by bufferScale times to
  // cover the whole grid.
  for (int i = 0; i < bufferScale; i++)
   
   for (int u = 0; u < bufferScale; u++)              
   {
    g.drawImage (tileBuffer, bufferWidth * i,
                bufferHeight * u,
		Graphics.TOP | Graphics.LEFT);
   }
 }

 else
 {
  for (int i = 0; i < tilesX; i++)
	    
   for (int u = 0; u < tilesY; u++)
   {
    g.drawImage (jalnerixBg, tileWidth * i, tileHeight * u,
	Graphics.TOP | Graphics.LEFT);
   }
 }
 

 if (useWindowBuffer)
 {
  if (windowPainted == false)
  {
   for (int x = 0; x < windowCols; x++)
    for (int y = 0; y < windowRows; y++)
    {
     windowGraphics.drawImage (jalnerixBgActive, tileWidth * x, tileHeight * y,
	Graphics.TOP | Graphics.LEFT);
    }
                        
   windowPainted = true;
  }
                
  g.drawImage (windowBuffer, tileWidth * windowX,
	tileHeight * windowY, Graphics.TOP | Graphics.LEFT);
 }
 
 else
 {
  for (int i = 0; i < windowCols; i++)
	    
   for (int u = 0; u < windowRows; u++)
   {
    g.drawImage (jalnerixBgActive, (windowX + i) * tileWidth,
              (windowY + u) * tileHeight,
	Graphics.TOP | Graphics.LEFT);
   }
 }
                                 
 g.setColor (0x444444);
 
 g.drawRect (tileWidth * windowX, tileHeight * windowY,
             windowCols * tileWidth - 1,
             windowRows * tileHeight - 1);

/** Return to absolute coordinates **/

 g.translate (-offsetX, -offsetY);
         
 if (title != null)

{
 g.setColor (0x91C1E3);

 g.fillRect (0, 0, getWidth(), titleBarHeight);
   			               		 
 g.setColor (0x333333);
   	 
 g.drawLine (0, titleBarHeight - 1, getWidth(), titleBarHeight - 1);
 
 font.drawString (g, title, titleX,
                  2,
                  0);
}

// Display wrapped text

 textLines.drawLines (g, textLeft, textTop, 2,
               0, 0, 0, lineCount);

 int p = 0;
 int iy = textY;
	    
 iy += 4 + lineHeight;
   	    
 int textWidth = font.charsWidth (inputChars, p, inputLength);
	    
 // The input is centred on the screen and the cursor sits at its right end.
 int x = (getWidth() - textWidth) / 2;
 int cursorX = x + textWidth;
	    
 font.drawChars (g, inputChars, x, iy, 0, p, inputLength);
   	   
 g.setColor (0x444444);
 
 // While a key is being cycled, a popup above the input shows its whole row with the current
 // character highlighted, and the cursor shows that character in place of the bar.
 if (keyIndex >= 0)

                  {
   char value[] = keyChars[keyIndex];
		
   int dw = font.charsWidth (value, 0, value.length) + 4;
   int dh = lineHeight + 4;
		
   int dx = cursorX;
   int dy = iy - dh;

		 // Moves the popup left so it ends 4 pixels inside the window's right edge; offsetX is
		 // added because the translation has been undone.
		 if (dx + dw + 4 >= (windowX + windowCols) * tileWidth + offsetX)
                 dx = (windowX + windowCols) * tileWidth + offsetX - dw - 4;
                 
   g.setColor (0xCCCCCC);
   g.fillRect (dx, dy, dw, dh);
			
   if (charIndex >= 0)	{
   int cx = font.charsWidth (value, 0, charIndex); 
   int cw = font.charsWidth (value, charIndex, 1);
		
   g.setColor (0x91C1E3);
   g.fillRect (dx + cx + 2 + font.getLetterSpacing(), dy, cw + 1, dh);
		
   if (cursorVisible) {
    g.setColor (0x91C1E3);
    g.fillRect (cursorX, iy, cw + 1, lineHeight);
   }
  }
		
  font.drawChars (g, value, dx + 2, dy + 2, 0,
	0, value.length);
		
  if (cursorVisible) font.drawChars (g, value, cursorX, iy, 0, charIndex, 1);
		
  g.setColor (0x444444);
  g.drawRect (dx - 1, dy - 1, dw + 1, dh +	1);
 }
	    
 else	{
 if (cursorVisible) g.drawLine (cursorX, iy, cursorX, iy + lineHeight);
 }        
	    
 // The clear-key hint appears only once there is something to delete.
 if (inputLength > 0)
      
    {
     font.drawString (g, prompt, promptX, promptY, 0);
    }
                   
 	              
 if (leftLabel != null || rightLabel != null)
 {
 	GameCanvas.fillRoundPanel (g, boxX, boxY, boxWidth, boxHeight, 0x91C1E3,
		0x333333, 26);
   			
  int loffX = 0;
  int loffY = 0;
   	   
  if (leftLabel != null)
   
   	      {
    // Drawing the pressed left button clears leftHighlighted, which is what lets the next run fire
    // the left action.
    if (canSubmit)
    {
     if (leftPending)
   		        {
      loffX = 1;
      loffY = 1;
      leftHighlighted = false;
      
      GameCanvas.fillRoundPanel (g, boxX, boxY, labelBoxWidth, boxHeight,
		0xD5E3FF, 0x444444, 26);
     }
     
     font.drawString (g, leftLabel, leftLabelX + loffX, (boxY + 4) + loffY,
                      0);
   	      }
   }
    
  if (rightLabel != null)
   {
    loffX = 0;
    loffY = 0;
   	           
    if (rightPending)
    {
     loffX = 1;
     loffY = 1;
     rightHighlighted = false;
     
      GameCanvas.fillRoundPanel (g, boxX + boxWidth - labelBoxWidth, boxY,
		labelBoxWidth, boxHeight, 0xD5E3FF, 0x444444, 26);
      
     		            }
     
     font.drawString (g, rightLabel, rightLabelX + loffX, (boxY + 4) + loffY,
                      0);          
    }
 }
   	                
 // Queues run to follow this paint, so each frame leads to the next.
 Display.getDisplay (midlet).callSerially (this);
 
   	            }


/**
 * Appends the selected character of the cycled row; the caller must have a valid keyIndex and room
 * left in inputChars.
 */
private void commitChar ()

{
 inputChars[inputLength++] = keyChars[keyIndex][charIndex];
   	              
 updateSubmittable();
}

protected final void keyPressed (int keyCode)

{
 int k = -1;
	    
 // Only the codes listed in keyCodes enter text; any other code leaves k at -1.
 for (int i = 0; i < keyCodes.length; i++)
 {
  if (keyCode == keyCodes[i])
  {
   k = i;
   break;
  }
 }
	    
 // Digits are taken only while fewer than maxLength - 1 characters are stored; e.g. with maxLength
 // 8, a digit pressed with 7 stored falls through to the clear and soft-key checks below.
 if (k >= 0 && inputLength < maxLength - 1)
 {
  char chars[] = keyChars[k];
                
  // A different key first commits the character cycling on the old one, so typing across keys
  // needs no wait.
  if (keyIndex != k)
  {
   if (keyIndex >= 0) commitChar();
                   
   keyIndex = k;
   charIndex = 0;
                   
   if (chars.length == 1)
   {
    commitChar();
    keyIndex = -1;
   }
  }
         	    
  else
  {
   // Repeated presses wrap round the row; e.g. key 2 goes A, B, C, 2, then A again.
   charIndex = (charIndex + 1) % chars.length;
  }
         
  // Each press restarts the commit countdown that run decrements.
  cycleTimer = 10;
 }     	          
	    
 else
 {
  // Clear or left first cancels an uncommitted character without storing it, and only then deletes
  // stored characters, blanking the freed slot.
  if (GameSettings.isNoneKey (keyCode) || GameSettings.isLeftKey (keyCode))
	{
     if (keyIndex >= 0)

                   {
      keyIndex = -1;
     }

    else if (inputLength > 0)
		{
     if (inputLength < maxLength)
     inputChars[inputLength] = ' ';
		      		 
     inputLength--;
       	         
     updateSubmittable();
    }
	    }
		          
  else if (!rightPending && !leftPending)
        {
   // The left action needs a submittable input; a character still cycling is committed first so it
   // is part of the result.
   if (!leftPending && leftLabel != null
   && (GameSettings.isLeftSoftKey(keyCode)
        || GameSettings.isFireKey(keyCode)) && canSubmit)
         {
       if (keyIndex >= 0)
				       {
      commitChar();
      keyIndex = -1;
         }
	    	      
     leftHighlighted = true;
     leftPending = true;
        }

	           else if (!leftPending && !rightPending && rightLabel != null)
		          {
		if (GameSettings.isRightSoftKey(keyCode)
                        || GameSettings.isAltKey(keyCode)) {
		    if (keyIndex >= 0)
			   {
			commitChar();
			keyIndex = -1;
			   }
		      
		    rightHighlighted = true;
		    rightPending = true;
			          }
 		          }
	      }
	 }
}


/**
 * Called after each paint: updates the frame-rate estimate, cursor blink and multi-tap timeout,
 * fires a soft-key action whose pressed state has been shown, and asks for the next repaint.
 */
public final void run ()

{
 now = System.currentTimeMillis();
 int t = (int)(now - lastTick);
           
// Speed control
           
 if (t > 1000)

{
 // After a second has passed, framesPerSecond moves halfway toward the frames counted, or by 1 when
 // off by one; e.g. 100 against 60 frames becomes 80. The value is kept for the next canvas.
 int diff = frameTicks - framesPerSecond;

 if (diff == 1) framesPerSecond++;
 else if (diff == -1) framesPerSecond--;
 else framesPerSecond += diff / 2;
 
 GameSettings.framesPerSecond = framesPerSecond;
   	               
 frameTicks = 0;

 // Guards the division by framesPerSecond below.
 if (framesPerSecond == 0)
 framesPerSecond = 1;
   	               
 // lastTick resets about once a second, so t runs from 0 to just past 1000 and the cursor below
 // shows for the first 700 ms of each cycle.
 lastTick = now;
}
 
// Cursor animation
   	                
 cursorVisible = (t < 700);
 
 frameTicks++;
        
// Text key scrolling timing
         
 scrollAccum += 9000 / framesPerSecond;

 // When framesPerSecond matches the frame rate this adds about 9000 a second, so it fires about 9
 // times a second; e.g. at 30 frames a second it adds 300 per frame and fires every 4th frame.
 if (scrollAccum >= 1000)

{
 // cycleTimer drops on each firing and the character commits once it was already 0, so starting
 // from 10 it takes 11 firings, about 1.2 seconds at nine a second.
 if (keyIndex >= 0 && (cycleTimer--) <= 0) {
 commitChar();
 keyIndex = -1;
}

 // Resetting to 0 rather than subtracting 1000 drops any remainder.
 scrollAccum = 0;
}

// Left button

 if (leftPending && !leftHighlighted)
	            {
  // Clearing the flag first keeps the action from firing twice; the listener gets the typed text,
  // or an empty string when nothing was typed.
  leftPending = false;
	    
  MenuCanvas.pause();
	    
  if (listener != null)
		listener.actionPerformed (leftActionCode, this,
	(inputLength > 0) ? new String (inputChars, 0, inputLength) : "");
	        }
	       
// Right button

 if (rightPending && !rightHighlighted)
	            {
  // The right action passes null instead of the text.
  rightPending = false;
	    
  MenuCanvas.pause();
	    
  if (listener != null)
		listener.actionPerformed (rightActionCode, this, null);
	        }
	  
// Paint screen

 repaint();
   	}
}
