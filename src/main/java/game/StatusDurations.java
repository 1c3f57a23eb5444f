package game;

/** TimingConfig's phase delays under the name Sprite reads them: ticks/8 per status 1 to 5. */
public interface StatusDurations {
    int[] values = TimingConfig.phaseDelays;
}
