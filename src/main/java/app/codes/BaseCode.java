package app.codes;

/** An animation sheet under the name ShortCode extends. */
public class BaseCode extends AnimationSheet {
    public BaseCode(String name, int frameCount) {
        super(name, frameCount);
    }
}
