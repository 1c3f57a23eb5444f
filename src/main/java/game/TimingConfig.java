/*
 * Declares a shared table of five per-phase delay values.
 */
package game;

public interface TimingConfig {
	public final static int[] phaseDelays = {5, 15, 8, 8, 7};
}
