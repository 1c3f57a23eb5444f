package game.ui;

/** Sizes of the menu layout. */
public final class Layout {
    /** Width of a menu tab bar drawn at x 2; its arrow tip ends at x 42, where the page box starts. */
    public static final int barWidth = 35;

    private Layout() {
    }
}
