package app.codes;

import app.core.res.ResourceSet;

/** The tile banks the animation sheets draw from. */
public final class ImageLoader {
    /** Hero tiles ("rl"), drawn by the "rd" sheet. */
    public static ResourceSet roleImages;
    /** Monster and boss tiles ("mnp"), drawn by the "mnd" and "bos" sheets. */
    public static ResourceSet monsterImages;
    /** Unit tiles ("np"), drawn by the "nd" sheet. */
    public static ResourceSet npcImages;
    /** Spell and effect tiles ("mgp"), drawn by the "mgd" sheet. */
    public static ResourceSet effectSheet = new ResourceSet("mgp", 41, 41);

    private ImageLoader() {
    }

    /** app.codes.frame.FrameRenderer under the name Enemy uses. */
    public static class FrameRenderer extends app.codes.frame.FrameRenderer {
    }

    /** clearCache under the name the status page uses on opening. */
    public static void init() {
        clearCache();
    }

    /** Frees the tile images made so far; they are made again when next drawn. */
    public static void clearCache() {
        if (roleImages != null) {
            roleImages.unload();
            monsterImages.unload();
            npcImages.unload();
        }
        effectSheet.unload();
    }
}
