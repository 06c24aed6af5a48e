/*
 * Unit checks of the arithmetic the match engine rests on, on objects made directly or on matches
 * from Host.match stepped by hand. MathUtil is checked at the quarter turns, for angles outside
 * 0..255, and by a round trip of atan2 over sin and cos for every angle. A Follower is walked to a
 * target; the ball is flown through a bounce, to a stop and into a post; computeCell is checked at
 * and past the table's edges; and aiShoot is checked to aim at the goal the computer attacks.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the matches rest on: integer trigonometry, walking, the ball's flight, the
 * formation cells and the computer's shot.
 */
public class RulesTest {

	@Test
	public void mathUtil() {
		// Each row is angle, cos times 100, sin times 100; -64 and 320 wrap to 192 and 64.
		int[][] quarters = { { 0, 100, 0 }, { 64, 0, 100 }, { 128, -100, 0 }, { 192, 0, -100 }, { -64, 0, -100 }, { 320, 0, 100 } };
		for (int i = 0; i < quarters.length; i++) {
			assertEquals(quarters[i][1], MathUtil.cos(quarters[i][0], 100));
			assertEquals(quarters[i][2], MathUtil.sin(quarters[i][0], 100));
		}
		// One direction per octant, counter-clockwise from +x, with y up.
		int[][] octants = { { 0, 5 }, { 5, 5 }, { 5, 0 }, { 5, -5 }, { 0, -5 }, { -5, -5 }, { -5, 0 }, { -5, 5 } };
		for (int i = 0; i < 8; i++)
			assertEquals(i * 32, MathUtil.atan2(octants[i][0], octants[i][1]));
		assertEquals(0, MathUtil.atan2(0, 0));
		for (int angle = 0; angle < 256; angle++)
			assertEquals(angle, MathUtil.atan2(MathUtil.sin(angle, 1000), MathUtil.cos(angle, 1000)));
		assertEquals(5, MathUtil.distance(3, -4));
		// The root of 200 is 14.14, rounded down.
		assertEquals(14, MathUtil.distance(-10, 10));
		assertEquals(0, MathUtil.distance(0, 0));
	}

	@Test
	public void moveTowardWalksThenSnapsOnArrival() {
		Follower f = new Follower();
		f.x = 10;
		f.y = 10;
		f.syncToPosition();
		// Target 11 pixels to the right; a speed of 512 moves 2 pixels a step.
		f.setTarget(21, 10);
		f.defaultSpeed = 512;
		f.stepsRemaining = 3;
		f.moveToward(null, -1);
		assertEquals(12, f.x);
		// frameAngle 0 faces +x, the way it walks; each step takes one from stepsRemaining.
		assertEquals(0, f.frameAngle);
		assertEquals(2, f.stepsRemaining);
		assertTrue(f.isMoving());
		// Four more steps reach 20, one short of the target.
		for (int i = 0; i < 4; i++)
			f.moveToward(null, -1);
		assertEquals(20, f.x);
		// Within 2 pixels it snaps onto the target and faces the given sprite.
		Sprite above = new Sprite();
		above.x = 21;
		above.y = 0;
		// The sprite is straight above, at smaller y, and frameAngle 2 faces it; stepsRemaining
		// goes on counting below 0, 3 minus 6 calls giving -3.
		f.moveToward(above, -1);
		assertEquals(21, f.x);
		assertFalse(f.isMoving());
		assertEquals(0, f.currentSpeed);
		assertEquals(2, f.frameAngle);
		assertEquals(-3, f.stepsRemaining);
	}

	@Test
	public void ballBouncesStopsAndHitsThePosts() throws Exception {
		GameScreen gs = Host.match();
		Swinger ball = gs.ball;
		ball.x = 129;
		ball.y = 180;
		gs.activePiece = gs.pieces[0][5];
		// launchBall sets the speed to 15 times its first argument, 100 giving 1500; aiShoot's
		// bound of 80*15 below uses the same scale.
		gs.launchBall(100, 0);
		assertEquals(1500, ball.speed);
		int top = 0;
		// The speed stays the same in the air, so it first changes at the bounce; top keeps the
		// highest point.
		while (ball.speed == 1500) {
			gs.updatePhysics();
			top = Math.max(top, ball.height);
		}
		assertTrue(top > 10);
		// The bounce keeps 93% of the speed and sends the ball up again.
		assertEquals(1395, ball.speed);
		assertTrue(ball.verticalSpeed > 0);
		for (int i = 0; i < 1000 && ball.speed > 0; i++)
			gs.updatePhysics();
		// Below 250 it stops instead of creeping on.
		assertEquals(0, ball.speed);

		// A ball crossing the goal line onto a post comes back.
		ball.x = 101;
		ball.y = 2;
		ball.preciseX = ball.x << 8;
		ball.preciseY = ball.y << 8;
		ball.angle = 64;
		ball.speed = 512;
		ball.verticalSpeed = 0;
		// 2560 is 10 pixels up at 256 per pixel; moving at 64 toward smaller y, the ball meets the
		// goal line at x 101, is put back on it at y 0 and turned to 192.
		ball.preciseHeight = 2560;
		gs.updatePhysics();
		assertEquals(0, ball.y);
		assertEquals(192, ball.angle);
	}

	@Test
	public void computeCellClampsToTheFormationTable() throws Exception {
		GameScreen gs = Host.match();
		// Rows are ball x, y, then the expected cellX, cellY: negatives clamp to 0, and (300, 400)
		// to the last cell, (4, 6).
		int[][] cases = { { -5, -5, 0, 0 }, { 200, 300, 3, 5 }, { 300, 400, 4, 6 } };
		for (int i = 0; i < cases.length; i++) {
			gs.ball.x = cases[i][0];
			gs.ball.y = cases[i][1];
			gs.computeCell();
			assertEquals(cases[i][2], gs.cellX);
			assertEquals(cases[i][3], gs.cellY);
		}
	}

	@Test
	public void computerShootsAtTheGoalItAttacks() throws Exception {
		GameScreen gs = Host.match();
		// The computer plays from the top end, so it shoots down.
		Follower striker = gs.pieces[GameScreen.SIDE_B][9];
		striker.x = 129;
		striker.y = 340;
		gs.activePiece = striker;
		gs.aiShoot();
		// The shot releases the ball, leaving no active piece.
		assertEquals(null, gs.activePiece);
		assertTrue(gs.ball.speed >= 80 * 15);
		assertTrue(MathUtil.sin(gs.ball.angle, 100) < 0);
	}
}
