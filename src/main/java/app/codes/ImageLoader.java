package app.codes;

import app.core.res.ResourceSet;

/** The tile banks the animation sheets draw from. */
public final class ImageLoader {
    /** Hero tiles ("rl"), drawn by the "rd" sheet. */
    public static ResourceSet heroTiles;
    /** Monster and boss tiles ("mnp"), drawn by the "mnd" and "bos" sheets. */
    public static ResourceSet monsterTiles;
    /** Unit tiles ("np"), drawn by the "nd" sheet. */
    public static ResourceSet unitTiles;
    /** Spell and effect tiles ("mgp"), drawn by the "mgd" sheet. */
    public static ResourceSet effectTiles = new ResourceSet("mgp", 41, 41);

    private ImageLoader() {
    }

    /** Frees the tile images made so far; they are made again when next drawn. */
    public static void clearCache() {
        if (heroTiles != null) {
            heroTiles.unload();
            monsterTiles.unload();
            unitTiles.unload();
        }
        effectTiles.unload();
    }
}
