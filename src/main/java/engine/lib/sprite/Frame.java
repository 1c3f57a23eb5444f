package engine.lib.sprite;

import app.codes.ImageLoader;
import app.core.res.ResourceSet;

/** The hero's tile banks under the names Hero uses: the same ResourceSets as ImageLoader's. */
public class Frame {
    public static final ResourceSet heroTiles = ImageLoader.roleImages;
    public static final ResourceSet effectTiles = ImageLoader.effectSheet;
}
