package game.ui;

import app.core.res.ResourceSet;

/** GameScreen2's image banks and flags under the names Sprite uses: the same objects. */
public class Assets {
    /** The combat effect images, GameScreen2.hudSprites ("esp"). */
    public static final ResourceSet sprites = GameScreen2.hudSprites;
    /** The HUD images, GameScreen2.spriteUi ("ui"). */
    public static final ResourceSet hud = GameScreen2.spriteUi;
    /** The status timer digits are esp 18 recoloured, so effects is hudSprites too. */
    public static final ResourceSet effects = GameScreen2.hudSprites;

    public static int getOption(int i) {
        return GameScreen2.getFlag(i);
    }
}
