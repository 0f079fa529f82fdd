/*
 * Breaks a string into lines that fit a pixel width in a BitmapFont, then draws them aligned, with
 * an optional highlight colour. layout splits the text at spaces and newlines and passes each word
 * to wrapWord, which adds finished lines to a Vector and keeps the line being built in currentLine
 * and currentWidth. layout then strips the highlight markers and measures each line. layout must
 * run before getHeight, draw or drawLines, because it sets font, lineWidths and the highlight
 * flags.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    private String text;
    String[] lines;
    private int padding = 2;
    private int width = 0;
    private BitmapFont font;

    /**
     * Scratch state shared by layout and the recursive wrapWord calls. layout resets it at its end
     * so the next layout starts empty.
     */
    private String currentLine = "";
    private int currentWidth = 0;
    private int[] lineWidths;
    private int maxLineWidth;
    private boolean[] highlighted;

    public WrappedText(String text, int padding) {
        this.text = text;
        this.lines = new String[1];
        this.lines[0] = text;
        this.padding = padding;
    }

    /**
     * Appends a word that fits to the current line, pushes the current line and starts a new one
     * with a word that is too long for it, or hyphen-splits a word wider than a whole line. The
     * first word is appended as " word", and later trims drop that leading space.
     */
    private void wrapWord(String word, int maxWidth, BitmapFont font, int spaceWidth,
                          boolean forceBreak, Vector output) {
        int wordWidth;
        // The test is strict. With maxWidth 50, currentWidth 30 and spaceWidth 4, a 10-wide word
        // gives 44 < 50 and joins the line, while a 16-wide word gives 50 and moves to a new line.
        if ((wordWidth = font.stringWidth(word)) + spaceWidth + this.currentWidth < maxWidth && !forceBreak) {
            this.currentLine += " " + word;
            this.currentWidth += spaceWidth + wordWidth + font.getLetterSpacing();
            return;
        }
        // A word ending in "#/HL#" is never split, so the closing marker stays at the end of a
        // line, where layout looks for it.
        if (wordWidth < maxWidth || word.endsWith("#/HL#")) {
            String lineTrimmed;
            if (!(lineTrimmed = this.currentLine.trim()).equals("")) {
                output.addElement(lineTrimmed);
            }
            this.currentLine = word;
            this.currentWidth = wordWidth + font.getLetterSpacing();
            return;
        }
        // Word is wider than a line: split it with a hyphen where it stops fitting
        int hyphenWidth = font.charWidth('-');
        int i;
        // Stops at the first prefix that would no longer fit with a hyphen, so the first i-1
        // characters go on this line. If none fit, firstPart stays empty and no hyphen is added.
        for (i = 1; i <= word.length(); i++) {
            String prefix = word.substring(0, i);
            int prefixWidth = 0;
            if (prefix.length() == 1) {
                prefixWidth = font.charWidth(prefix.charAt(0)) + font.getLetterSpacing();
            } else {
                prefixWidth = font.stringWidth(prefix);
            }
            if (this.currentWidth + spaceWidth + prefixWidth + hyphenWidth >= maxWidth) {
                break;
            }
        }
        String firstPart = word.substring(0, i - 1);
        if (!firstPart.equals("")) {
            firstPart += "-";
        }

        String remainingWord = word.substring(i - 1);
        output.addElement((this.currentLine + " " + firstPart).trim());
        this.currentLine = "";
        this.currentWidth = 0;
        // The rest of the word starts on an empty line, so it may be split again.
        wrapWord(remainingWord, maxWidth, font, spaceWidth, false, output);
    }

    public final void layout(int width, BitmapFont font, boolean allowHighlight) {
        this.font = font;
        this.width = width;
        // Letter spacing is added so that spaceWidth matches the widths wrapWord accumulates.
        int spaceWidth = font.charWidth(' ') + font.getLetterSpacing();
        // Padding is removed from both sides.
        width -= this.padding << 1;
        Vector wrappedLines = new Vector();

        int start = 0;
        int position = 0;
        // A newline breaks after the word before it: the word after it starts the next line.
        boolean lineBreak = false;

        outer:
        while (position < this.text.length()) {
            for (int i = position; i < this.text.length(); i++) {
                char c = this.text.charAt(i);
                if (c == ' ' || c == '\n') {
                    // lineBreak comes from the separator before this word, so a newline forces
                    // this word onto a new line.
                    wrapWord(this.text.toString().substring(start, i), width, font, spaceWidth, lineBreak, wrappedLines);
                    lineBreak = c == '\n';
                    position = i + 1;
                    start = position;
                    continue outer;
                }
            }

            // The text after the last separator is the final word.
            wrapWord(this.text.toString().substring(start), width, font, spaceWidth, lineBreak, wrappedLines);
            break;
        }

        // Flushes the line still being built.
        if (!this.currentLine.trim().equals("")) {
            wrappedLines.addElement(this.currentLine.trim());
        }

        this.lines = new String[wrappedLines.size()];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = new String((String) wrappedLines.elementAt(i));
        }

        this.currentLine = "";
        this.currentWidth = 0;
        this.maxLineWidth = 0;
        this.lineWidths = new int[this.lines.length];
        // null when highlighting is off, which drawLines checks for before reading it.
        this.highlighted = allowHighlight ? new boolean[this.lines.length] : null;
        boolean inHighlightBlock = false;

        // Lines between "#HL#" and "#/HL#" markers are flagged as highlighted and the markers stripped
        for (int i = 0; i < this.lines.length; i++) {
            String line = this.lines[i];

            // inHighlightBlock carries across lines, so lines between an opening line and a
            // closing line are highlighted too. A line with both markers is highlighted on its
            // own.
            if (allowHighlight) {
                boolean startsHighlight = line.startsWith("#HL#");
                if (!inHighlightBlock && !startsHighlight) {
                    this.highlighted[i] = false;
                } else {
                    if (startsHighlight) {
                        line = line.substring("#HL#".length()).trim();
                        inHighlightBlock = true;
                    }

                    if (line.endsWith("#/HL#")) {
                        line = line.substring(0, line.length() - "#/HL#".length()).trim();
                        inHighlightBlock = false;
                    }

                    this.highlighted[i] = true;
                }
            }

            int lineWidth = font.stringWidth(line);
            this.lineWidths[i] = lineWidth;

            if (lineWidth > this.maxLineWidth) {
                this.maxLineWidth = lineWidth;
            }

            this.lines[i] = line;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.lines.length * this.font.getLineHeight();
    }

    public final void draw(Graphics g, int x, int y, int align, int normalColor, int highlightColor) {
        drawLines(g, x, y, align, normalColor, highlightColor, 0, this.lines.length);
    }

    public final void drawLines(Graphics g, int x, int y, int align, int normalColor,
                                int highlightColor, int startLine, int lineCount) {
        // Shortens the range so it stops at the last line.
        if (startLine + lineCount > this.lines.length) {
            lineCount = this.lines.length - startLine;
        }

        for (int i = 0; i < lineCount; i++) {
            String line = this.lines[i + startLine];
            int lineWidth = this.lineWidths[i + startLine];
            // Despite its name, this is the y position of line i.
            int lineHeight = y + i * this.font.getLineHeight();
            int lineX;

            // 0 and unknown values ignore x and draw at 0. 1 is left with padding. 2 centres in
            // the full width: width 100, lineWidth 60, x 10 gives 30. 3 is right-aligned inside
            // the padding.
            switch (align) {
                case 0:
                default:
                    lineX = 0;
                    break;
                case 1:
                    lineX = x + this.padding;
                    break;
                case 2:
                    lineX = x + (this.width - lineWidth) / 2;
                    break;
                case 3:
                    lineX = x + (this.width - lineWidth) - this.padding;
            }

            int color = (this.highlighted != null && this.highlighted[i + startLine]) ? highlightColor : normalColor;
            this.font.drawString(g, line, lineX, lineHeight, color);
        }
    }

    /**
     * Measured after markers are stripped, and it excludes padding.
     */
    public final int getMaxLineWidth() {
        return this.maxLineWidth;
    }
}
