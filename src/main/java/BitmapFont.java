/*
 * Measures and draws text in one of two modes, chosen at construction. When DCColors.restricted is
 * set and an image is given, glyphs are cut from one atlas image using per-glyph metrics read from
 * a data stream. Otherwise a platform Font is used, with an optional one-pixel outline shadow.
 * Every public method repeats the same mode test, so the mode stays fixed for the object's life.
 * In image mode, characters map to glyph indexes through an open-addressing hash table that is
 * filled during construction and probed on each lookup.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    /**
     * Atlas holding every glyph; it is assigned only in image mode, so it stays null in font mode.
     */
    private Image image;
    private Font font;
    private int color;
    private int shadowColor;
    private boolean hasShadow;
    /**
     * Signed pixel gap added after every glyph; a negative value makes glyphs overlap.
     */
    private int charSpacing;
    /**
     * Together with descent, this gives the line height and shifts y to the baseline for TOP and
     * BOTTOM anchors.
     */
    private int ascent;
    private int descent;

    /**
     * Read as signed bytes but masked to 0..255 when drawing, so these are unsigned source x
     * positions in the atlas.
     */
    private byte[] charOffsetX;
    private short[] charOffsetY;
    private byte[] charAdvance;
    private byte[] charHeight;
    /**
     * Distance the glyph's top sits above the baseline.
     */
    private byte[] charBearingY;

    /**
     * Power-of-two-sized table of char << 16 | glyph index entries; zero marks an empty slot.
     */
    private int[] charTable;

    /**
     * The stream gives a short glyph count, then spacing, ascent and descent bytes, then groups of
     * glyph records.
     */
    public BitmapFont(Image image, DataInputStream data, Font font, int color, int shadowColor) throws IOException {
        int count;
        int i;
        if (DCColors.restricted && image != null) {
            this.image = image;
            count = data.readShort();
            charSpacing = data.readByte();
            ascent = data.readByte();
            descent = data.readByte();

            // Picks the smallest power of two not below count*4/3. For example, 90 glyphs give a
            // limit of 120, and i doubles up to 128.
            i = 1;
            while (i < count * 4 / 3) {
                i <<= 1;
            }

            allocateTable(i);

            charOffsetX = new byte[count];
            charOffsetY = new short[count];
            charAdvance = new byte[count];
            charHeight = new byte[count];
            charBearingY = new byte[count];

            // Each group is a row count byte and a first char, followed by that many records for
            // consecutive chars. Indexes are filled from count-1 downward, so with count 5 a group
            // of 3 starting at 'A' puts A, B and C at 4, 3 and 2.
            while (count > 0) {
                int rowCount = data.read();
                char firstChar = data.readChar();

                while (rowCount-- > 0) {
                    count--;
                    charOffsetX[count] = data.readByte();
                    charOffsetY[count] = data.readShort();
                    charAdvance[count] = data.readByte();
                    charHeight[count] = data.readByte();
                    charBearingY[count] = data.readByte();

                    insertChar((char)(firstChar++), (short)count);
                }
            }
        } else {
            this.font = font;
            this.color = color;
            this.shadowColor = shadowColor;
            // A shadow color of -1 turns the shadow off.
            hasShadow = shadowColor != -1;
        }
        return;
    }

    /**
     * Returns -1 only if neither the char nor a space glyph exists; callers index the metric
     * arrays with the result directly, so the font data needs a space glyph.
     */
    private int indexOfChar(char ch) {
        int idx = findChar(ch);
        if (idx == -1) {
            idx = findChar(' ');
        }
        return idx;
    }

    public final int stringWidth(String text) {
        int w;
        if (DCColors.restricted && image != null) {
            w = 0;
            for (int i = 0; i < text.length(); i++) {
                int idx = indexOfChar(text.charAt(i));
                w += charAdvance[idx] + charSpacing;
            }
            // Removes the final negative gap so the width ends at the last glyph. For example,
            // advances 5 and 5 with spacing -1 give 8, then 9.
            if (charSpacing < 0) {
                w -= charSpacing;
            }
            return w;
        }
        // The shadow adds one pixel on each side.
        return font.stringWidth(text) + (hasShadow ? 2 : 0);
    }

    public int charWidth(char ch) {
        if (DCColors.restricted && image != null) {
            int idx = indexOfChar(ch);
            return charAdvance[idx] + charSpacing;
        }
        return font.charWidth(ch);
    }

    public int getShadowOffset() {
        if (DCColors.restricted && image != null) {
            return 0;
        }
        return hasShadow ? 2 : 0;
    }

    public final int getLineHeight() {
        if (DCColors.restricted && image != null) {
            return ascent + descent;
        }
        return font.getHeight() + (hasShadow ? 2 : 0);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (DCColors.restricted && image != null) {
            int ox;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Moves x to the left edge by half the measured width.
                x -= stringWidth(text) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= stringWidth(text);
            }

            // From here on, y is the baseline.
            if ((anchor & Graphics.TOP) != 0) {
                y += ascent;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= descent;
            }

            // The VCENTER flag is not supported in image mode; nothing is drawn.
            if ((anchor & Graphics.VCENTER) != 0) {
                return;
            }

            ox = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int idx = indexOfChar(c);
                byte advance = charAdvance[idx];

                if (c != ' ') {
                    int oy = charBearingY[idx];
                    int h = charHeight[idx];

                    // Clips to the intersection of the caller's clip and this glyph's cell.
                    // Clamping with max keeps the width and height at zero when the cell lies
                    // outside the clip.
                    int maxX = ox + cw;
                    int maxY = cy + ch;
                    int clipX = Math.max(ox, x);
                    int clipY = Math.max(cy, y - oy);
                    int clipW = Math.max(clipX, Math.min(maxX, x + advance)) - clipX;
                    int clipH = Math.max(clipY, Math.min(maxY, y - oy + h)) - clipY;

                    g.setClip(clipX, clipY, clipW, clipH);
                    // Draws the whole atlas, offset so that this glyph's source corner lands at
                    // the pen position, and the clip hides the rest.
                    int insetX = charOffsetX[idx] & 0xFF;
                    g.drawImage(image, x - insetX, y - charOffsetY[idx] - oy, Graphics.TOP | Graphics.LEFT);
                }

                // Spaces are skipped when drawing but still move the pen.
                x += advance + charSpacing;
            }

            // Restores the clip that the per-glyph setClip calls replaced.
            g.setClip(ox, cy, cw, ch);
        } else {
            g.setFont(font);
            int prev = g.getColor();

            if (hasShadow) {
                // Shifts inward by one pixel so the outline stays inside the box that stringWidth
                // widened by 2.
                if ((anchor & Graphics.LEFT) != 0) {
                    x++;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    x--;
                }

                if ((anchor & Graphics.TOP) != 0) {
                    y++;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    y--;
                }

                // The shadow is the text drawn one pixel up, left, right and down.
                g.setColor(shadowColor);
                g.drawString(text, x, y - 1, anchor);
                g.drawString(text, x - 1, y, anchor);
                g.drawString(text, x + 1, y, anchor);
                g.drawString(text, x, y + 1, anchor);
            }

            g.setColor(color);
            g.drawString(text, x, y, anchor);
            // Leaves the caller's color unchanged.
            g.setColor(prev);
        }
    }

    private void allocateTable(int size) {
        charTable = new int[size];
    }

    // Open-addressing hash table: entry = char << 16 | glyph index
    private void insertChar(char ch, short index) {
        int h = hashChar(ch);
        for (int attempts = 0; attempts < charTable.length; attempts++) {
            // Linear probing; masking by length-1 works only because the table length is a power
            // of two.
            if (charTable[h & charTable.length - 1] == 0) {
                charTable[h & charTable.length - 1] = ch << 16 | index & 0xFFFF;
                return;
            }
            h++;
        }
    }

    private int findChar(char ch) {
        int h = hashChar(ch);
        for (int attempts = 0; attempts < charTable.length; attempts++) {
            int entry = charTable[h & charTable.length - 1];
            // An empty slot ends the probe chain, since entries are never removed.
            if (entry == 0) {
                return -1;
            }
            if (entry >>> 16 == ch) {
                return entry & 0xFFFF;
            }
            h++;
        }
        return -1;
    }

    private int hashChar(char ch) {
        // The product may overflow; only its low bits are used after masking.
        return (ch + 0x1234) * (ch + 0x4321);
    }

    /**
     * Measures the text as stringWidth(String) does, in either mode.
     */
    public final int stringWidth(StringBuffer text) {
        return stringWidth(text.toString());
    }

    public void drawStringBuffer(Graphics g, StringBuffer text, int x, int y, int anchor) {
        if (DCColors.restricted && image != null) {
            // Image mode has no separate buffer path and reuses drawString.
            drawString(g, text.toString(), x, y, anchor);
            return;
        }
        g.setFont(font);
        int prev = g.getColor();

        if (hasShadow) {
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }

            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }

            g.setColor(shadowColor);
            g.drawString(text.toString(), x, y - 1, anchor);
            g.drawString(text.toString(), x - 1, y, anchor);
            g.drawString(text.toString(), x + 1, y, anchor);
            g.drawString(text.toString(), x, y + 1, anchor);
        }

        g.setColor(color);
        g.drawString(text.toString(), x, y, anchor);
        g.setColor(prev);
    }

}
