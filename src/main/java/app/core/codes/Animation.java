package app.core.codes;

import app.codes.AnimationSheet;

/** The animation sheet (AnimationSheet) under the name GameScreen2 uses. */
public class Animation extends AnimationSheet {
    public Animation(String name, int frameCount) {
        super(name, frameCount);
    }
}
