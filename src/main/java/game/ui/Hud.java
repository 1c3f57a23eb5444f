package game.ui;

/** GameScreen2 under the name some of GameScreen's code uses for it; the same class. */
public class Hud extends GameScreen2 {
   private Hud() {
      super(null);
   }
}
