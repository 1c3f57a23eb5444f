package app.render;

import app.audio.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws one part of an animation frame on Display.graphics. */
public class SpriteDrawer {
    /** x and y multipliers of each Graphics.drawRegion transform: (x, y) becomes (a x + b y, c x + d y). */
    private static final int[][] MATRICES = {
        {1, 0, 0, 1}, {1, 0, 0, -1}, {-1, 0, 0, 1}, {-1, 0, 0, -1},
        {0, 1, 1, 0}, {0, -1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}};

    private SpriteDrawer() {
    }

    /**
     * Draws part image img, turned by partTrans, at (partX, partY) inside a frame box of
     * frameW x frameH whose top left is (frameX, frameY), after turning the whole box by frameTrans
     * (0 to 7, as in Graphics.drawRegion; 2 mirrors the frame).
     */
    public static void draw(Image img, int partX, int partY, int frameX, int frameY, int frameW, int frameH, int partTrans, int frameTrans) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] t = MATRICES[partTrans];
        int partW = t[0] != 0 ? w : h;
        int partH = t[0] != 0 ? h : w;
        int[] f = MATRICES[frameTrans];
        int x = Math.min(f[0] * partX, f[0] * (partX + partW)) + Math.min(f[1] * partY, f[1] * (partY + partH))
                - Math.min(0, f[0] * frameW) - Math.min(0, f[1] * frameH);
        int y = Math.min(f[2] * partX, f[2] * (partX + partW)) + Math.min(f[3] * partY, f[3] * (partY + partH))
                - Math.min(0, f[2] * frameW) - Math.min(0, f[3] * frameH);
        int[] m = {f[0] * t[0] + f[1] * t[2], f[0] * t[1] + f[1] * t[3], f[2] * t[0] + f[3] * t[2], f[2] * t[1] + f[3] * t[3]};
        int transform = 0;
        while (MATRICES[transform][0] != m[0] || MATRICES[transform][1] != m[1]
                || MATRICES[transform][2] != m[2] || MATRICES[transform][3] != m[3]) {
            transform++;
        }
        Display.graphics.drawRegion(img, 0, 0, w, h, transform, frameX + x, frameY + y, Graphics.TOP | Graphics.LEFT);
    }
}
