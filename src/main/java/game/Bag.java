package game;

/** BagStore under the name the sell screen calls it. */
public class Bag extends BagStore {
}
