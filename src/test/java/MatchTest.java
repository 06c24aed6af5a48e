/*
 * Drives single matches on GameScreens of the tests' own, calling runState once per frame with no
 * game thread, and checks the kickoff, steering, a goal, each restart the ball's leaving the field
 * starts, and half and full time. The tests place the ball and set the phase by hand; ball puts it
 * still at a position, with the fine position kept at 256 per pixel. Keys go straight to
 * keyPressed and keyReleased, with runState between them so a frame sees the key held.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Matches of the tests' own, stepped frame by frame as the game thread steps them.
 */
public class MatchTest {

	/**
	 * Puts the ball, still, at a place, last touched by a side.
	 */
	static void ball(GameScreen gs, int x, int y, int lastSide) {
		// No piece holds the ball; lastSide decides which side restarts when it goes out, and -1,
		// as the time-up case uses, is neither.
		gs.activePiece = null;
		gs.ball.stop();
		gs.ball.x = x;
		gs.ball.y = y;
		// The fine position, 256 per pixel, is set to match, so the ball starts exactly at (x, y).
		gs.ball.preciseX = x << 8;
		gs.ball.preciseY = y << 8;
		gs.lastSide = lastSide;
	}

	/**
	 * One frame with the key down and one with it up, so the game sees both the press and the
	 * release.
	 */
	static void hold(GameScreen gs, int key) {
		gs.keyPressed(key);
		gs.runState();
		gs.keyReleased(key);
		gs.runState();
	}

