package game.ui;

/** GameScreen2 under the name some of GameScreen's code uses for it; the same class. */
public class GameMain extends GameScreen2 {
   private GameMain() {
      super(null);
   }
}
