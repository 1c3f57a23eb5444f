package app.codes;

import app.core.res.ResourceSet;

/** The unit tile bank under the name Unit uses: the same ResourceSet as ImageLoader.npcImages. */
public class Resource {
    public static final ResourceSet modules = ImageLoader.npcImages;
}