	@Test
	public void kickoffSteeringAndAGoal() throws Exception {
		GameScreen gs = Host.match();
		assertNotNull(gs.messageImage);
		Host.runTo(gs, GameScreen.PHASE_KICKOFF, 400);
		// Side A's piece 9 takes the kickoff.
		assertSame(gs.pieces[GameScreen.SIDE_A][9], gs.activePiece);
		// Holding FIRE shows the power bar; letting go kicks off.
		gs.keyPressed('5');
		gs.runState();
		Image screen = Image.createImage(128, 128);
		gs.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// The pixel at (111, 123) lies on the power bar, white while FIRE is held.
		screen.getRGB(pixel, 0, 1, 111, 123, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		gs.keyReleased('5');
		gs.runState();
		assertEquals(GameScreen.PHASE_PLAY, gs.phase);
		assertTrue(gs.ball.speed > 0);

		// '6' steers right: one held frame moves the controlled piece 2 pixels, and holding the
		// key doesn't switch control to another piece.
		gs.keyPressed('6');
		gs.runState();
		Follower piece = gs.controlledPiece;
		int x = piece.x;
		gs.runState();
		gs.keyReleased('6');
		assertSame(piece, gs.controlledPiece);
		assertEquals(x + 2, piece.x);

		// A low shot between the posts counts for the side attacking that end.
		ball(gs, 129, 358, GameScreen.SIDE_A);
		// (129, 358) lies between the bottom posts and angle 192 moves toward larger y, so the
		// ball enters the bottom side's goal and the top side scores.
		gs.ball.angle = 192;
		gs.ball.speed = 1000;
		Host.runTo(gs, GameScreen.PHASE_GOAL, 5);
		assertEquals(1, gs.scores[gs.topSide]);
		assertEquals(0, gs.scores[gs.bottomSide]);
		// The ball stays in the net, then the keeper of that end has it.
		Host.runTo(gs, GameScreen.PHASE_KEEPER_BALL, 20);
		// Piece 0 is the keeper; the conceding end's keeper restarts play.
		assertSame(gs.pieces[gs.bottomSide][0], gs.aiPiece);
		Host.runTo(gs, GameScreen.PHASE_PLAY, 200);
		assertTrue(gs.ball.speed > 0);
	}

	@Test
	public void restarts() throws Exception {
		GameScreen gs = Host.match();
		Host.runTo(gs, GameScreen.PHASE_KICKOFF, 400);
		// Set by hand so the checks below start from open play.
		gs.phase = GameScreen.PHASE_PLAY;

		// Side line: the throw-in goes to the side that did not touch the ball last.
		ball(gs, 262, 150, GameScreen.SIDE_A);
		gs.runState();
		assertEquals(GameScreen.PHASE_THROW_IN, gs.phase);
		assertEquals(GameScreen.SIDE_B, gs.aiPiece.side);
		ball(gs, 262, 150, GameScreen.SIDE_B);
		gs.phase = GameScreen.PHASE_PLAY;
		gs.runState();
		Follower taker = gs.aiPiece;
		assertEquals(GameScreen.SIDE_A, taker.side);
		// phaseTicks counts frames in the phase; by 8 the taker stands on the line, at FIELD_W.
		for (int i = 0; i < 300 && gs.phaseTicks < 8; i++)
			gs.runState();
		assertEquals(GameScreen.FIELD_W, taker.x);
		// '2' sets throw pose 2; the throw then leaves at 96, up and toward -x, into the field
		// from this line.
		hold(gs, '2');
		assertEquals(2, taker.throwPose);
		hold(gs, '5');
		gs.runState();
		assertEquals(GameScreen.PHASE_PLAY, gs.phase);
		assertEquals(96, gs.ball.angle);

		// Goal line: a corner when the defending side touched the ball last, else a goal kick.
		ball(gs, 60, -3, gs.topSide);
		gs.runState();
		assertEquals(GameScreen.PHASE_CORNER, gs.phase);
		assertEquals(gs.bottomSide, gs.aiPiece.side);
		// Already in the corner phase, so this only checks it.
		Host.runTo(gs, GameScreen.PHASE_CORNER, 1);
		// The aim is read only after the phase's first frame has passed.
		for (int i = 0; i < 300 && gs.phaseTicks == 0; i++)
			gs.runState();
		gs.runState();
		int aim = gs.aimAngle;
		// '8' held for two frames turns the aim by -4, and the kick leaves at the aim.
		gs.keyPressed('8');
		gs.runState();
		gs.runState();
		gs.keyReleased('8');
		assertEquals(aim - 4, gs.aimAngle);
		hold(gs, '5');
		assertEquals(GameScreen.PHASE_PLAY, gs.phase);
		assertEquals(aim - 4, gs.ball.angle);

		// The bottom side was last on the ball, so it is a goal kick for the top keeper.
		ball(gs, 60, -3, gs.bottomSide);
		gs.runState();
		assertEquals(GameScreen.PHASE_GOAL_KICK, gs.phase);
		assertSame(gs.pieces[gs.topSide][0], gs.aiPiece);
		Host.runTo(gs, GameScreen.PHASE_PLAY, 40);

		// A low ball at the keeper's feet is caught.
		Follower keeper = gs.pieces[gs.topSide][0];
		ball(gs, keeper.x, keeper.y + 2, gs.bottomSide);
		gs.runState();
		assertEquals(GameScreen.PHASE_KEEPER_BALL, gs.phase);

		// Time up: half time, the ends swap, then full time goes to the result.
		gs.phase = GameScreen.PHASE_PLAY;
		// The ball is still in midfield and last touched by neither side, so only the clock can
		// end play.
		ball(gs, 129, 180, -1);
		int top = gs.topSide;
		// A deadline of 0 is in the past, so the next frame ends the half.
		gs.deadline = 0;
		gs.runState();
		assertEquals(GameScreen.PHASE_HALF_TIME, gs.phase);
		Host.runTo(gs, GameScreen.PHASE_LINE_UP, 400);
		// round counts halves from 0; the second half swaps the ends.
		assertEquals(1, gs.round);
		assertEquals(1 - top, gs.topSide);
		Host.runTo(gs, GameScreen.PHASE_PLAY, 400);
		gs.ball.stop();
		gs.deadline = 0;
		gs.runState();
		assertEquals(GameScreen.PHASE_FULL_TIME, gs.phase);
		// Full time leaves the game screen by itself, for the result.
		for (int i = 0; i < 400 && gs.screen == GameScreen.SCREEN_GAME; i++)
			gs.runState();
		assertEquals(GameScreen.SCREEN_RESULT, gs.screen);
	}

	/**
	 * Paints the result screen for a mode and score; mode 1 is the cup's, as in the running
	 * MIDlet.
	 */
	static Host.Recorder result(GameScreen gs, int mode, int own, int other) {
		gs.mode = mode;
		gs.scores[GameScreen.SIDE_A] = own;
		gs.scores[GameScreen.SIDE_B] = other;
		return Host.paint(gs);
	}

	@Test
	public void resultShowsScoresAndOutcome() throws Exception {
		GameScreen gs = Host.screen();
		gs.playerCountry = 2;
		gs.opponentCountry = 3;
		gs.screen = GameScreen.SCREEN_RESULT;
		// Side A is the player's country: names and scores in white, the outcome in yellow.
		Host.Recorder r = result(gs, 0, 3, 1);
		assertTrue(r.has("ffffff England"));
		assertTrue(r.has("ffffff 3"));
		assertTrue(r.has("ffffff Spain"));
		assertTrue(r.has("ffffff 1"));
		assertTrue(r.has("ffff00 Won"));
		assertTrue(result(gs, 0, 1, 1).has("ffff00 Draw"));
		assertTrue(result(gs, 0, 0, 1).has("ffff00 Lost"));
		// In the cup a win shows the stage stored after it: "Next round" at 2, "Champion!" at 4,
		// past the final's 3.
		gs.saveData[GameScreen.SAVE_STAGE_IDX] = 2;
		assertTrue(result(gs, 1, 2, 0).has("ffff00 Next round"));
		gs.saveData[GameScreen.SAVE_STAGE_IDX] = 4;
		assertTrue(result(gs, 1, 2, 0).has("ffff00 Champion!"));
	}
}
