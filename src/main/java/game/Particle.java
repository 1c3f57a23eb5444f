/*
 * Mutable state of one particle: frame, liveness, position, speed, spell and direction.
 */
package game;

public final class Particle {
   int frame;
   public boolean alive = true;
   int x;
   int y;
   int speedX;
   int speedY;
   byte spell;
   byte direction;
}
