/**
 * A sprite whose position is offset along an angle by a speed.
 */
public class Swinger extends Sprite {

    /**
     * Vertical speed, in 256ths of a pixel per frame.
     */
    int verticalSpeed;

    /**
     * Height above the ground with high precision (height << 8).
     */
    int preciseHeight;

    /**
     * Angle of the movement.
     */
    int angle;

    /**
     * Movement speed.
     */
    int speed;

    int phase;

    /**
     * Animation frame, 0..3.
     */
    int frame;

    /**
     * Drawing offset in pixels, set for a throw-in until the first bounce.
     */
    int offsetX;

    int offsetY;

    /**
     * Height above the ground in pixels.
     */
    int height;

    /**
     * Resets the swinger to a stationary state.
     */
    public void stop() {
        // Angle, position, height and frame fields are kept. Zero speed makes isMoving false.
        speed = verticalSpeed = phase = 0;
    }

    /**
     * Checks if the swinger is currently in motion.
     */
    public boolean isMoving() {
        return speed > 0;
    }

    /**
     * Calculates the X position at a given step.
     */
    public int xAt(int step) {
        // The radius is speed * step >> 8, since * binds tighter than >>. For example, speed 64 at
        // step 8 gives 2.
        return x + MathUtil.cos(angle, speed * step >> 8);
    }

    /**
     * Calculates the Y position at a given step.
     */
    public int yAt(int step) {
        // Subtracted because screen y grows downward.
        return y - MathUtil.sin(angle, speed * step >> 8);
    }
}
