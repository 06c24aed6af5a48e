/**
 * Base sprite representation with position state.
 * 
 * Positions are also kept as fixed-point values (shifted by 8 bits).
 * Use x, y for integer pixel coordinates and preciseX, preciseY for
 * sub-pixel precision computations.
 */
public class Sprite {

    /**
     * Position in integer pixels
     */
    int x;

    /**
     * Position in integer pixels
     */
    int y;

    /**
     * Position with high precision (x << 8)
     */
    int preciseX;

    /**
     * Position with high precision (y << 8)
     */
    int preciseY;

    /**
     * Static, so one counter is shared by every sprite and subclass instance.
     */
    public static int tickCount;
}
