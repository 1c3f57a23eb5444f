package app.codes;

public final class ShortCode extends AnimationSheet {
    // the id argument is ignored; 39 is always passed on
    public ShortCode(final String name, final int id) {
        // Two instances made with different ids still carry the same id.
        super(name, 39);
    }
}
