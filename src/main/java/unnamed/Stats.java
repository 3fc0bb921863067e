package unnamed;

/**
 * Static and shared by all sheets; tests compare it before and after a draw.
 */
public final class Stats {

    // Frames decoded by SpriteSheet, cached or not
    public static int decodeCount = 0;
}
