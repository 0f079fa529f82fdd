/*
 * Draws and measures text with a bitmap font whose header bytes are loaded by the superclass. The
 * constructor reads glyph count, image size, space width and letter spacing. It then reads
 * character ranges with one advance byte per character, numbering glyphs consecutively across
 * ranges. Drawing maps each character to a glyph index through those ranges and fetches its image,
 * tinted with the sheet's color, through a 64-slot least-recently-used cache per sheet. The pen
 * then moves by advance plus letterSpacing; the width methods apply the same stepping rule without
 * drawing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends SppSprites {

    private int glyphCount;
    private int imageWidth, imageHeight;
    private int spaceWidth;

    private int letterSpacing;

    private char[] rangeStarts;
    private char[] rangeEnds;
    private byte[] advances;
    private short[][] rangeIndexes;

    private int sheetCount;
    private Image[][] cachedImages;
    private short[][] lastUsed;
    private short[][] cachedGlyphIds;
    /**
     * Per sheet, maps glyph index to its cache slot, or -1 when not cached; it is the reverse of
     * cachedGlyphIds and both must be updated together. A byte holds every slot number 0 to 63.
     */
    private byte[][] slotByGlyph;
    private static final int CACHE_SIZE = 64;
    /**
     * One stamp counter shared by all sheets, so stamps compare correctly only within a sheet's
     * own slots.
     */
    private int useCounter = 0;

    private int[] sheetColors;

    private int maxAdvance = 0;

    /**
     * Each entry of colors is the tint passed to getImage for that sheet. A sheetIdx argument
     * indexes this array.
     */
    public BitmapFont(String fontPath, int[] colors) throws IOException {
        super(fontPath, true);

        // The superclass is expected to fill header; without it there is nothing to parse.
        if (header == null) {
            throw new IOException("Font metadata not found");
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(header);
        DataInputStream dis = new DataInputStream(bais);

        // Reads must follow the header's byte order exactly; every later field is located by the
        // count of bytes consumed before it.
        glyphCount = dis.readShort();
        sheetColors = colors;
        sheetCount = colors.length;
        // two header values that are not used
        dis.readShort();
        dis.readShort();
        imageWidth = dis.readShort();
        imageHeight = dis.readShort();
        spaceWidth = dis.readByte();
        letterSpacing = dis.readByte();

        cachedImages = new Image[sheetCount][CACHE_SIZE];
        lastUsed = new short[sheetCount][CACHE_SIZE];
        cachedGlyphIds = new short[sheetCount][CACHE_SIZE];
        slotByGlyph = new byte[sheetCount][glyphCount];

        for (int s = 0; s < CACHE_SIZE; s++) {
            for (int i = 0; i < sheetCount; i++) {
                cachedImages[i][s] = null;
                cachedGlyphIds[i][s] = -1;
                lastUsed[i][s] = -1;
            }
        }

        short rangeCount = dis.readShort();

        rangeStarts = new char[rangeCount];
        rangeEnds = new char[rangeCount];
        advances = new byte[glyphCount];
        rangeIndexes = new short[rangeCount][];

        int currentIndex = 0;
        maxAdvance = 0;

        // Each range covers start to end inclusive, so 'A' to 'Z' gives 26 glyphs. Their indexes
        // continue from the previous range, so the range sizes must add up to no more than
        // glyphCount or advances overflows.
        for (int r = 0; r < rangeCount; r++) {
            rangeStarts[r] = dis.readChar();
            char rangeEnd = dis.readChar();
            rangeEnds[r] = rangeEnd;
            int rangeSize = rangeEnd - rangeStarts[r] + 1;
            rangeIndexes[r] = new short[rangeSize];

            for (int i = 0; i < rangeSize; i++) {
                byte advance = dis.readByte();
                advances[currentIndex] = advance;
                if (advance > maxAdvance) {
                    maxAdvance = advance;
                }
                // Newly numbered glyphs start uncached on every sheet; without -1 they would look
                // cached in slot 0.
                for (int s = 0; s < sheetCount; s++) {
                    slotByGlyph[s][currentIndex] = -1;
                }
                rangeIndexes[r][i] = (short) currentIndex++;
            }
        }
    }

    /**
     * Linear scan that returns the first range containing ch, or -1 when no range covers it.
     */
    private int findGlyphIndex(char ch) {
        for (int i = 0; i < rangeStarts.length; i++) {
            if (ch >= rangeStarts[i] && ch <= rangeEnds[i]) {
                return rangeIndexes[i][ch - rangeStarts[i]];
            }
        }
        return -1;
    }

    // Per-sheet glyph image cache; evicts the least recently used slot when full.
    private synchronized Image getCachedImage(int idx, int sheetIdx) {
        byte slotIdx = slotByGlyph[sheetIdx][idx];
        if (slotIdx == -1) {
            // An empty slot wins immediately; otherwise the slot with the smallest stamp is
            // chosen. For stamps 5, 3, 9 slot 1 is reused. lruSlot == -1 makes slot 0 the starting
            // candidate.
            int lruSlot = -1;
            short oldest = -1;
            for (int s = 0; s < CACHE_SIZE; s++) {
                if (cachedImages[sheetIdx][s] == null) {
                    lruSlot = s;
                    break;
                }
                short u = lastUsed[sheetIdx][s];
                if (lruSlot == -1 || oldest > u) {
                    lruSlot = s;
                    oldest = u;
                }
            }

            short oldGlyph = cachedGlyphIds[sheetIdx][lruSlot];
            // Clearing the evicted glyph's mapping makes its next use reload the image instead of
            // returning this slot's new image.
            if (oldGlyph != -1) {
                slotByGlyph[sheetIdx][oldGlyph] = -1;
            }

            lastUsed[sheetIdx][lruSlot] = nextUseStamp();
            cachedGlyphIds[sheetIdx][lruSlot] = (short) idx;
            cachedImages[sheetIdx][lruSlot] = getImage(idx, sheetColors[sheetIdx], true);
            slotByGlyph[sheetIdx][idx] = (byte) lruSlot;
            return cachedImages[sheetIdx][lruSlot];
        }

        lastUsed[sheetIdx][slotIdx] = nextUseStamp();
        return cachedImages[sheetIdx][slotIdx];
    }

    // On counter overflow all stamps are reset so ordering starts over.
    private short nextUseStamp() {
        // At Short.MAX_VALUE every stamp drops to 0 and the next one is 1. Entries stamped after
        // the reset then count as newer than all earlier ones, which keeps the short stamps from
        // wrapping negative.
        if (useCounter >= Short.MAX_VALUE) {
            for (int i = 0; i < sheetCount; i++) {
                for (int s = 0; s < CACHE_SIZE; s++) {
                    lastUsed[i][s] = 0;
                }
            }
            useCounter = 1;
        } else {
            useCounter++;
        }
        return (short) useCounter;
    }

    public final void drawString(Graphics g, String text, int x, int y, int sheetIdx) {
        int currentX = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                currentX += spaceWidth + letterSpacing;
                continue;
            }

            int gIdx = findGlyphIndex(c);
            if (gIdx == -1) {
                continue;
            }

            int advance = advances[gIdx];
            Image glyph;
            // A null image still advances the pen by the glyph's width, so the spacing of later
            // glyphs is unchanged.
            if ((glyph = getCachedImage(gIdx, sheetIdx)) == null) {
                currentX += advance + letterSpacing;
                continue;
            }
            
            // Centers the glyph image on its advance. With imageWidth 16 and advance 10 the image
            // starts 3 pixels left of currentX.
            g.drawImage(glyph, currentX - (imageWidth - advance) / 2, y, Graphics.LEFT | Graphics.TOP);
            currentX += advance + letterSpacing;
        }
    }
    
    /**
     * Processes chars[offset] through chars[offset + length - 1]. Unlike drawString it passes the
     * cached image to drawImage without checking it for null.
     */
    public final void drawChars(Graphics g, char[] chars, int x, int y, int sheetIdx, int offset, int length) {
        int currentX = x;
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            if (c == ' ') {
                currentX += spaceWidth + letterSpacing;
                continue;
            }

            int gIdx = findGlyphIndex(c);
            if (gIdx == -1) {
                continue;
            }

            int advance = advances[gIdx];
            g.drawImage(getCachedImage(gIdx, sheetIdx), currentX - (imageWidth - advance) / 2, y, Graphics.LEFT | Graphics.TOP);
            currentX += advance + letterSpacing;
        }
    }

    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                width += spaceWidth + letterSpacing;
                continue;
            }
            int gIdx = findGlyphIndex(c);
            if (gIdx != -1) {
                width += advances[gIdx] + letterSpacing;
            }
        }
        // Removes the spacing added after the last character. With advances 6 and 7 and spacing 1,
        // "AB" sums to 15 and returns 14. Empty text returns 0.
        return width > letterSpacing ? width - letterSpacing : width;
    }

    public final int charsWidth(char[] chars, int offset, int length) {
        int width = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            if (c == ' ') {
                width += spaceWidth + letterSpacing;
                continue;
            }
            int gIdx = findGlyphIndex(c);
            if (gIdx != -1) {
                width += advances[gIdx] + letterSpacing;
            }
        }
        // Same trailing-spacing rule as stringWidth.
        return width > letterSpacing ? width - letterSpacing : width;
    }

    /**
     * Returns the bare advance without letterSpacing. An unmapped character reports spaceWidth
     * here, while the draw and width methods skip it with no advance.
     */
    public final int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        int gIdx = findGlyphIndex(c);
        return gIdx != -1 ? advances[gIdx] : spaceWidth;
    }

    public final int getImageHeight() {
        return imageHeight;
    }

    /**
     * Equal to getImageHeight; lines use the full glyph image height.
     */
    public final int getLineHeight() {
        return imageHeight;
    }
    
    public final int getMaxAdvance() {
        return maxAdvance;
    }
    
    /**
     * Returns every sheet except keepSheet to its just-constructed empty state, so its glyphs
     * reload on next use. An out-of-range keepSheet clears all sheets.
     */
    public final void clearOtherSheets(int keepSheet) {
        for (int i = 0; i < sheetCount; i++) {
            if (i != keepSheet) {
                for (int s = 0; s < CACHE_SIZE; s++) {
                    cachedImages[i][s] = null;
                    cachedGlyphIds[i][s] = -1;
                    lastUsed[i][s] = -1;
                }
                for (int idx = 0; idx < glyphCount; idx++) {
                    slotByGlyph[i][idx] = -1;
                }
            }
        }
    }
    
    public final int getLetterSpacing() {
        return letterSpacing;
    }
}
