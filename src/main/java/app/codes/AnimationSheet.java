package app.codes;

import app.data.EntryPack;
import java.io.IOException;

/**
 * A named sheet of animation frames, read from the text file "/<name>": one frame a line,
 * "width height originX originY" and then one "code x y" triple per part, where code is the tile
 * index in the sheet's tile bank plus 4096 times the part's transform (0 to 7, as in
 * Graphics.drawRegion) and x, y place the part inside the frame box. "#" starts a comment.
 */
public class AnimationSheet {
    /** One frame: its parts and the size and origin of its box. */
    public static final class Frame {
        public int count;
        public int[] tiles;
        public int[] xs;
        public int[] ys;
        public int width;
        public int height;
        int originX;
        int originY;
    }

    private final Frame[] frames;
    /** The frame the last select chose. */
    public Frame frame;
    /** A second frame a caller keeps to draw over the current one (the hero's weapon). */
    public Frame overlay;

    public AnimationSheet(String name, int frameCount) {
        frames = new Frame[frameCount];
        String text;
        try {
            text = new String(EntryPack.readAll(AnimationSheet.class.getResourceAsStream("/" + name)), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("sheet " + name + ": " + e);
        }
        int[] numbers = new int[64];
        int n = 0;
        for (int start = 0, i = 0; start < text.length() && i < frameCount; ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int comment = text.indexOf('#', start);
            int stop = comment >= 0 && comment < end ? comment : end;
            n = 0;
            for (int from = start; from < stop; ) {
                if (text.charAt(from) <= ' ') {
                    from++;
                    continue;
                }
                int to = from;
                while (to < stop && text.charAt(to) > ' ') {
                    to++;
                }
                if (n == numbers.length) {
                    int[] bigger = new int[n * 2];
                    System.arraycopy(numbers, 0, bigger, 0, n);
                    numbers = bigger;
                }
                numbers[n++] = Integer.parseInt(text.substring(from, to));
                from = to;
            }
            start = end + 1;
            if (n == 0) {
                continue;
            }
            Frame f = frames[i++] = new Frame();
            f.width = numbers[0];
            f.height = numbers[1];
            f.originX = numbers[2];
            f.originY = numbers[3];
            f.count = (n - 4) / 3;
            f.tiles = new int[f.count];
            f.xs = new int[f.count];
            f.ys = new int[f.count];
            for (int p = 0; p < f.count; p++) {
                f.tiles[p] = numbers[4 + 3 * p];
                f.xs[p] = numbers[5 + 3 * p];
                f.ys[p] = numbers[6 + 3 * p];
            }
        }
    }

    /** Makes frame i the current frame and returns it. */
    public Frame select(int i) {
        return frame = frames[i];
    }

    public int anchorX() {
        return frame.originX;
    }

    public int anchorY() {
        return frame.originY;
    }

    public int frameWidth() {
        return frame.width;
    }

    public int overlayAnchorX() {
        return overlay.originX;
    }

    public int overlayAnchorY() {
        return overlay.originY;
    }
}
