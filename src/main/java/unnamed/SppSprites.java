/*
 * Reads a sprite resource whose header describes frames that all share one common prefix of bytes,
 * and builds each frame as that prefix followed by its own bytes for Image.createImage. readHeader
 * parses the layout and leaves the stream just past it; loadImages then fills either per-instance
 * arrays (preload) or the static sharedBuffer used by all instances, reopening the resource and
 * skipping headerSize bytes when it is called later. getTintedImage recolours the span pixels of
 * the data region and scales the alpha region, rewriting a CRC-32 after each changed region,
 * before decoding the bytes. Without preloading, the arrays are dropped after every call, so each
 * image is read again from the resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/*** SPP Sprites ***/


public class SppSprites {

/**
 * Every resource must start with these three bytes; readHeader compares them one by one and throws
 * IOException on the first mismatch.
 */
private static byte signature[] = {0x53, 0x50, 0x50};
private String resourcePath;
/**
 * Raw bytes of the variable-length header block; stays null when the length read is zero or less.
 */
protected byte header[];

private short frameCount;
  
private byte[] pixels;
/**
 * frameLengths[i] is the byte count of frame i after the prefix; frameOffsets[i] is where that
 * frame's prefix copy starts in pixels.
 */
private int[] frameLengths;
private int[] frameOffsets;

/** Data **/

private int dataOffset;
/**
 * Pixels per data row: the data region holds width * 3 colour bytes followed by a 4-byte CRC.
 */
private short width;
private short spanCount;
/**
 * spanX and spanLength give the start pixel and pixel count of each run recoloured by tinting.
 */
private int spanX[];
private int spanLength[];

/** Length of the prefix shared by all frames **/

private int prefixLength;

	
/**
 * In preload mode this holds only the untouched prefix, so tinting always starts from the original
 * bytes; otherwise it is the same array as pixels.
 */
private byte rawData[];

private int alphaOffset = 0;
private int alphaLength = 0;
private int totalLength = 0;
private int headerSize = 0;

private boolean preloaded = false;
	
/**
 * Static, so one buffer serves every instance; it only ever grows.
 */
private static byte[] sharedBuffer = null;
	   	   	   	  
protected SppSprites()
{       	   	   
}

/** Open the file, read header and preload all frames **/

public SppSprites (String resourcePath)
{
this (resourcePath, true);
}

/** Open the file, read header and preload all frames **/

public SppSprites (String resourcePath, boolean preload)
{
this.resourcePath = resourcePath;
try {
 DataInputStream in = readHeader ();
 preloaded = preload;
 
 if (preloaded) loadImages (in, -1);
   	    
 else in.close();
 
} catch (IOException ioe)
   	    {
   	    throw new IllegalArgumentException(ioe.getMessage());
   	    }  
}
	  
/**
 * A request no larger than the current buffer keeps it as is; a larger one replaces it and its old
 * contents are lost.
 */
private static void ensureBuffer (int newSize)

{
  if (sharedBuffer == null || sharedBuffer.length < newSize)
            {
             sharedBuffer = null;
             sharedBuffer = new byte[newSize];
            }
}


	   	   	   	  
/**
 * Parses the fields in fixed order and returns the stream positioned at the start of the prefix;
 * the caller must read or close it.
 */
private DataInputStream readHeader () throws IOException

{
 InputStream rin;
 if ((rin = getClass().getResourceAsStream(resourcePath)) == null)
        throw new IOException("File not found: " + resourcePath);
            
 DataInputStream in = new DataInputStream (rin);
            
 for (int i = 0; i < signature.length; i++)
        {
  if (in.readUnsignedByte() != signature[i])
                 throw new IOException ("Bad SPP file signature: " + resourcePath);
        }

                 
// Header
            
 short headerLength;
 if ((headerLength = in.readShort()) > 0)
 {
  header = new byte[headerLength];
  in.readFully (header);
 }

// Frames

 frameCount = in.readShort();
 in.readShort(); // Unused
 in.readShort(); // Unused
 in.readShort(); // Unused
	    
 frameLengths = new int[frameCount];
 frameOffsets = new int[frameCount];
	    
 prefixLength = in.readInt();
 
 int offset = 0;
 
 for (int i = 0; i < frameCount; i++)
          {
  frameOffsets[i] = offset;
  // Each frame starts after all earlier prefix-plus-frame pairs; e.g. prefixLength 100 and lengths
  // 40, 60 give offsets 0 and 140 and totalLength 300.
  offset += prefixLength + (frameLengths[i] = in.readShort());
          }
	    
// Data and spans
 
 dataOffset = in.readInt();

 width = in.readShort(); 
 spanCount = in.readShort();
         
 spanLength = new int[spanCount];
 spanX = new int[spanCount];
 
 for (int s = 0; s < spanCount; s++)
 {
  spanX[s] = in.readShort();
  spanLength[s] = in.readShort();
 }
   	    	    
// Alpha (8 bytes)

 alphaOffset = in.readInt(); // Offset to data
 alphaLength = in.readInt(); // Length of data

 totalLength = offset;
	    
 // Counts the bytes parsed above: 3 signature + 2 header length + 2 frame count + 6 unused + 4
 // prefix length + 4 data offset + 2 width + 2 span count + 8 alpha = 33, plus 2 per frame and 4
 // per span; e.g. a 10-byte header, 4 frames and 3 spans give 63.
 headerSize = headerLength + 33 + 2 * frameCount + 4 * spanCount;
 
 return in;
}

/**
 * Fills pixels with every frame when maxFrame is negative; otherwise earlier frames are skipped
 * and only frame maxFrame gets its prefix copy and bytes, at the offset frameOffsets gives. A null
 * stream means the resource is reopened and the header skipped.
 */
private synchronized void loadImages (InputStream rin, int maxFrame) throws IOException
   	    
{
 
 if (rin == null)
 {
  if ((rin = getClass().getResourceAsStream(resourcePath)) == null)
            throw new IOException ("File not found: " + resourcePath);
               
  int skip = headerSize;
                
  while (skip > 0) skip -= rin.skip (skip);
 }
        
 if (preloaded)
 {
  rawData = new byte [prefixLength];
  pixels = new byte [totalLength];
                
  for (int i = 0; i < prefixLength; i++)
  rawData[i] = 0;                   
  
  for (int i = 0; i < totalLength; i++)
  pixels[i] = 0;
 }
 
 else 
 {
  ensureBuffer (totalLength);
  // Both names refer to the shared buffer, so the prefix read at index 0 doubles as frame 0's
  // prefix.
  rawData = pixels = sharedBuffer;
 }

 DataInputStream din = new DataInputStream (rin); // read() may return fewer bytes than asked

 din.readFully (rawData, 0, prefixLength); // Read shared prefix
	    
 int offset = 0;
 
 for (int i = 0; i < frameCount; i++)
          {
   int size = frameLengths[i];
 
   if (maxFrame >= 0)
   {
    if (i >= maxFrame)
    {
     // Frame 0's prefix already sits at offset 0 from the read above, so only later frames need
     // the copy.
     if (i != 0) System.arraycopy (rawData, 0, pixels, offset, prefixLength); // Copy shared prefix
     din.readFully (pixels, offset + prefixLength, size);
                                
     break;
    }
  
    din.skipBytes (size);
   }
   
   else
   {
    System.arraycopy (rawData, 0, pixels, offset, prefixLength); // Copy shared prefix
    din.readFully (pixels, offset + prefixLength, size);
   }

   offset += prefixLength + size;
          }

 rin.close();
 
}

/**
 * Same as getTintedImage with alpha 0, so the alpha region is restored unchanged.
 */
public final Image getImage (int frame, int color, boolean tint)

{
 return getTintedImage (frame, color, tint, 0);
}
	   	   	   	  
/**
 * frame must lie between 0 and getFrameCount() - 1; color is used only when tint is set, and a
 * positive alpha scales the alpha region by alpha / 1000.
 */
public final synchronized Image getTintedImage (int frame, int color, boolean tint, int alpha)

{
 boolean noTint = !tint;
 boolean fade = alpha > 0;
 
 // Only non-preloaded instances have pixels null here: the frame is streamed straight from the
 // resource without touching the instance arrays.
 if (noTint && !fade && pixels == null)

{
 try {
  InputStream in;

  if ((in = getClass().getResourceAsStream(resourcePath)) == null)
   throw new IOException ("File not found: " + resourcePath);

  try {
   int skip = headerSize;
                
   while (skip > 0) skip -= in.skip (skip);
  
   // Frame 0 is the prefix followed directly by its own bytes in the file, so the stream can be
   // decoded as it is.
   if (frame == 0) return Image.createImage (in);
  
   else
   {
    int len = prefixLength + frameLengths[frame];

    ensureBuffer (len);

// Load shared prefix
 
    DataInputStream din = new DataInputStream (in); // read() and skip() may move fewer bytes than asked

    din.readFully (sharedBuffer, 0, prefixLength);
               
// Skip frames

    for (int i = 0; i < frame; i++)
             din.skipBytes (frameLengths[i]);

// Read this frame
 
    din.readFully (sharedBuffer, prefixLength, len - prefixLength);
               
    return Image.createImage (sharedBuffer, 0, len);
   }              
  
  } finally {
   in.close();
  }
 }

 catch (IOException ioe)
 {
  throw new IllegalArgumentException
  ("Error loading file " + resourcePath + " " + ioe.getClass().getName() + " (" + ioe.getMessage() + ")");
 }
}
	    
 int offset = frameOffsets[frame];
 
 int l = frameLengths[frame];
 int size = prefixLength + l;
 
 // Non-preloaded instances load on every call, reading the file only up to the requested frame.
 if (!preloaded || pixels == null)
 {
  try {
  if (preloaded) loadImages (null, -1); 
  else loadImages (null, frame);
  
  } catch (IOException ioe)
          {
          throw new IllegalArgumentException(ioe.getMessage());
          }    
 }

 if (noTint)
 {
  // Restores the original data bytes and their CRC, undoing any earlier tint left in this frame's
  // copy.
  System.arraycopy (rawData, dataOffset, pixels, offset + dataOffset, width * 3 + 4); // Copy data
 }
 
 else
 
{
 // A non-zero top byte selects the saturation blend below with that byte as strength; without it
 // every span pixel is set to the plain colour.
 boolean hasAlpha = (color & 0xFF000000) != 0;

 int a = hasAlpha ? (color >>> 24) : 1;
	    
 int sR = ((color >>> 16) & 0xFF) * a;
 int sG = ((color >>> 8) & 0xFF) * a;
 int sB = (color & 0xFF) * a;
 
 int di, si, dx, max;
 
 for (int i = 0; i < spanCount; i++)
 {
  si = dataOffset + spanX[i] * 3;
  
  di = offset + si; // Data offset
  max = spanLength[i];
  dx = 0;
  
  while (dx < max)
  {
   if (hasAlpha)
   {
    int r = (rawData[si++] & 0xFF);
    int g = (rawData[si++] & 0xFF);
    int b = (rawData[si++] & 0xFF);
    
    // Find saturation (minimum coordinate)
            
    int s = Math.min (r, b) - g;
                  
    if (s < 0) s = 0;
                  
    // Expand hue and lightness and merge with tinting color
           	                
    r = ((r - s) * (256 - s) >>> 8) + (sR * s / 100 >>> 8);
    // Worked case: color 0x64FF0000 gives a = 100 and sR = 25500; pixel (200, 50, 150) gives s =
    // 100, so r = (100 * 156 >>> 8) + (25500 >>> 8) = 60 + 99 = 159, while g and b both become 30.
    b = ((b - s) * (256 - s) >>> 8) + (sB * s / 100 >>> 8);
    g = ((g * (256 - s)) >>> 8) + (sG * s / 100 >>> 8);

    // A strong tint can push a channel past 255, so each is clamped before the cast to byte.
    if (r > 255) r = 255;
    if (r < 0) r = 0;
    if (g > 255) g = 255;
    if (g < 0) g = 0;
    if (b > 255) b = 255;
    if (b < 0) b = 0;

    pixels[di++] = (byte)r;
    pixels[di++] = (byte)g;
    pixels[di++] = (byte)b;
   }
   
   else
   {
    pixels[di++] = (byte)sR;
    pixels[di++] = (byte)sG;
    pixels[di++] = (byte)sB;
   }
   
  dx++;
 }
 }
 
 /* Fix CRC */
 
 crc = 0xFFFFFFFF;

 // The CRC covers the 4 bytes just before the data plus the width * 3 data bytes; its complement
 // is stored big-endian in the 4 bytes right after the data.
 updateCrc (pixels, offset + dataOffset - 4, width * 3 + 4);

 int d = offset + dataOffset + width * 3;
 
 int value = ~crc;

 pixels[d++] = (byte)(value >> 24);
 pixels[d++] = (byte)(value >>> 16);
 pixels[d++] = (byte)(value >>> 8);
 pixels[d] = (byte)value;
 }
 
 /************************************************/
 
 if (fade)
 {
  // Reads from the original bytes, so repeated fades don't compound; e.g. alpha 500 turns 200 into
  // 100.
  int si = alphaOffset;
  int di = offset + si;
  
  int max = alphaLength;
  int dx = 0;
  
  int d;
   
  while (dx < max)
  {
   d = rawData[si++] & 0xFF;
   d = d * alpha / 1000;
                            
   pixels[di++] = (byte)d;
   dx++;
  }
  
  /* Fix CRC */
 
  crc = 0xFFFFFFFF;

  updateCrc (pixels, offset + alphaOffset - 4, alphaLength + 4);

  int d1 = offset + alphaOffset + alphaLength;
 
  int value = ~crc;

  pixels[d1++] = (byte)(value >> 24);
  pixels[d1++] = (byte)(value >>> 16);
  pixels[d1++] = (byte)(value >>> 8);
  pixels[d1] = (byte)value;
 }
 
 else
 {  
  // Restores the original alpha bytes and their 4 CRC bytes, as for the data region.
  System.arraycopy (rawData, alphaOffset, pixels, offset + alphaOffset, alphaLength + 4); // Copy data
 }
 
 Image img = Image.createImage (pixels, offset, size);

 // Drops the references so the next call reloads; sharedBuffer itself is kept.
 if (!preloaded)
 {
  rawData = null;
  pixels = null;
 } 
 
 return img;
}
	   	  
/**
 * CRC-32 table for the reflected polynomial 0xEDB88320, built once when the class loads.
 */
private static int[] crcTable = new int [256];
/**
 * Running CRC shared by all instances; callers reset it to 0xFFFFFFFF before updateCrc and store
 * its complement afterwards.
 */
private static int crc = 0xFFFFFFFF;

static
{

 //Calculate CRC table in runtime
 for (int i=0; i<256; i++)
 {
  int c = i;
   	              
  for (int k=0; k<8; k++)
  {
   if ((c & 1) == 1)
              c = 0xEDB88320 ^ (c >>> 1);
   else 
              c = (c >>> 1);

   crcTable[i] = c;
  }
 }
}
	  
/**
 * Feeds length bytes from buffer into crc, with one table lookup per byte.
 */
private static void updateCrc (byte[] buffer, int offset, int length)

{
 for (int n = 0; n < length; n++)
             
  crc = crcTable[(crc ^ buffer[offset + n]) & 0xFF] ^ (crc >>> 8);
}

public final int getFrameCount ()

{
 return frameCount;
}

}
