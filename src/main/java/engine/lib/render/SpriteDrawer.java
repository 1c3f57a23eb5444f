package engine.lib.render;

/** app.render.SpriteDrawer under the package these callers import. */
public class SpriteDrawer extends app.render.SpriteDrawer {
}
