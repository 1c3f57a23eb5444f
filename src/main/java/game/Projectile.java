package game;

/**
 * A boss shot: its position and its speed per tick.
 */
public final class Projectile {
    public int x;
    public int y;
    public int speedX;
    public int speedY;
}
