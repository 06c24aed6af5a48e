/*
 * Checks the cup's state in GameScreen's saveData: the draw of a new cup, how results move it on,
 * where the player's match sits, and how the cup table and hall of fame are painted. Each test
 * makes GameScreens of its own through Host.screen, so the running MIDlet's screen is not touched,
 * but the record stores are shared, and a second Host.screen reads back what the first one saved.
 * Each match takes four bytes of saveData: the two countries, then their two scores, with 99 as
 * the score of a match not yet played.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cup's save, its stages and table, and the hall of fame, kept in the record stores.
 */
public class CupTest {

	/**
	 * A fresh cup on difficulty 2 and duration 1; mode is then set to 1, the value a cup match has
	 * in the running MIDlet.
	 */
	static GameScreen newCup(int country) throws Exception {
		GameScreen gs = Host.screen();
		gs.playerCountry = country;
		gs.difficulty = 2;
		gs.durationIndex = 1;
		gs.generateSave();
		gs.mode = 1;
		return gs;
	}

	/**
	 * Entering the result screen is what records the score in the cup, as the save checks after
	 * each call show.
	 */
	static void result(GameScreen gs, int own, int other) {
		gs.scores[GameScreen.SIDE_A] = own;
		gs.scores[GameScreen.SIDE_B] = other;
		gs.setScreen(GameScreen.SCREEN_RESULT);
	}

	@Test
	public void newCupDrawsEachCountryOnceAndSurvivesARestart() throws Exception {
		GameScreen gs = newCup(6);
		boolean[] drawn = new boolean[16];
		for (int m = 0; m < 8; m++) {
			for (int t = 0; t < 2; t++) {
				// Country values index the 16-entry array, so they lie in 0..15, and no country
				// appears twice among the 8 first-stage matches.
				assertFalse(drawn[gs.saveData[m * 4 + t]]);
				drawn[gs.saveData[m * 4 + t]] = true;
			}
			assertEquals(99, gs.saveData[m * 4 + 2]);
		}
		// findSlot gives the index of the player's match, whose first team is the player.
		assertEquals(6, gs.saveData[gs.findSlot()]);
		// A new screen loads the save from the record store, so this shows the store kept it.
		GameScreen again = Host.screen();
		assertTrue(again.hasSave);
		assertArrayEquals(gs.saveData, again.saveData);
		// The cup menu shows the player's country and the next opponent.
		again.setScreen(GameScreen.SCREEN_CUP_MENU);
		Host.Recorder r = Host.paint(again);
		assertTrue(r.has("0 Italy"));
		// The recorder puts the colour before each string, so "0 " is black; odd entries of
		// countryNames hold full names (6*2+1 is Italy).
		assertTrue(r.has("0 " + again.countryNames[gs.saveData[gs.findSlot() + 1] * 2 + 1]));
	}

	@Test
	public void aWinBuildsTheNextStageADrawKeepsTheCupALossEndsIt() throws Exception {
		GameScreen gs = newCup(6);
		// A copy to compare with: a draw must leave the save as it was, so the same match is
		// played again.
		byte[] drawn = (byte[]) gs.saveData.clone();
		result(gs, 2, 2);
		assertTrue(gs.hasSave);
		assertArrayEquals(drawn, gs.saveData);

		int slot = gs.findSlot();
		result(gs, 4, 2);
		assertEquals(1, gs.saveData[GameScreen.SAVE_STAGE_IDX]);
		// The player's own 4-2 stands in the two score bytes after the two teams.
		assertEquals(4, gs.saveData[slot + 2]);
		assertEquals(2, gs.saveData[slot + 3]);
		for (int m = 0; m < 8; m++) {
			byte[] s = gs.saveData;
			// Every other first-stage match got a result too, never a draw, and its winner moved
			// into stage 1: matches m and m+1 feed 64 + m/2*4, so m=5 goes to 72.
			assertTrue(s[m * 4 + 2] != s[m * 4 + 3]);
			byte winner = s[m * 4 + 2] > s[m * 4 + 3] ? s[m * 4] : s[m * 4 + 1];
			int next = 64 + m / 2 * 4;
			assertTrue(s[next] == winner || s[next + 1] == winner);
		}
		assertEquals(6, gs.saveData[gs.findSlot()]);
		// The new stage is in the record store as well.
		assertEquals(1, Host.screen().saveData[GameScreen.SAVE_STAGE_IDX]);

		result(gs, 0, 1);
		assertFalse(gs.hasSave);
		assertFalse(Host.screen().hasSave);
	}

	@Test
	public void stagesAndTheSlotOfThePlayer() throws Exception {
		GameScreen gs = Host.screen();
		int[] starts = { 0, 64, 96, 112 };
		int[] matches = { 8, 4, 2, 1 };
		for (int stage = 0; stage < 4; stage++) {
			assertEquals(starts[stage], gs.getSlotStart(stage));
			assertEquals(matches[stage], gs.getSlotCount(stage));
		}
		gs.saveData[GameScreen.SAVE_PLAYER_IDX] = 9;
		gs.saveData[GameScreen.SAVE_STAGE_IDX] = 2;
		// With player 9 in stage 2, the search runs over the matches from 96; 100 is the first
		// team of the second match.
		gs.saveData[100] = 9;
		assertEquals(100, gs.findSlot());
		// Only the first team of a match is the player's place; earlier stages don't count.
		gs.saveData[100] = 3;
		gs.saveData[101] = 9;
		gs.saveData[0] = 9;
		assertEquals(-1, gs.findSlot());
	}

	@Test
	public void cupTableShowsResultsAndThePlayersMatches() throws Exception {
		GameScreen gs = newCup(6);
		result(gs, 3, 0);
		gs.setScreen(GameScreen.SCREEN_CUP_TABLE);
		// On the cup table menuCursor picks the stage shown, 0 the first.
		gs.menuCursor = 0;
		Host.Recorder r = Host.paint(gs);
		// The player's team and result are drawn in yellow, and the team never in white.
		assertTrue(r.has("ffff00 ITA"));
		assertTrue(r.has("ffff00 3"));
		assertFalse(r.has("ffffff ITA"));
		gs.menuCursor = 1;
		r = Host.paint(gs);
		assertTrue(r.has("ffff00 ITA"));
		// Stage 1 is not played yet, so the player's score shows as "-".
		assertTrue(r.has("ffff00 -"));
		// The final is one match of full names.
		gs.saveData[GameScreen.SAVE_STAGE_IDX] = 3;
		gs.saveData[112] = 6;
		gs.saveData[113] = 5;
		gs.menuCursor = 3;
		r = Host.paint(gs);
		assertTrue(r.has("ffffff Italy"));
		assertTrue(r.has("ffffff - v -"));
		assertTrue(r.has("ffffff Brazil"));
	}

	@Test
	public void hallOfFameIsKeptAcrossARestart() throws Exception {
		GameScreen gs = Host.screen();
		// The hall of fame keeps one name and country per difficulty, slot 2 here; country 9 is
		// drawn by its full name, Korea.
		gs.playerNames[2] = "Zed";
		gs.playerCountries[2] = 9;
		gs.saveSettings();
		GameScreen again = Host.screen();
		assertEquals("Zed", again.playerNames[2]);
		again.setScreen(GameScreen.SCREEN_HALL_OF_FAME);
		Host.Recorder r = Host.paint(again);
		assertTrue(r.has("ffffff Zed"));
		assertTrue(r.has("ffffff Korea"));
	}
}
