/**
 * Integer trigonometry and distances. Angles are in 256ths of a turn: 0 is +x, 64 is up
 * (+sin), 128 is -x and 192 is down.
 */
public class MathUtil {

	/**
	 * Loaders stop early when this is non-zero.
	 */
	static int halt;

	/**
	 * Sine of the first quarter turn, 65536 for one: entry i is the sine of angle i.
	 */
	static final int[] SINE = { 0, 1608, 3216, 4821, 6424, 8022, 9616, 11204, 12785, 14359, 15924,
			17479, 19024, 20557, 22078, 23586, 25080, 26558, 28020, 29466, 30893, 32303, 33692, 35062,
			36410, 37736, 39040, 40320, 41576, 42806, 44011, 45190, 46341, 47464, 48559, 49624, 50660,
			51665, 52639, 53581, 54491, 55368, 56212, 57022, 57798, 58538, 59244, 59914, 60547, 61145,
			61705, 62228, 62714, 63162, 63572, 63944, 64277, 64571, 64827, 65043, 65220, 65358, 65457,
			65516, 65536 };

	/**
	 * Radius times the sine of the angle; any angle is wrapped to one turn.
	 */
	static int sin(int angle, int radius) {
		angle &= 255;
		// The second quarter mirrors the first, and the second half is the first one negated.
		int value = SINE[(angle & 127) <= 64 ? angle & 127 : 128 - (angle & 127)];
		if (angle > 128)
			value = -value;
		return (int) ((long) radius * value / 65536);
	}

	/**
	 * Radius times the cosine of the angle.
	 */
	static int cos(int angle, int radius) {
		return sin(angle + 64, radius);
	}

	/**
	 * The angle of (x, y), 0..255; (0, 0) gives 0.
	 */
	static int atan2(int y, int x) {
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		// In the first quarter, the angle whose direction is nearest to (ax, ay) has the smallest
		// cross product with it.
		int angle = 0;
		long best = Long.MAX_VALUE;
		for (int i = 0; i <= 64; i++) {
			long cross = Math.abs((long) ay * SINE[64 - i] - (long) ax * SINE[i]);
			if (cross < best) {
				best = cross;
				angle = i;
			}
		}
		if (x < 0)
			angle = 128 - angle;
		if (y < 0)
			angle = 256 - angle;
		return angle & 255;
	}

	/**
	 * Integer length of (dx, dy), rounded down.
	 */
	static int distance(int dx, int dy) {
		int rest = dx * dx + dy * dy;
		int root = 0;
		// Square root one bit pair at a time.
		for (int bit = 1 << 30; bit != 0; bit >>= 2) {
			if (rest >= root + bit) {
				rest -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
		}
		return root;
	}
}
