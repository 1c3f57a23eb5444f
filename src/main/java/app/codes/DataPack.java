package app.codes;

/** The animation sheet (AnimationSheet) under the name Sprite's fields use. */
public class DataPack extends AnimationSheet {
    public DataPack(String name, int frameCount) {
        super(name, frameCount);
    }
}
