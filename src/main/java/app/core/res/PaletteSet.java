package app.core.res;

/**
 * One recolouring of an image: each "from" colour becomes the "to" colour at the same index
 * (pairs past the shorter list are ignored), or, made with one colour only, every colour becomes it.
 */
public final class PaletteSet {
    private final int[] from;
    private final int[] to;

    public PaletteSet(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    public PaletteSet(int from, int to) {
        this(new int[]{from}, new int[]{to});
    }

    public PaletteSet(int colour) {
        this(null, new int[]{colour});
    }

    /** The colour that rgb (0xRRGGBB) becomes. */
    int map(int rgb) {
        if (from == null) {
            return to[0];
        }
        for (int i = 0; i < from.length && i < to.length; i++) {
            if (from[i] == rgb) {
                return to[i];
            }
        }
        return rgb;
    }
}
