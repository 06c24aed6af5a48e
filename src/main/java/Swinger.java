/**
 * A sprite whose position is offset along an angle by a speed.
 */
public class Swinger extends Sprite {

    int timer;

    int stepCount;

    /**
     * Angle of the movement.
     */
    int angle;

    /**
     * Movement speed.
     */
    int speed;

    int phase;

    int maxSteps;

    int duration;

    int direction;

    /**
     * Height above the ground in pixels.
     */
    int height;

    /**
     * Resets the swinger to a stationary state.
     */
    public void stop() {
        // Angle, position and step fields are kept. Zero speed makes isMoving false.
        speed = timer = phase = 0;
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
