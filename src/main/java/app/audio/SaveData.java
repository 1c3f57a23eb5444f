package app.audio;

/** Display's save store under the name GameScreen's save code uses (write, commit). */
public class SaveData extends Display {
}
