/**
 * A sprite that moves toward a target position and drives a
 * 4-frame walk-cycle animation.
 */
public class Follower extends Sprite {
    int targetX;
    int targetY;
    int frameAngle;
    int currentSpeed;
    int frame;
    int side;
    int defaultSpeed;
    int index;
    int ballDistance;
    int mode;
    int modeTimer;

    int throwStage;

    int throwPose;
    int stepsRemaining;

    /**
     * Walk cycle speed lookup: frames 0-1 use speed 1, frames 2-3 use speed 2.
     */
    final static int speeds[] = { 1, 2 };


    /**
     * Updates precise position from integer position.
     */
    void syncToPosition() {
    	// Drops any sub-pixel fraction and clears the step and tick counters.
    	preciseX = x<<8;
    	preciseY = y<<8;
        stepsRemaining = 0;
            throwStage = 0;
    }


    /**
     * Sets the movement target in tile coordinates.
     */
    void setTarget( int tileX, int tileY ) {

        // Shifted into the same fixed-point scale as preciseX, so moveToward compares them
        // directly.
        targetX = tileX << 8;
        targetY = tileY << 8;
    }


    /**
     * Moves the sprite toward its target position.
     * @param target when non-null, the sprite turns to face it on arrival
     * @param speed movement speed, or -1 to use defaultSpeed
     */
    void moveToward( Sprite target, int speed ) {

        int remainingX = targetX - preciseX;
        int remainingY = targetY - preciseY;
        // -1 selects defaultSpeed. An explicit 0 is handled as arrival and snaps to the target.
        int stepSpeed = speed == -1 ? defaultSpeed : speed;
        int currentX = preciseX;
        int currentY = preciseY;

        // Within 512 fixed-point units (2 pixels) on both axes counts as arrived, so the sprite
        // snaps to the target.
        if ( Math.abs( remainingX ) < 256 << 1 && Math.abs( remainingY ) < 256 << 1 ) {
            stepSpeed = 0;
        } else {
            // The y difference is reversed to match the downward screen y, consistent with the -=
            // sin step below.
            frameAngle = MathUtil.atan2( preciseY - targetY, targetX - preciseX );

        }

        if ( stepSpeed == 0 ) {

            preciseX = targetX;
            preciseY = targetY;
            currentSpeed = 0;

            if ( target == null ) {
                // Decremented on every path, including arrival, so it can go below zero.
                stepsRemaining--;
                x = preciseX >> 8;
                y = preciseY >> 8;
                return;
            } else {
                // Faces the target sprite using pixel positions, scaled down by 32 like the shift
                // below.
                frameAngle = MathUtil.atan2( ( preciseY >> 8 ) - target.y, target.x - ( preciseX >> 8 ) ) / 32;
                stepsRemaining--;
                x = preciseX >> 8;
                y = preciseY >> 8;
                return;

            }

        }

        preciseX += MathUtil.cos( frameAngle, stepSpeed );
        preciseY -= MathUtil.sin( frameAngle, stepSpeed );
        // After the step, frameAngle becomes a facing index. Each moving call recomputes the full
        // angle from atan2 first.
        frameAngle >>= 5;

        advanceAnimation();
        stepsRemaining--;
        x = preciseX >> 8;
        y = preciseY >> 8;
    }


    /**
     * Sets the facing from the throw-in pose.
     */
    void faceThrowPose() {

        // Poses outside 0–5 leave frameAngle unchanged.
        switch ( throwPose ) {

        case 0:

            frameAngle = 0;
          return;

        case 1:
            frameAngle = 1;
        return;
        case 2:
            frameAngle = 3;
        return;
        case 3:
            frameAngle = 4;
        return;
        case 4:
            frameAngle = 5;
        return;

        case 5:
            frameAngle = 7;
        return;
        }

    }


    /**
     * Checks if the sprite is currently moving.
     */
    boolean isMoving() {
        // Compares fixed-point values, so it stays true until moveToward snaps exactly onto the
        // target.
        return targetX != preciseX || targetY != preciseY;
    }


    /**
     * Advances the walk animation frame.
     */
    void advanceAnimation() {

        frame = ( frame + 1 ) % 4;
        currentSpeed = speeds[ frame / 2 ];
    }


    /**
     * Resets position to initial state.
     */
    void stop() {

        // Target equals position afterwards, so isMoving is false.
        targetX = x << 8;
        targetY = y << 8;
        preciseX = x << 8;
        preciseY = y << 8;
        modeTimer = 0;
        mode = 0;
    }


    /**
     * Sets the current mode and resets the mode timer.
     * @param newMode the new mode value
     */
    void setMode( int newMode ) {
        mode = newMode;
        modeTimer = 0;
        // Also snaps the precise position to whole pixels.
        syncToPosition();
    }
}
