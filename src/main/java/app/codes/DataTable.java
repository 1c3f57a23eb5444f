package app.codes;

/** The animation sheet (AnimationSheet) under the name Sprite's fields use. */
public class DataTable extends AnimationSheet {
    public DataTable(String name, int frameCount) {
        super(name, frameCount);
    }
}
