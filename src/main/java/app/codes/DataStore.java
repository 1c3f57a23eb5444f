package app.codes;

/** The animation sheet (AnimationSheet) under the name Sprite's fields use. */
public class DataStore extends AnimationSheet {
    public DataStore(String name, int frameCount) {
        super(name, frameCount);
    }
}
