// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
// It does the real pixel work in format 4444 (ARGB, 4 bits each) on top of MIDP's
// Graphics.drawRGB and Image.getRGB, with the flips and rotations the game passes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        boolean flipX = (manipulation & 8192) != 0;
        boolean flipY = (manipulation & 16384) != 0;
        int turns = (manipulation & 511) / 90 % 4;
        int outW = turns % 2 == 0 ? width : height;
        int outH = turns % 2 == 0 ? height : width;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000
                        | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
                if (!transparency)
                    argb |= 0xFF000000;
                // flips first, then the counter-clockwise rotation
                int sx = flipX ? width - 1 - col : col;
                int sy = flipY ? height - 1 - row : row;
                int dx = sx, dy = sy;
                if (turns == 1) {
                    dx = sy;
                    dy = width - 1 - sx;
                } else if (turns == 2) {
                    dx = width - 1 - sx;
                    dy = height - 1 - sy;
                } else if (turns == 3) {
                    dx = height - 1 - sy;
                    dy = sx;
                }
                rgb[dy * outW + dx] = argb;
            }
        }
        // drawRGB does not clip under MicroEmulator: keep to the clip here
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + outW, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + outH, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom)
            graphics.drawRGB(rgb, (top - y) * outW + left - x, outW, left, top, right - left,
                    bottom - top, transparency);
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format) {
        Image image;
        try {
            // MicroEmulator's Graphics of a mutable Image hands that Image out
            image = (Image) graphics.getClass().getMethod("getImage", new Class[0])
                    .invoke(graphics, new Object[0]);
        } catch (Exception e) {
            return;
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12
                        | ((c >> 20) & 15) << 8 | ((c >> 12) & 15) << 4 | ((c >> 4) & 15));
            }
        }
    }
}
