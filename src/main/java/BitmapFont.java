/*
 * Draws lowercase text from glyph strip images. Each font type has one strip for letters and one
 * for punctuation and digits, each with a table of cumulative x offsets. set lowercases the text,
 * maps each character to a glyph index, tags non-letter glyphs with the top bit and totals the
 * pixel width. draw shows each glyph by clipping to its cell and blitting the whole strip shifted
 * left. set must run before draw, and type must be one of the three TYPE constants or the offset
 * tables stay null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    public final static int TYPE_SMALL = 0;

    public final static int TYPE_NORMAL = 1;

    public final static int TYPE_SMALL_OUTLINE = 2;
    
    private static Image normal0, normal1, normal2, special0, special1, special2;

    /**
     * Glyph k spans table[k] to table[k+1] in the strip, so 'a' here starts at -1 and is 8 pixels
     * wide; 27 entries bound 26 letters.
     */
    private final static int LOWER_WIDTHS_1[] = {
        -1, 7, 14, 21, 28, 34, 40, 47, 53, 56, 62, 69, 75, 82, 88, 95, 101, 108, 115, 122, 129, 136,
        143, 152, 159, 166, 172
    };

    private final static int[] LOWER_WIDTHS_0 = {
        -1, 7, 14, 21, 28, 34, 40, 47, 53, 56, 62, 69, 75, 82, 88, 95, 101, 108, 115, 122, 129, 136,
        143, 152, 159, 166, 172
    };

    private final static int[] LOWER_WIDTHS_2 = {
        -1, 5, 10, 15, 20, 25, 30, 35, 40, 43, 48, 53, 58, 65, 70, 75, 80, 85, 90, 95, 100, 105, 110,
        117, 122, 127, 132
    };

    /**
     * 23 bounds for the 22 glyphs of SPECIAL_CHARSET, read the same way as the letter tables.
     */
    private final static int[] SPECIAL_WIDTHS_1 = {
        -1, 3, 7, 10, 16, 19, 23, 28, 35, 40, 46, 52, 58, 65, 71, 77, 83, 89, 98, 114, 118, 123, 127
    };

    private final static int[] SPECIAL_WIDTHS_0 = {
        -1, 3, 7, 10, 16, 19, 23, 28, 35, 40, 46, 52, 58, 65, 71, 77, 83, 89, 98, 114, 118, 123, 127
    };

    private final static int[] SPECIAL_WIDTHS_2 = {
        -1, 3, 6, 9, 14, 17, 20, 24, 29, 33, 38, 43, 48, 53, 58, 63, 68, 73, 80, 94, 97, 102, 106
    };

    private String text;
    
    /**
     * Glyph index for each character; bit 31 set means the index points into the special strip.
     */
    private int[] charIndex;

    private int width;
    
    public int type;

    /**
     * These are the same heights draw uses for its glyph cells; any other type gets 8.
     */
    public final static int lineHeight(int type) {
        switch (type) {
            case TYPE_NORMAL: return 10;
            case TYPE_SMALL: return 10;
            default: return 8;
        }
    }

    public BitmapFont() {
    }

    public BitmapFont(String text, int type) {
        set(text, type);
    }

    public final int lineHeight() {
        return lineHeight(type);
    }
    
    public final int getWidth() {
        return width;
    }
    
    public final String toString() {
        return text;
    }

    public final void set(String text, int type) {
        clear();

        // Null text leaves the object cleared, so draw does nothing.
        if (text == null) {
            return;
        }

        this.type = type;
        this.text = text.toLowerCase();
        
        // All six strips load together on the first set, keyed off normal1.
        if (normal1 == null) {
            normal1 = GameCanvas.loadImage(9496, 335, 0);
            normal0 = GameCanvas.loadImage(9831, 513, 0);
            normal2 = GameCanvas.loadImage(10344, 254, 0);
            special1 = GameCanvas.loadImage(10598, 302, 0);
            special0 = GameCanvas.loadImage(11141, 302, 0);
            special2 = GameCanvas.loadImage(10900, 241, 0);
        }

        this.charIndex = new int[this.text.length()];
        
        // Neighbouring glyphs overlap by one pixel: width starts at 1 and each glyph adds its
        // width minus one through the loop's width--, so "ab" in TYPE_NORMAL is 1 + 7 + 6 = 14.
        width = 1;

        int[] normalWidths = null, specialWidths = null;
        switch (type) {
            case TYPE_SMALL: specialWidths = SPECIAL_WIDTHS_0; normalWidths = LOWER_WIDTHS_0; break;
            case TYPE_NORMAL: specialWidths = SPECIAL_WIDTHS_1; normalWidths = LOWER_WIDTHS_1; break;
            case TYPE_SMALL_OUTLINE: specialWidths = SPECIAL_WIDTHS_2; normalWidths = LOWER_WIDTHS_2; break;
        }

        for (int i = 0; i < charIndex.length; i++, width--) {
            char ch = this.text.charAt(i);

            this.charIndex[i] = LOWER_CHARSET.indexOf(ch);
            
            if (charIndex[i] < 0) {
                this.charIndex[i] = SPECIAL_CHARSET.indexOf(ch);
                
                if (charIndex[i] < 0) {
                    charIndex[i] = SPECIAL_CHARSET.length() - 1;
                }
                
                width += specialWidths[charIndex[i] + 1] - specialWidths[charIndex[i]];
                
                charIndex[i] |= 0x80000000;
            }
            else {
                width += normalWidths[charIndex[i] + 1] - normalWidths[charIndex[i]];
            }
        }
    }

    public final void clear() {
        text = null;
        charIndex = null;
    }
    
    public final void draw(Graphics g, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        
        int clipX, clipY, clipW, clipH;
        
        // The saved clip is the caller's clip narrowed to the 128-pixel square at the origin, and
        // that narrowed clip is what gets restored at the end.
        g.clipRect(0, 0, 128, 128);
        
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        
        int charX = x, charY = y;
        int charH = 0;
        
        switch (type) {
            case TYPE_SMALL: charH = 10; break;
            case TYPE_NORMAL: charH = 10; break;
            case TYPE_SMALL_OUTLINE: charH = 8; break;
        }

        // Only BOTTOM and the horizontal anchors move the text; any other vertical anchor leaves y
        // as the top.
        if ((anchor & Graphics.BOTTOM) != 0) {
            charY -= charH;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            charX -= width >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            charX -= width;
        }
        
        int[] normalWidths = null, specialWidths = null;
        switch (type) {
            case TYPE_SMALL: specialWidths = SPECIAL_WIDTHS_0; normalWidths = LOWER_WIDTHS_0; break;
            case TYPE_NORMAL: specialWidths = SPECIAL_WIDTHS_1; normalWidths = LOWER_WIDTHS_1; break;
            case TYPE_SMALL_OUTLINE: specialWidths = SPECIAL_WIDTHS_2; normalWidths = LOWER_WIDTHS_2; break;
        }
        
        Image fontImage = null;
        int xx = 0, ww = 0;
        
        for (int i = 0; i < charIndex.length; i++) {
            if ((charIndex[i] & 0x80000000) != 0) {
                switch (type) {
                    case TYPE_SMALL: fontImage = special0; break;
                    case TYPE_NORMAL: fontImage = special1; break;
                    case TYPE_SMALL_OUTLINE: fontImage = special2; break;
                }
                
                xx = specialWidths[charIndex[i] & 0x7FFFFFFF];
                ww = specialWidths[(charIndex[i] & 0x7FFFFFFF) + 1] - xx;
            }
            else {
                switch (type) {
                    case TYPE_SMALL: fontImage = normal0; break;
                    case TYPE_NORMAL: fontImage = normal1; break;
                    case TYPE_SMALL_OUTLINE: fontImage = normal2; break;
                }
                
                xx = normalWidths[charIndex[i]];
                ww = normalWidths[charIndex[i] + 1] - xx;
            }
            
            // Each glyph starts from the saved clip and narrows it to its own cell, and the strip
            // is drawn shifted by xx so only that glyph's slice shows.
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(charX, charY, ww, charH);
            g.clipRect(0, 0, 128, 128);
            g.drawImage(fontImage, charX - xx, charY, Graphics.TOP | Graphics.LEFT);
            
            // Advance one pixel less than the glyph width, matching the overlap counted in set.
            charX += ww - 1;
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * Width of one glyph on its own, without the one-pixel overlap that getWidth accounts for.
     */
    public static final int charWidth(char c, int type) {
        int[] normalWidths = null, specialWidths = null;

        switch (type) {
            case TYPE_SMALL: specialWidths = SPECIAL_WIDTHS_0; normalWidths = LOWER_WIDTHS_0; break;
            case TYPE_NORMAL: specialWidths = SPECIAL_WIDTHS_1; normalWidths = LOWER_WIDTHS_1; break;
            case TYPE_SMALL_OUTLINE: specialWidths = SPECIAL_WIDTHS_2; normalWidths = LOWER_WIDTHS_2; break;
        }

        int i;
        if ((i = LOWER_CHARSET.indexOf(c)) < 0) {
            if ((i = SPECIAL_CHARSET.indexOf(c)) < 0) {
                i = SPECIAL_CHARSET.length() - 1;
            }

            return specialWidths[i + 1] - specialWidths[i];
        }

        return normalWidths[i + 1] - normalWidths[i];
    }

    public final static String LOWER_CHARSET = "abcdefghijklmnopqrstuvwxyz";
    
    /**
     * Its last character, the space, is the fallback glyph for anything not listed here or in
     * LOWER_CHARSET.
     */
    public final static String SPECIAL_CHARSET = ".,!?:;-0123456789@©'+ ";

}
