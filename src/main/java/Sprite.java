import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // =============================================
    //  Fields
    // =============================================

    /** where draw(frame, x, y, 0) paints */
    public static Graphics screen;

    public static DirectGraphics directGraphics;

    /** width of the text measured by setText */
    public static int textWidth;

    /** frame measured by width() and height() */
    public static int measuredFrame;

    /** Nokia manipulation: 8192 flip horizontal, 16384 flip vertical, 90/270 rotations */
    public int drawFlags;

    /** palette used for drawing */
    public int palette;

    /** palettes of 4444 ARGB colours; colour 0 of each is transparent */
    short[][] palettes;

    byte[][] frameData;

    byte[] offX;

    byte[] offY;

    int[] frameW;

    int[] frameH;

    /** frames of each animation, in order */
    byte[][] anims;

    /** decoded pixels by palette and frame */
    short[][][] pixels;

    // =============================================
    //  Constructor
    // =============================================

    /** every sprite keeps its decoded frames, so the flag asks for nothing more */
    public Sprite(boolean cached) {
    }

    // =============================================
    //  Loading
    // =============================================

    /**
     * Loads the sprite from a resource. A PNG becomes one frame at offset 0.
     * Otherwise, little-endian:
     *   u8 palette count P, u8 colour count C, P*C u16 4444 ARGB colours;
     *   u8 frame count F, each frame: s8 offset x, s8 offset y, u8 width w, u8 height h,
     *     w*h u8 colour indices row by row;
     *   u8 animation count A, each animation: u8 length n, n u8 frame numbers.
     */
    public final void load(byte[] data, int offset) {
        // A PNG file always starts with byte 0x89, so that byte alone tells a PNG from the sprite
        // format.
        if (data[offset] == (byte) 0x89) {
            Image png = Image.createImage(data, offset, data.length - offset);
            int w = png.getWidth();
            int h = png.getHeight();
            // getPixels reads through a Graphics, and MIDP gives one only for a mutable image, so
            // the PNG is copied into one first.
            Image img = Image.createImage(w, h);
            img.getGraphics().drawImage(png, 0, 0, 0);
            // One empty palette makes pixels() pick palette 0, and pixels[0][0] is already filled,
            // so the null frameData is never decoded. anims stays null for a PNG.
            this.palettes = new short[1][0];
            this.offX = new byte[1];
            this.offY = new byte[1];
            this.frameW = new int[] { w };
            this.frameH = new int[] { h };
            this.pixels = new short[1][1][w * h];
            DirectUtils.getDirectGraphics(img.getGraphics()).getPixels(this.pixels[0][0], 0, w, 0, 0,
                    w, h, 4444);
            return;
        }
        int p = offset;
        int count = data[p++] & 0xFF;
        int colours = data[p++] & 0xFF;
        this.palettes = new short[count][colours];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < colours; c++) {
                // Low byte first, so bytes 0x34, 0x12 give colour 0x1234.
                this.palettes[i][c] = (short) ((data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8);
                p += 2;
            }
        }
        int frames = data[p++] & 0xFF;
        this.offX = new byte[frames];
        this.offY = new byte[frames];
        this.frameW = new int[frames];
        this.frameH = new int[frames];
        // Raw colour indices are kept and turned into colours only when pixels() first needs a
        // palette.
        this.frameData = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            // Offsets are signed, -128..127, and are added to the draw position.
            this.offX[f] = data[p++];
            this.offY[f] = data[p++];
            // Sizes are unsigned, 0..255. A frame of width 0 is stored but never drawn.
            this.frameW[f] = data[p++] & 0xFF;
            this.frameH[f] = data[p++] & 0xFF;
            this.frameData[f] = new byte[this.frameW[f] * this.frameH[f]];
            System.arraycopy(data, p, this.frameData[f], 0, this.frameData[f].length);
            p += this.frameData[f].length;
        }
        this.anims = new byte[data[p++] & 0xFF][];
        for (int a = 0; a < this.anims.length; a++) {
            this.anims[a] = new byte[data[p++] & 0xFF];
            System.arraycopy(data, p, this.anims[a], 0, this.anims[a].length);
            p += this.anims[a].length;
        }
        // The cache starts empty; pixels() fills one palette and frame at a time.
        this.pixels = new short[count][frames][];
    }

    /** the frame's pixels in the current palette */
    final short[] pixels(int frame) {
        // A palette index at or past the palette count falls back to palette 0.
        int pal = this.palette < this.palettes.length ? this.palette : 0;
        if (this.pixels[pal][frame] == null) {
            byte[] src = this.frameData[frame];
            short[] out = new short[src.length];
            for (int i = 0; i < src.length; i++)
                out[i] = this.palettes[pal][src[i] & 0xFF];
            this.pixels[pal][frame] = out;
        }
        return this.pixels[pal][frame];
    }

    // =============================================
    //  Draw
    // =============================================

    /** draws on Sprite.screen through Sprite.directGraphics */
    public final void draw(int frame, int x, int y, int unused) {
        // Uses the static directGraphics, so it must be set before any draw or drawText. The last
        // argument is not read.
        paint(directGraphics, frame, x, y);
    }

    /**
     * Only g, frame, x and y are used; a, b and c are not read.
     */
    public final void draw(Graphics g, int frame, int x, int y, int a, int b, int c) {
        paint(DirectUtils.getDirectGraphics(g), frame, x, y);
    }

    private void paint(DirectGraphics dg, int frame, int x, int y) {
        int w = this.frameW[frame];
        // drawPixels is told the data has transparency, so alpha 0 pixels are left unpainted.
        // drawFlags flips or rotates the frame.
        if (w > 0)
            dg.drawPixels(pixels(frame), true, 0, w, x + this.offX[frame], y + this.offY[frame],
                    w, this.frameH[frame], this.drawFlags, 4444);
    }

    /**
     * Returns the frame's signed offset; the second argument is not read.
     */
    public final int originX(int frame, int unused) {
        return this.offX[frame];
    }

    public final int originY(int frame, int unused) {
        return this.offY[frame];
    }

    /**
     * Reads the static measuredFrame, so a caller sets it before measuring.
     */
    public final int width() {
        return this.frameW[measuredFrame];
    }

    public final int height() {
        return this.frameH[measuredFrame];
    }

    // =============================================
    //  Text (frame n is the glyph of alphabet code n)
    // =============================================

    /** measures the codes from start to end into textWidth */
    public final void setText(byte[] text, int start, int end) {
        // Codes at or past the frame count add nothing. Two glyphs 6 and 4 wide give 10.
        textWidth = 0;
        for (int i = start; i < end; i++) {
            int code = text[i] & 0xFF;
            if (code < this.frameW.length)
                textWidth += this.frameW[code];
        }
    }

    /** anchor: 1 centred on x, 8 ending at x, else starting at x; 2 added centres on y */
    public final void drawText(byte[] text, int start, int end, int x, int y, int anchor) {
        setText(text, start, end);
        // Bit 1 wins over bit 8. A 10 wide text at x 50 starts at 45 centred, or 40 when ending at
        // x.
        if ((anchor & 1) != 0)
            x -= textWidth / 2;
        else if ((anchor & 8) != 0)
            x -= textWidth;
        // Glyph 0's height stands for the whole line, so glyphs are taken to share one height.
        if ((anchor & 2) != 0)
            y -= this.frameH[0] / 2;
        for (int i = start; i < end; i++) {
            int code = text[i] & 0xFF;
            if (code < this.frameW.length) {
                // Goes through the static directGraphics, like draw(frame, x, y, 0).
                draw(code, x, y, 0);
                x += this.frameW[code];
            }
        }
    }
}
