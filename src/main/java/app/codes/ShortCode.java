package app.codes;

public final class ShortCode extends AnimationSheet {
    // the frameCount argument is ignored; 39 is always passed on
    public ShortCode(final String name, final int frameCount) {
        // Two instances made with different counts still have 39 frames.
        super(name, 39);
    }
}
