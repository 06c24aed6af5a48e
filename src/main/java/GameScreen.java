/*
 * Runs a complete football game on a 128 by 128 full-screen canvas. One thread shows a logo, loads
 * graphics and tables, then loops every 70 ms: it reads the key bits that the key callbacks keep
 * in keyMask, advances the current screen and repaints. In a match, runState dispatches on phase;
 * open play runs updateGame, updatePhysics, applyToOthers and syncBall in that order, and setState
 * enters set pieces, goals and half time. Menus change through setScreen and are painted once
 * until drawn is reset. Cup progress lives in saveData, kept in record store "fx"; sound and hall
 * of fame use "fs" and "fc".
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Pitch coordinates run from 0 to FIELD_W across and 0 to BOARD_H down, with one goal on y 0 and
 * the other on y BOARD_H. On screen a point sits at its pitch coordinate plus BOARD_MARGIN minus
 * camX or camY, so the view can also show the margin around the pitch.
 */
public class GameScreen extends FullCanvas implements Runnable, CommandListener
{
	static final int SCREEN_WIDTH = 128;
	static final int SCREEN_HEIGHT = 128;
	static final int KEY_SOFT_LEFT_CODE = -6;
	static final int KEY_SOFT_RIGHT_CODE = -7;
	/**
	 * The pitch is cut into cells CELL_SIZE wide: x 0..4 and y 0..6 after clamping in computeCell,
	 * 35 cells in all, which matches the 35 formation slots per piece in gridData.
	 */
	static final int CELL_SIZE = 51;
	static final int FIELD_W = 255;
	static final int KEEPER_LINE_Y = 20;
	static final int BOARD_H = 360;
	static final int BOARD_MARGIN = 40;
	static final int BOARD_MID_Y = 180;
	static final int BOARD_MID_X = 129;
	static final int PIECE_W = 17;
	static final int ROW_H = 22;
	static final int SLOT_GAP = 6;
	static final int GRAVITY = 250;
	static final int NO_SLOT = 0;
	static final int PANEL_PAD = 8;
	/**
	 * Smallest distance at which aiPass accepts a receiver, so a pass never goes to a team mate
	 * standing right next to the holder.
	 */
	static final int HIT_MARGIN = 31;
	static final int MAX_X = 127;
	static final int GOAL_NET_X = 134;
	static final int GOAL_NET_TOP_Y = 17;
	static final int GOAL_NET_BOTTOM_Y = 388;
	static final int SMALL_BOX_W = 71;
	static final int SMALL_BOX_H = 20;
	static final int SMALL_BOX_X = 132;
	static final int PENALTY_BOX_W = 142;
	static final int PENALTY_BOX_H = 40;
	static final int PENALTY_BOX_X = 96;
	static final int PERCENT_MAX = 100;
	/**
	 * A charged kick fires by itself once FIRE has been held this long; a release before that
	 * fires at the power built up so far.
	 */
	static final int HOLD_MS = 500;
	/**
	 * The goal mouth spans GOAL_LEFT..GOAL_RIGHT; the posts fill POST_LEFT..GOAL_LEFT and
	 * GOAL_RIGHT..POST_RIGHT, where updatePhysics bounces a ball lying exactly on a goal line.
	 */
	static final int GOAL_LEFT = 103;
	static final int GOAL_RIGHT = 155;
	static final int POST_LEFT = 99;
	static final int POST_RIGHT = 159;

	static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static final Font LARGE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static final int SMALL_LINE_H = 9;
	static final int LARGE_LINE_H = 16;

	/**
	 * Stays -1 until run shows the logo, and paint has no case for it, so nothing is drawn before
	 * then.
	 */
	int screen = -1;
	/**
	 * Paints since the screen last changed. Menu draw methods return at once while it is above
	 * zero, so a menu is painted once and only redrawn after something sets drawn back to 0; the
	 * match screen ignores it.
	 */
	int drawn;

	/* -- screens -- */
	static final int SCREEN_GAME = 0;
	static final int SCREEN_COUNTRY = 1;
	static final int SCREEN_OPPONENT = 2;
	static final int SCREEN_DIFFICULTY = 3;
	static final int SCREEN_DURATION = 4;
	static final int SCREEN_MAIN_MENU = 5;
	static final int SCREEN_CUP_COUNTRY = 6;
	static final int SCREEN_CUP_DIFFICULTY = 7;
	static final int SCREEN_CUP_DURATION = 8;
	static final int SCREEN_CUP_MENU = 9;
	static final int SCREEN_CUP_TABLE = 10;
	static final int SCREEN_RESULT = 11;
	static final int SCREEN_PAUSE = 12;
	static final int SCREEN_HALL_OF_FAME = 13;
	static final int SCREEN_ENTER_NAME = 14;
	static final int SCREEN_HELP = 15;
	static final int SCREEN_SPLASH = 16;

	/**
	 * One of the PHASE_ values; runState dispatches on it and setState sets it together with the
	 * phase's starting state.
	 */
	int phase;
	/**
	 * Frames spent in the current phase, reset by setState; set-piece phases use it as their
	 * timer.
	 */
	int phaseTicks;

	/* -- match phases -- */
	static final int PHASE_LINE_UP = 0;
	static final int PHASE_READY = 1;
	static final int PHASE_KICKOFF = 2;
	static final int PHASE_PLAY = 3;
	static final int PHASE_THROW_IN = 4;
	static final int PHASE_CORNER = 5;
	static final int PHASE_GOAL_KICK = 6;
	static final int PHASE_KEEPER_BALL = 7;
	static final int PHASE_GOAL = 8;
	static final int PHASE_HALF_TIME = 9;
	static final int PHASE_SECOND_HALF = 10;
	static final int PHASE_FULL_TIME = 11;

	/**
	 * Bit set of the KEY_ flags below, written by handleKey and read by isKeyDown. Menu painting
	 * clears it, so a held key acts once per press or repeat event.
	 */
	int keyMask;

	static final int KEY_LEFT = 0x1;
	static final int KEY_RIGHT = 0x2;
	static final int KEY_UP = 0x4;
	static final int KEY_DOWN = 0x8;
	static final int KEY_FIRE = 0x10;
	static final int KEY_SOFT_LEFT = 0x20;
	static final int KEY_SOFT_RIGHT = 0x40;

	/**
	 * Indexed [side][index]: side 0 is the player's team, side 1 the computer's, and index 0 is
	 * each team's keeper.
	 */
	Follower[][] pieces = new Follower[2][11];

	/**
	 * Which side defends the top goal (y 0), which the bottom one, and which kicks off; setScreen
	 * draws all three at random for each match and the second half swaps them.
	 */
	int topSide = 0;
	int bottomSide = 1;
	int turnSide = 1;
	/**
	 * Top-left corner of the view in margin-inclusive coordinates; updateCamera eases it toward
	 * cameraTarget.
	 */
	int camX;
	int camY;

	short[] playerSprites;
	/**
	 * Player graphics for the two chosen countries, indexed by side; setScreen builds it for a
	 * match and drops it on the menus to free memory.
	 */
	short[][] teamSprites;
	short[] ballSprites;
	short[] shadowSprites;
	short[] goalTopSprite;
	short[] goalBottomSprite;
	short[] keeperSprites;
	short[] diveSprites;
	short[] timerDigits;
	Image messageImage;
	Image splashImage;
	short[] flagSprites;
	short[] scoreFlags;
	byte[] cellColors;
	short[] tileBgA;
	short[] tileBgB;
	/**
	 * Two entries per country: index * 2 is drawn in the narrow columns of the cup table, index *
	 * 2 + 1 everywhere else.
	 */
	String[] countryNames;
	String[] strings;

	/* -- indexes into strings -- */
	static final int LNG_TITLE_COUNTRY = 0;
	static final int LNG_TITLE_OPPONENT = 1;
	static final int LNG_SELECT = 2;
	static final int LNG_BACK = 3;
	static final int LNG_DIFFICULTY_FIRST = 4;
	static final int LNG_TITLE_DIFFICULTY = 7;
	static final int LNG_TITLE_DURATION = 8;
	static final int LNG_DURATION_FIRST = 9;
	static final int LNG_FIRST_HALF = 12;
	static final int LNG_SECOND_HALF = 13;
	static final int LNG_NEW_GAME = 14;
	static final int LNG_CUP_MENU_FIRST = 18;
	static final int LNG_CUP_STAGE_FIRST = 21;
	static final int LNG_NEXT_ROUND = 25;
	static final int LNG_LOST = 26;
	static final int LNG_DRAW = 27;
	static final int LNG_CHAMPION = 28;
	static final int LNG_THROW_IN = 29;
	static final int LNG_GOAL_KICK = 30;
	static final int LNG_CORNER = 31;
	static final int LNG_WON = 32;
	static final int LNG_TITLE_PAUSE = 33;
	static final int LNG_CONTINUE = 34;
	static final int LNG_QUIT = 35;
	static final int LNG_SOUND = 36;
	static final int LNG_ON = 37;
	static final int LNG_OFF = 38;
	static final int LNG_HALL_OF_FAME = 39;
	static final int LNG_NAME = 40;
	static final int LNG_OK = 41;
	static final int LNG_NAME_TOO_SHORT = 42;
	static final int LNG_RESULT_NEXT = 43;

	int menuCursor;
	/**
	 * Sprite the camera follows: the kickoff taker, a set-piece taker or the ball.
	 */
	Sprite cameraTarget;
	Swinger ball;
	/* Piece that currently holds the ball. */
	Follower activePiece;
	/* Piece steered by the player. */
	Follower controlledPiece;
	Follower prevPiece;
	/**
	 * Slots 0 and 1 of each side hold its nearest and second-nearest outfield piece to the ball,
	 * leaving out the holder, as filled in by findClosest every frame.
	 */
	Follower[][] sideCandidates = new Follower[2][4];
	Follower nearestPiece;
	/* Piece taking the current set piece. */
	Follower aiPiece;

	/**
	 * Frames left during which updateHolder gives the ball to nobody; launchBall sets it to 8 and
	 * updateHolder counts it down on every call, below zero too.
	 */
	int cooldown;
	/**
	 * Side that touched the ball last; it chooses throw-ins, corners and goal kicks, and keepers
	 * use it to refuse their own team's fresh kick.
	 */
	int lastSide;
	int cellX;
	int cellY;
	/**
	 * Frame period of computer decisions: moveOthers moves the computer team only when frameCount
	 * is a multiple of it, and updateGame reassigns the computer's chasers on the same frames.
	 * setScreen gives 11..19, 7..15 or 3..11 by difficulty for the ratings in the table, so it is
	 * never zero.
	 */
	int aiPeriod = 9;
	int aiRate = 12;
	int aiDelay = 3;
	int passChance = 30;
	/**
	 * Keepers re-think every thinkInterval frames while the ball is between y 40 and 320, and
	 * every frame nearer a goal.
	 */
	int thinkInterval = 4;
	/**
	 * Half-width of the target band around BOARD_MID_X for computer shots, 120 minus the
	 * opponent's rating.
	 */
	int spread;
	/**
	 * Frames since the holder last changed or the phase began (updateHolder and setState reset
	 * it); tick is cleared only by setState and drives aiPass.
	 */
	int frameCount;
	int tick;
	/**
	 * Pixels per frame of a steered piece; it is shifted left by 8 wherever it becomes a speed in
	 * the 8-bit fixed point used for motion.
	 */
	int speedScale = 2;
	int frames;
	/**
	 * Time FIRE was first held for the current kick, or -1 when no charge is running; drawField
	 * shows the power bar while it is set.
	 */
	long holdStart;
	int difficulty;
	int playerCountry;
	int opponentCountry;
	/**
	 * Wall-clock end of the current half. During stoppages remainingMs keeps what was left and
	 * each frame sets deadline to now plus remainingMs, so the match clock stands still.
	 */
	long deadline;
	long remainingMs;
	int durationIndex;
	/**
	 * 0 for the first half, 1 for the second; picks the half label and adds 45 to the clock's
	 * minutes.
	 */
	int round;

	/**
	 * Real length of one half in ms for each duration choice; clockRates is scaled so that each
	 * half shows as 45 game minutes (see drawTimer).
	 */
	static final int[] durations = { 90000, 150000, 210000 };
	static final int[] clockRates = { 7680, 4608, 3292 };
	static final Random rng = new Random();
	/* Keeper dive steps (x, y pairs) per dive mode. */
	static final int[][] diveSteps = { { 0, -1, 0, -1, 0, -1, 0, -1, 0, 1, 0, 1 }, { 2, -2, 4, -2, 2, -1, 4, 1, 2, 1, 4, 2 } };
	/* Horizontal ball offset for each throw-in pose. */
	static final int[] throwBallOffsets = { -1, -2, 0, 1, -1, 0 };

	int maxHeight = -1;
	/* Sound to play on the next frame, -1 for none. */
	int pendingSound;
	/**
	 * Corner direction in 256-step angles, set from steer (0..8) on each frame of the player's
	 * corner and drawn as the red aiming line.
	 */
	int aimAngle;
	int steer;

	static final int PANEL_FADE_RGB = 42440;
	/**
	 * Ball offset for each frameAngle. Angles are frameAngle * 32 out of a 256-step turn, with y
	 * growing downwards: 0 is +x, 2 is up, 4 is -x and 6 is down. syncBall doubles each entry,
	 * so the ball sits 4 pixels ahead on the axes and 2 on each axis for the diagonals.
	 */
	static final int[][] dirTable = { { 2, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -2, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };
	/**
	 * Strength of each of the 16 countries, shown as a percentage on the country screen. It sets
	 * the computer's pass chance, shot spread and speed, and feeds the simulated cup matches.
	 */
	static final int[] ratings = { 62, 66, 72, 70, 71, 82, 72, 64, 72, 55, 74, 66, 65, 78, 66, 58 };
	/**
	 * Goal counts drawn for simulated cup matches in advanceSave; values that appear more often
	 * are more likely scores.
	 */
	static final int[] goalChoices = { 0, 1, 0, 4, 3, 1, 2, 1, 2, 3, 4, 3, 3, 2, 5 };

	/**
	 * Formation slot for each outfield piece (index 1..10 stored at 0..9) and each ball cell
	 * (0..34): a column and a row that moveOthers turns into a pitch position.
	 */
	byte[][][] gridData = new byte[10][35][2];
	/**
	 * The ball plus up to 22 pieces on screen this frame, sorted by y before drawing.
	 */
	Sprite[] drawList = new Sprite[23];
	int drawCount;
	/**
	 * Goals for side 0 (the player) and side 1 (the computer); setState clears them at line-up.
	 */
	int[] scores = new int[2];

	static final int SIDE_A = 0;
	static final int SIDE_B = 1;

	/**
	 * 0 for a single match, 1 for a cup match; decides what the result screen saves and where
	 * pause and result lead.
	 */
	int mode;
	String[] menuItems = new String[8];
	int menuCount;

	/**
	 * Cup state: four bytes per match (first country, second country, first score, second score,
	 * 99 for not played) for stage 0 at 0, stage 1 at 64, stage 2 at 96 and the final at 112, then
	 * stage, player country, difficulty and duration at 120..123.
	 */
	byte[] saveData = new byte[124];
	static final int SAVE_STAGE_IDX = 120;
	static final int SAVE_PLAYER_IDX = 121;
	static final int SAVE_DIFF_IDX = 122;
	static final int SAVE_DURATION_IDX = 123;
	boolean hasSave = false;
	boolean forceNew;

	/**
	 * Colours of the goal-banner blocks; a cellColors value of 1..5 picks entry value - 1.
	 */
	static final int[] cellPalette = { 0xFF0000, 0xFFFF00, 0x0000FF, 0xFF00FF, 0xFFFF00 };

	/**
	 * Hall of fame: one name and country per difficulty index.
	 */
	String[] playerNames = new String[3];
	byte[] playerCountries = new byte[3];
	Form form;
	Command okCommand;
	Command backCommand;
	TextField nameField;

	/**
	 * Starts run on a new thread; loading, the game loop and all screen changes happen there.
	 */
	void startThread()
	{
		new Thread(this).start();
	}

	/**
	 * Reads every resource, builds the 22 pieces, loads the stored cup, sound flag and hall of
	 * fame, and prepares the form used for name entry and help.
	 */
	void loadResources()
	{
		short[] pixels;
		byte[] grid;
		try
		{
			// All images come one after another from the single "/res" stream, so the order of
			// reads must match the resource exactly; a missing or extra read shifts every later
			// image.
			DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/res"));
			playerSprites = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			ballSprites = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			shadowSprites = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			goalTopSprite = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			goalBottomSprite = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			keeperSprites = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			diveSprites = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			flagSprites = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			timerDigits = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			tileBgA = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			tileBgB = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			scoreFlags = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			pixels = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			// Goal-banner picture: each listed pixel value becomes a palette index 1..5 for
			// drawCellGrid, and any other pixel stays 0, which drawCellGrid leaves empty.
			cellColors = new byte[pixels.length];
			for (int i = 0; i < pixels.length; i++) {
				switch (pixels[i]) {
				case -256:
					cellColors[i] = 1;
					break;
				case -16:
					cellColors[i] = 2;
					break;
				case -241:
					cellColors[i] = 3;
					break;
				case -4081:
					cellColors[i] = 4;
					break;
				case -128:
					cellColors[i] = 5;
					break;
				}
			}
			pixels = null;
			ImageTools.table = ImageTools.readPixels(ImageTools.readImage(dataInputStream, true));
			// The formation block is stored as a short length followed by that many bytes.
			grid = new byte[dataInputStream.readShort()];
			dataInputStream.readFully(grid);
			loadGrid(grid);
			grid = null;
			dataInputStream.close();
			ball = new Swinger();
			// Any exception in this block is swallowed, so whatever was not loaded by then stays
			// null.
			countryNames = ImageTools.readStrings(new DataInputStream(getClass().getResourceAsStream("/country")));
			strings = ImageTools.readStrings(new DataInputStream(getClass().getResourceAsStream("/lng")));
		}
		catch (Exception e) {
		}
		// Built outside the try, so the pieces exist even when loading fails. side is 0 for the
		// player's team and 1 for the computer's. index is the place within the team, with
		// 0 for the keeper.
		for (int i = 0; i < 11; i++) {
			pieces[0][i] = new Follower();
			pieces[1][i] = new Follower();
			pieces[0][i].side = 0;
			pieces[1][i].side = 1;
			pieces[0][i].index = i;
			pieces[1][i].index = i;
			// Speeds are fixed point with 8 fraction bits: 512 is 2 pixels a frame for the
			// player's outfield pieces, and 400 for the computer's until setScreen sets a
			// per-match speed.
			pieces[0][i].defaultSpeed = speedScale << 8;
			pieces[1][i].defaultSpeed = speedScale * 200;
		}
		// Both keepers get 540, and setScreen only changes indexes 1..10, so keeper speed is the
		// same in every match.
		pieces[0][0].defaultSpeed = pieces[1][0].defaultSpeed = speedScale * 270;
		// Load the cup save, the sound setting and the hall of fame
		loadSaveRecord();
		loadStatus();
		loadSettings();
		// Create form for name entry and help
		form = new Form("");
		// The name field accepts at most 5 characters; commandAction also demands at least 3.
		nameField = new TextField(strings[LNG_NAME], "", 5, TextField.ANY);
		form.append(nameField);
		backCommand = new Command(strings[LNG_BACK], Command.BACK, 0);
		okCommand = new Command(strings[LNG_OK], Command.OK, 1);
		form.setCommandListener(this);
	}

	// Each byte holds a formation cell: column in the high nibble, row in the low one.
	void loadGrid(byte[] grid) {
		// Cells start at byte 9 of the block, one run of 35 per outfield piece, and both nibbles
		// are masked to 0..15.
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 35; j++) {
				byte b = grid[9 + i * 35 + j];
				gridData[i][j][0] = (byte) (b >> 4 & 0xF);
				gridData[i][j][1] = (byte) (b & 0xF);
			}
		}
	}

	// Delete save record (force new game next time)
	void deleteSaveRecord()
	{
		try
		{
			// Removes the record whose id is one below the next id to be issued, the id of the
			// record added last; hasSave is cleared only if no exception comes first.
			RecordStore rs = RecordStore.openRecordStore("fx", true);
			if (rs.getNumRecords() > 0)
			{
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			hasSave = false;
			rs.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	// Load last save record from RMS (stores hasSave + saveData)
	void loadSaveRecord()
	{
		// Cleared first so it stays false when the store is empty or cannot be read.
		hasSave = false;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("fx", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				// Dropping the old array and collecting first lets its memory be reused for the
				// record being read.
				saveData = null;
				System.gc();
				// The record replaces saveData whole; writeSaveRecord writes the whole array, 124
				// bytes once generateSave has built it.
				saveData = re.nextRecord();
				hasSave = true;
			}
			re.destroy();
			re = null;
			rs.closeRecordStore();
			rs = null;
			System.gc();
		}
		catch (Exception e)
		{
		}
	}

	// Load hall of fame names and countries from RMS
	void loadSettings() {
		// Expects the layout written by saveSettings: three pairs of UTF name and country byte.
		try {
			RecordStore rs = RecordStore.openRecordStore("fc", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				byte[] data = re.nextRecord();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				for (int i = 0; i < 3; i++) {
					playerNames[i] = dis.readUTF();
					playerCountries[i] = dis.readByte();
				}
				dis.close();
				bais.close();
			}
			re.destroy();
			re = null;
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	// Save hall of fame names and countries to RMS
	void saveSettings() {
		try {
			// The whole store is dropped first so the hall of fame stays a single record. It holds
			// three entries of UTF name and country byte, indexed by difficulty. A null name is
			// written as empty, which drawHallOfFame shows as "--".
			RecordStore.deleteRecordStore("fc");
			// 28 is only the starting capacity; the stream grows for longer names.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(28);
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 3; i++) {
				dos.writeUTF(playerNames[i] != null ? playerNames[i] : "");
				dos.writeByte(playerCountries[i]);
			}
			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();
			RecordStore rs = RecordStore.openRecordStore("fc", true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public void writeSaveRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("fx", true);
			if (rs.getNumRecords() > 0)
			{
				// Same step as deleteSaveRecord, so each write replaces the latest save record
				// instead of adding another.
				rs.deleteRecord(rs.getNextRecordID() - 1);
			}
			rs.addRecord(saveData, 0, saveData.length);
			rs.closeRecordStore();
			rs = null;
			System.gc();
			hasSave = true;
		}
		catch (Exception e) {
		}
	}

	void saveStatus() {
		try {
			RecordStore.deleteRecordStore("fs");
			RecordStore rs = RecordStore.openRecordStore("fs", true);
			// Stores only the first byte of SoundPlayer.soundEnabled, after dropping the whole
			// store so one record remains.
			rs.addRecord(SoundPlayer.soundEnabled, 0, 1);
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	void loadStatus() {
		try {
			RecordStore rs = RecordStore.openRecordStore("fs", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				// The record's array becomes the flag array itself; its first byte is the on or
				// off value the pause menu reads.
				SoundPlayer.soundEnabled = re.nextRecord();
			}
			re.destroy();
			re = null;
			rs.closeRecordStore();
			rs = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	// Offset of a cup stage's matches in saveData
	int getSlotStart(int stage)
	{
		// Stage 0 holds eight matches, then four, two and one; see saveData for the byte layout.
		switch (stage)
		{
			case 1:
				return 64;

			case 2:
				return 96;

			case 3:
				return 112;

			default:
				return 0;
		}
	}

	// Number of matches in a cup stage
	int getSlotCount(int stage)
	{
		switch (stage)
		{
			case 1:
				return 4;

			case 2:
				return 2;

			case 3:
				return 1;

			default:
				return 8;
		}
	}

	/**
	 * Finds the player's match in the current stage by checking only the first country of each
	 * match, which holds because generateSave and advanceSave swap the player's country into that
	 * place; returns the match's byte offset, or -1.
	 */
	int findSlot()
	{
		int slot = getSlotStart(saveData[SAVE_STAGE_IDX]);
		int teams = getSlotCount(saveData[SAVE_STAGE_IDX]);
		for (int i = 0; i < teams; i++)
		{
			if (saveData[slot + i * 4] == saveData[SAVE_PLAYER_IDX])
			{
				return slot + i * 4;
			}
		}
		return -1;
	}

	/**
	 * The opponent is the second country of the player's match.
	 */
	String getSlotName()
	{
		return countryNames[saveData[findSlot() + 1] * 2 + 1];
	}

	// Start a new cup: shuffle the 16 countries into 8 pairings.
	void generateSave()
	{
		byte[] indices;
		saveData = null;
		System.gc();
		saveData = new byte[124];
		saveData[SAVE_PLAYER_IDX] = (byte) playerCountry;
		saveData[SAVE_DIFF_IDX] = (byte) difficulty;
		saveData[SAVE_DURATION_IDX] = (byte) durationIndex;
		saveData[SAVE_STAGE_IDX] = 0;
		indices = new byte[16];
		for (int i = 0; i < 16; i++) {
			indices[i] = (byte) i;
		}
		rng.setSeed(System.currentTimeMillis());
		int remaining = 16;
		int outIdx = 0;
		while (remaining > 0)
		{
			// Draws without replacement: pick a place among the countries left, take it, and close
			// the gap by shifting the rest down. Two picks make one match, whose scores start at
			// 99. Example: with 16 left and pick 5, country 5 is taken and 6..15 move to 5..14.
			int pick1 = (int) (Math.abs(rng.nextLong()) % remaining);
			saveData[outIdx++] = indices[pick1];
			if (pick1 < 15) {
				System.arraycopy(indices, pick1 + 1, indices, pick1, 15 - pick1);
			}
			remaining--;
			int pick2 = (int) (Math.abs(rng.nextLong()) % remaining);
			saveData[outIdx++] = indices[pick2];
			if (pick2 < 15) {
				System.arraycopy(indices, pick2 + 1, indices, pick2, 15 - pick2);
			}
			remaining--;
			saveData[outIdx++] = 99;
			saveData[outIdx++] = 99;
		}
		// If the player's country was drawn second in its match it is swapped to first, which
		// findSlot relies on.
		for (int j = 0; j < 8; j++)
		{
			if (saveData[j * 4 + 1] == playerCountry)
			{
				byte tmp = saveData[j * 4];
				saveData[j * 4] = saveData[j * 4 + 1];
				saveData[j * 4 + 1] = tmp;
				break;
			}
		}
		writeSaveRecord();
	}

	// Simulate the other matches of the stage and build the next stage.
	void advanceSave()
	{
		// Called after the player wins: every match of the current stage gets random scores, then
		// the player's match is overwritten with the real score.
		int start = getSlotStart(saveData[SAVE_STAGE_IDX]);
		int slots = getSlotCount(saveData[SAVE_STAGE_IDX]);
		rng.setSeed(System.currentTimeMillis());
		for (int m = 0; m < slots; m++)
		{
			int score1;
			int score2;
			do
			{
				int ch1 = ratings[saveData[start + m * 4]];
				int ch2 = ratings[saveData[start + m * 4 + 1]];
				// Goals are taken from goalChoices, whose values are 0..5. Both picks end with %
				// goalChoices.length, so the index always stays inside the table.
				int idx1 = Math.abs(rng.nextInt()) % ch1 % goalChoices.length;
				score1 = goalChoices[idx1];
				score2 = goalChoices[Math.abs(rng.nextInt() + idx1) % ch2 % goalChoices.length];
			}
			while (score1 == score2);
			saveData[start + m * 4 + 2] = (byte) score1;
			saveData[start + m * 4 + 3] = (byte) score2;
		}
		// findSlot looks at the current stage, which is only raised at the end of this method.
		saveData[findSlot() + 2] = (byte) scores[SIDE_A];
		saveData[findSlot() + 3] = (byte) scores[SIDE_B];
		// Winners of matches 0 and 1 form match 0 of the next stage, matches 2 and 3 form match 1,
		// and so on; i moves by two per pass. The first country goes through only with a strictly
		// higher score, otherwise the second does.
		int offset = getSlotStart(saveData[SAVE_STAGE_IDX] + 1);
		for (int i = 0; i < slots; i++)
		{
			saveData[offset++] = saveData[start + i * 4 + 2] > saveData[start + i * 4 + 3] ? saveData[start + i * 4] : saveData[start + i * 4 + 1];
			i++;
			saveData[offset++] = saveData[start + i * 4 + 2] > saveData[start + i * 4 + 3] ? saveData[start + i * 4] : saveData[start + i * 4 + 1];
			saveData[offset++] = 99;
			saveData[offset++] = 99;
		}
		// The player's country is swapped into first place of its new match for findSlot, and only
		// then is the stage raised.
		for (int j = 0; j < getSlotCount(saveData[SAVE_STAGE_IDX] + 1); j++)
		{
			if (saveData[getSlotStart(saveData[SAVE_STAGE_IDX] + 1) + j * 4 + 1] == saveData[SAVE_PLAYER_IDX])
			{
				byte tmp = saveData[getSlotStart(saveData[SAVE_STAGE_IDX] + 1) + j * 4];
				saveData[getSlotStart(saveData[SAVE_STAGE_IDX] + 1) + j * 4] = saveData[getSlotStart(saveData[SAVE_STAGE_IDX] + 1) + j * 4 + 1];
				saveData[getSlotStart(saveData[SAVE_STAGE_IDX] + 1) + j * 4 + 1] = tmp;
				break;
			}
		}
		saveData[SAVE_STAGE_IDX]++;
	}

	/**
	 * Moves the camera a tenth of the way to its target each frame, at least one pixel. A target
	 * 55 pixels away gives steps of 5, then 5 again, and ends with 1-pixel steps.
	 */
	void updateCamera() {
		if (cameraTarget == null)
			return;
		// Centres the target: its x plus the margin minus half the screen width, never below 0.
		int targetX = Math.max(cameraTarget.x + BOARD_MARGIN - SCREEN_WIDTH / 2, 0);
		if (camX != targetX) {
			int delta = Math.max(Math.abs(targetX - camX) / 10, 1);
			if (camX < targetX) {
				camX += delta;
				if (camX > targetX)
					camX = targetX;
			} else if (camX > targetX) {
				camX -= delta;
				if (camX < targetX)
					camX = targetX;
			}
		}
		int targetY = Math.max(cameraTarget.y + BOARD_MARGIN - SCREEN_HEIGHT / 2, 0);
		if (camY != targetY) {
			int delta = Math.max(Math.abs(targetY - camY) / 10, 1);
			if (camY < targetY) {
				camY += delta;
				if (camY > targetY)
					camY = targetY;
			} else if (camY > targetY) {
				camY -= delta;
				if (camY < targetY)
					camY = targetY;
			}
		}
		// The view is clamped to the pitch plus both margins: 360 + 2 * 40 = 440 high gives a
		// largest camY of 440 - 128 = 312, and 255 + 2 * 40 = 335 wide gives camX up to 207.
		if (camY < 0)
			camY = 0;
		else if (camY + SCREEN_HEIGHT > 440)
			camY = 312;
		if (camX < 0)
			camX = 0;
		else if (camX + SCREEN_WIDTH > 335)
			camX = 207;
	}

	/**
	 * Sends the ball from the current holder, which must be non-null: the holder is released and
	 * kept in prevPiece and lastSide, and speed and vertical speed both start at 15 * power in
	 * 8-bit fixed point. Power 100 gives 1500, almost 6 pixels a frame; power 20 gives 300, just
	 * over 1 pixel.
	 */
	void launchBall(int power, int angle) {
		if (power > 100)
			power = 100;
		activePiece.setMode(0);
		activePiece.throwStage = 0;
		prevPiece = activePiece;
		lastSide = activePiece.side;
		activePiece = null;
		ball.angle = angle;
		ball.speed = 15 * power;
		ball.verticalSpeed = ball.speed;
		ball.preciseX = ball.x << 8;
		ball.preciseY = ball.y << 8;
		ball.height = 0;
		ball.preciseHeight = 0;
		// For 8 frames updateHolder gives the ball to nobody, and the kicker's own keeper can't
		// take it (see updateKeepers). This stops the kicker's side from catching its own kick at once.
		cooldown = 8;
	}

	/**
	 * Draws the text in yellow over a black copy one pixel down and right, on a transparent image
	 * one pixel larger than the text; drawField centres it on screen.
	 */
	void makeTextImage(String text)
	{
		messageImage = null;
		System.gc();
		messageImage = DirectUtils.createImage(SMALL_FONT.stringWidth(text) + 1, SMALL_FONT.getHeight() + 1, 0);
		Graphics g = messageImage.getGraphics();
		g.setFont(SMALL_FONT);
		g.setColor(0);
		g.drawString(text, 1, 1, 20);
		g.setColor(0xFFFF00);
		g.drawString(text, 0, 0, 20);
	}

	/**
	 * Builds the line-up banner: the player's country on top, the opponent below and the half
	 * label at the bottom, each with a one-pixel black shadow. In the 46-pixel height the second
	 * name sits at 46 - 16 - 1 - 9 - 1 = 19 and the label at 37.
	 */
	void makeTitleImage()
	{
		messageImage = null;
		System.gc();
		String leftName = countryNames[playerCountry * 2 + 1];
		String rightName = countryNames[opponentCountry * 2 + 1];
		messageImage = DirectUtils.createImage(Math.max(LARGE_FONT.stringWidth(leftName), LARGE_FONT.stringWidth(rightName)) + 1, 46, 0);
		Graphics g = messageImage.getGraphics();
		g.setFont(LARGE_FONT);
		g.setColor(0);
		g.drawString(leftName, (messageImage.getWidth() - LARGE_FONT.stringWidth(leftName)) / 2 + 1, 1, 20);
		g.drawString(rightName, (messageImage.getWidth() - LARGE_FONT.stringWidth(rightName)) / 2 + 1, messageImage.getHeight() - 16 - 9 - 1, 20);
		g.setFont(SMALL_FONT);
		g.drawString(strings[LNG_FIRST_HALF + round], (messageImage.getWidth() - SMALL_FONT.stringWidth(strings[LNG_FIRST_HALF + round])) / 2 + 1, messageImage.getHeight() - 9 - 1, 20);
		g.setColor(0xFFFFFF);
		g.setFont(LARGE_FONT);
		g.drawString(leftName, (messageImage.getWidth() - LARGE_FONT.stringWidth(leftName)) / 2, 0, 20);
		g.drawString(rightName, (messageImage.getWidth() - LARGE_FONT.stringWidth(rightName)) / 2, messageImage.getHeight() - 16 - 1 - 9 - 1, 20);
		g.setFont(SMALL_FONT);
		g.setColor(0xFFFF00);
		g.drawString(strings[LNG_FIRST_HALF + round], (messageImage.getWidth() - SMALL_FONT.stringWidth(strings[LNG_FIRST_HALF + round])) / 2, messageImage.getHeight() - 9, 20);
	}

	/**
	 * Moves a ball that has speed along its angle; y is subtracted because angles count up as
	 * positive while screen y grows down.
	 */
	protected void updatePhysics() {
		if (ball.speed <= 0)
			return;
		// Fixed point with 8 fraction bits. GRAVITY takes 250 off the vertical speed each frame.
		ball.verticalSpeed -= GRAVITY;
		ball.preciseX += MathUtil.cos(ball.angle, ball.speed);
		ball.preciseY -= MathUtil.sin(ball.angle, ball.speed);
		ball.preciseHeight += ball.verticalSpeed;

		// Bounce on the ground
		if (ball.preciseHeight < 0) {
			ball.offsetY = 0;
			ball.offsetX = 0;
			// Each ground bounce keeps 93% of the ground speed, reflects the height at 60% and
			// reverses vertical speed at 65%; shifting by 8 before dividing keeps fraction bits.
			// For speed 1500: 384000 / 100 * 93 >> 8 = 1395.
			ball.speed = (int) ((long) (ball.speed << 8) / 100 * 93 >> 8);
			ball.preciseHeight = -(int) ((long) (ball.preciseHeight << 8) / 100 * 60 >> 8);
			ball.verticalSpeed = -(int) ((long) (ball.verticalSpeed << 8) / 100 * 65 >> 8);
			// Below 250, under one pixel a frame, the ball stops.
			if (ball.speed < 250)
				ball.stop();
		}
		ball.x = ball.preciseX >> 8;
		ball.y = ball.preciseY >> 8;
		ball.height = ball.preciseHeight >> 8;

		// Bounce off the left goal post
		if ((ball.y == 0 || ball.y == BOARD_H) && ball.x >= POST_LEFT && ball.x <= GOAL_LEFT) {
			// Negating the sine flips the ball's vertical direction, so a ball on a goal line
			// within a post's width bounces back, losing 7% of its speed.
			ball.angle = MathUtil.atan2(-MathUtil.sin(ball.angle, 256), MathUtil.cos(ball.angle, 256));
			ball.speed = (int) ((long) (ball.speed << 8) / 100 * 93 >> 8);
		}

		// Bounce off the right goal post
		if ((ball.y == 0 || ball.y == BOARD_H) && ball.x >= GOAL_RIGHT && ball.x <= POST_RIGHT) {
			ball.angle = MathUtil.atan2(-MathUtil.sin(ball.angle, 256), MathUtil.cos(ball.angle, 256));
			ball.speed = (int) ((long) (ball.speed << 8) / 100 * 93 >> 8);
		}
	}

	// Put both teams off the pitch and send them to their kickoff positions.
	void resetBoard() {
		// lastSide -1 means nobody has touched the ball yet.
		lastSide = -1;
		prevPiece = null;
		controlledPiece = null;
		activePiece = null;
		ball.stop();
		ball.x = BOARD_MID_X;
		ball.y = BOARD_MID_Y;
		for (int i = 0; i < 11; i++) {
			// Everyone starts in a row off the left edge, from x -106 for the keeper to -46 for
			// index 10, the top team at y 160 and the bottom at 200, then walks on to its target.
			pieces[topSide][i].x = -(11 - i) * 6 - 40;
			pieces[topSide][i].y = 160;
			pieces[topSide][i].syncToPosition();
			pieces[bottomSide][i].x = -(11 - i) * 6 - 40;
			pieces[bottomSide][i].y = 200;
			pieces[bottomSide][i].syncToPosition();
		}
		// Keepers stand at y 20 and 340; indexes 1..8 fill two rows of four at x 31, 94, 157 and
		// 220, 60 and 120 pixels from the halfway line.
		pieces[topSide][0].setTarget(BOARD_MID_X, 20);
		pieces[bottomSide][0].setTarget(BOARD_MID_X, 340);
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 4; c++) {
				pieces[topSide][1 + r * 4 + c].setTarget(63 * c + 31, BOARD_MID_Y - (r + 1) * 60);
				pieces[bottomSide][1 + r * 4 + c].setTarget(63 * c + 31, BOARD_MID_Y + (r + 1) * 60);
			}
		}
		// The kicking side's 9 stands on the centre spot with 10 beside it; the other side's two
		// wait 30 pixels back in their own half.
		pieces[turnSide][9].setTarget(BOARD_MID_X, BOARD_MID_Y);
		pieces[turnSide][10].setTarget(157, BOARD_MID_Y);
		int other = (turnSide + 1) % 2;
		pieces[other][9].setTarget(94, other == bottomSide ? 210 : 150);
		pieces[other][10].setTarget(157, other == bottomSide ? 210 : 150);
		cameraTarget = pieces[turnSide][9];
		// drawTimer keeps pushing this forward during the line-up, so the half's time only starts
		// to run at kickoff.
		deadline = System.currentTimeMillis() + durations[durationIndex];
	}

	/**
	 * Enters a phase: shared counters and any charge are cleared and both keepers leave their
	 * dive. side is the scoring side for PHASE_GOAL and the side taking the set piece for
	 * throw-ins, corners and goal kicks; other phases ignore it.
	 */
	void setState(int state, int side) {
		phase = state;
		phaseTicks = 0;
		frameCount = 0;
		tick = 0;
		holdStart = -1L;
		pieces[SIDE_A][0].setMode(0);
		pieces[SIDE_B][0].setMode(0);
		messageImage = null;
		switch (phase) {
		case PHASE_LINE_UP:
			resetBoard();
			makeTitleImage();
			// Scores are only cleared here, which is why PHASE_SECOND_HALF sets phase directly
			// instead of calling setState(PHASE_LINE_UP).
			scores[1] = 0;
			scores[0] = 0;
			ball.height = 0;
			ball.preciseHeight = 0;
			break;
		case PHASE_KICKOFF:
			remainingMs = deadline - System.currentTimeMillis();
			ball.stop();
			pendingSound = 0;
			// activePiece must already hold the ball; runState sets it before this call. The
			// computer kicks off at once with power 30..39 along angle 0, while the player's
			// kickoff waits for FIRE in runState.
			if (activePiece.side != 1)
				break;
			cameraTarget = ball;
			launchBall(30 + Math.abs(rng.nextInt()) % 10, 0);
			phase = PHASE_PLAY;
			break;
		case PHASE_THROW_IN:
			// Stoppage phases store the time left here and runState restores deadline from it
			// every frame, so the clock stops until play resumes.
			remainingMs = deadline - System.currentTimeMillis();
			makeTextImage(strings[LNG_THROW_IN]);
			pendingSound = 0;
			aiPiece = sideCandidates[side][0];
			// The taker is the side's nearest outfield piece and walks to the touchline, x 0 or
			// FIELD_W, at the ball's height.
			aiPiece.setTarget(ball.x > FIELD_W ? FIELD_W : 0, ball.y);
			cameraTarget = aiPiece;
			controlledPiece = null;
			activePiece = null;
			break;
		case PHASE_CORNER:
			remainingMs = deadline - System.currentTimeMillis();
			makeTextImage(strings[LNG_CORNER]);
			pendingSound = 0;
			aiPiece = sideCandidates[side][0];
			cameraTarget = aiPiece;
			controlledPiece = null;
			// The taker goes to the nearer corner: x 0 or FIELD_W, y 1 or 359.
			aiPiece.setTarget(ball.x < BOARD_MID_X ? 0 : FIELD_W, ball.y <= 0 ? 1 : 359);
			steer = 0;
			break;
		case PHASE_GOAL_KICK:
			remainingMs = deadline - System.currentTimeMillis();
			makeTextImage(strings[LNG_GOAL_KICK]);
			pendingSound = 0;
			aiPiece = pieces[side][0];
			if (side == topSide) {
				aiPiece.setTarget(BOARD_MID_X, 20);
			} else {
				aiPiece.setTarget(BOARD_MID_X, 340);
			}
			cameraTarget = aiPiece;
			controlledPiece = null;
			break;
		case PHASE_KEEPER_BALL:
			controlledPiece = null;
			aiPiece = activePiece;
			// The keeper already holds the ball; setting mode 0 ends any dive so it stands for the
			// restart.
			aiPiece.mode = 0;
			ball.stop();
			break;
		case PHASE_GOAL:
			remainingMs = deadline - System.currentTimeMillis();
			scores[side]++;
			break;
		case PHASE_HALF_TIME:
		case PHASE_FULL_TIME:
			// Everybody walks off the pitch
			pendingSound = 1;
			controlledPiece = null;
			activePiece = null;
			ball.x = -60;
			ball.y = BOARD_MID_Y;
			cameraTarget = ball;
			for (int team = 0; team < 2; team++) {
				for (int i = 0; i < 11; i++) {
					pieces[team][i].setTarget(ball.x, ball.y);
				}
			}
			break;
		case PHASE_SECOND_HALF: {
			// Swap ends and the kickoff side
			turnSide = (turnSide + 1) % 2;
			int oldTop = topSide;
			topSide = bottomSide;
			bottomSide = oldTop;
			round = 1;
			resetBoard();
			makeTitleImage();
			// Phase is set by hand after resetBoard so the scores survive into the second half.
			phase = PHASE_LINE_UP;
			break;
		}
		}
	}

	/**
	 * Empties the shared form and removes both commands; each step swallows its own errors so one
	 * failure does not stop the others.
	 */
	void clearForm() {
		try {
			while (form.size() > 0)
				form.delete(0);
		} catch (Exception e) {
		}
		try {
			form.removeCommand(backCommand);
		} catch (Exception e) {
		}
		try {
			form.removeCommand(okCommand);
		} catch (Exception e) {
		}
	}

	/**
	 * Switches screen and prepares its state; drawn and keyMask are cleared so the new screen
	 * paints once and the key that caused the switch does not act on it again.
	 */
	void setScreen(int s) {
		screen = s;
		drawn = 0;
		keyMask = 0;
		switch (screen) {
		case SCREEN_GAME: {
			round = 0;
			splashImage = null;
			try {
				// Ends and the kickoff side are chosen at random for each match.
				topSide = Math.abs(rng.nextInt()) % 2;
				bottomSide = (topSide + 1) % 2;
				turnSide = Math.abs(rng.nextInt()) % 2;
			} catch (Exception e) {
			}
			System.gc();
			// Computer strength for the match. For an opponent rated 72, a player rated 66 and
			// difficulty 1: aiRate 28, aiDelay 2, passChance 648, spread 48, ratingDiff -6,
			// aiPeriod 10, and speed 247 clamped to 235, so its outfield pieces run at 470.
			int ratingDiff = ratings[playerCountry] - ratings[opponentCountry];
			aiRate = ratings[opponentCountry] / 4 + 10;
			aiDelay = 9 - ratings[opponentCountry] / 10;
			// Per mille, against a draw of 0..999 in aiPass: rating 72 gives 648.
			passChance = ratings[opponentCountry] * 9;
			spread = 120 - ratings[opponentCountry];
			thinkInterval = 4;
			int opponentSpeed = 0;
			switch (difficulty) {
			case 0:
				aiPeriod = 15 + ratingDiff / 6;
				opponentSpeed = 210 - ratingDiff * 2;
				if (opponentSpeed < 170)
					opponentSpeed = 170;
				if (opponentSpeed > 210)
					opponentSpeed = 210;
				thinkInterval = 10;
				break;
			case 1:
				aiPeriod = 11 + ratingDiff / 6;
				opponentSpeed = 235 - ratingDiff * 2;
				if (opponentSpeed < 185)
					opponentSpeed = 185;
				if (opponentSpeed > 235)
					opponentSpeed = 235;
				thinkInterval = 7;
				break;
			case 2:
				aiPeriod = 7 + ratingDiff / 6;
				opponentSpeed = 250 - ratingDiff * 2;
				if (opponentSpeed < 210)
					opponentSpeed = 210;
				if (opponentSpeed > 250)
					opponentSpeed = 250;
				thinkInterval = 4;
				break;
			}
			// Only indexes 1..10 of the computer side change, so its keeper keeps the speed from
			// loadResources.
			for (int i = 1; i < 11; i++)
				pieces[SIDE_B][i].defaultSpeed = speedScale * opponentSpeed;
			teamSprites = ImageTools.remapTiles(playerSprites, playerCountry, opponentCountry);
			setState(PHASE_LINE_UP, turnSide);
			break;
		}
		case SCREEN_COUNTRY:
		case SCREEN_CUP_COUNTRY:
			menuCursor = 0;
			opponentCountry = -1;
			playerCountry = -1;
			break;
		case SCREEN_OPPONENT:
			menuCursor = 0;
			// The cursor starts at country 0 but moves to 1 when the player already chose 0.
			if (menuCursor == playerCountry) {
				menuCursor++;
				if (menuCursor > 15)
					menuCursor = 0;
			}
			opponentCountry = -1;
			break;
		case SCREEN_DIFFICULTY:
		case SCREEN_CUP_DIFFICULTY:
			menuCursor = difficulty;
			for (int i = 0; i < 3; i++)
				menuItems[i] = strings[LNG_DIFFICULTY_FIRST + i];
			menuCount = 3;
			break;
		case SCREEN_DURATION:
		case SCREEN_CUP_DURATION:
			menuCursor = durationIndex;
			for (int i = 0; i < 3; i++)
				menuItems[i] = strings[LNG_DURATION_FIRST + i];
			menuCount = 3;
			break;
		case SCREEN_MAIN_MENU:
			teamSprites = null;
			messageImage = null;
			if (splashImage == null)
			{
				try
				{
					splashImage = Image.createImage("/fl");
				}
				catch (Exception e) {
				}
			}
			// Items 1, 3 and 4 use string indexes 15, 16 and 17, which have no named constant; run
			// maps positions 0..4 to new game, cup, hall of fame, help and exit.
			menuItems[0] = strings[LNG_NEW_GAME];
			menuItems[1] = strings[15];
			menuItems[2] = strings[LNG_HALL_OF_FAME];
			menuItems[3] = strings[16];
			menuItems[4] = strings[17];
			menuCount = 5;
			menuCursor = 0;
			System.gc();
			break;
		case SCREEN_CUP_MENU:
			teamSprites = null;
			for (int i = 0; i < 3; i++)
				menuItems[i] = strings[LNG_CUP_MENU_FIRST + i];
			menuItems[3] = strings[LNG_BACK];
			menuCount = 4;
			menuCursor = 0;
			System.gc();
			break;
		case SCREEN_CUP_TABLE:
			// The table opens at the current stage; the cursor can then step back to earlier ones.
			menuCursor = saveData[SAVE_STAGE_IDX];
			break;
		case SCREEN_RESULT:
			teamSprites = null;
			System.gc();
			// Only cup matches touch the save. A win before the final advances and writes it, a
			// win in the final sets stage 4 and deletes the record, a loss deletes it, and a draw
			// leaves it as it was, so the same match is offered again.
			if (mode != 1)
				break;
			if (scores[SIDE_A] > scores[SIDE_B]) {
				if (saveData[SAVE_STAGE_IDX] < 3) {
					advanceSave();
					writeSaveRecord();
				} else {
					// Cup won
					saveData[SAVE_STAGE_IDX] = 4;
					deleteSaveRecord();
				}
			} else if (scores[SIDE_A] < scores[SIDE_B]) {
				deleteSaveRecord();
			}
			break;
		case SCREEN_PAUSE:
			remainingMs = deadline - System.currentTimeMillis();
			menuItems[0] = strings[LNG_CONTINUE];
			menuItems[1] = strings[LNG_QUIT];
			// The label follows the first byte of SoundPlayer.soundEnabled, 0 meaning off.
			menuItems[2] = strings[LNG_SOUND] + " : " + strings[SoundPlayer.soundEnabled[0] == 0 ? LNG_OFF : LNG_ON];
			menuCount = 3;
			menuCursor = 0;
			break;
		case SCREEN_ENTER_NAME:
			clearForm();
			form.append(nameField);
			form.addCommand(okCommand);
			form.setTitle("");
			// Name entry and help leave the canvas for the shared form; commandAction brings the
			// canvas back.
			main.display.setCurrent(form);
			break;
		case SCREEN_HELP:
			clearForm();
			form.setTitle(strings[16]);
			try {
				String[] helpStrings = ImageTools.readStrings(new DataInputStream(getClass().getResourceAsStream("/hlp")));
				form.append(helpStrings[0]);
				helpStrings = null;
			} catch (Exception e) {
			}
			form.addCommand(backCommand);
			System.gc();
			main.display.setCurrent(form);
			break;
		}
	}

	// Move field players towards their formation slots for the ball's cell.
	void moveOthers(Follower except) {
		// slot is the ball's cell, 0..34. Example: a ball at (129, 180) is cell (2, 3), slot 17.
		int slot = cellY * 5 + cellX;
		// The computer's pieces take their formation targets only on frames where frameCount is a
		// multiple of aiPeriod, which slows their reaction; the player's team updates every frame.
		boolean apply = frameCount % aiPeriod == 0;
		for (int i = 1; i < 11; i++) {
			Follower topcandidate = pieces[topSide][i];
			if (topcandidate != except && topcandidate != controlledPiece) {
				// A pass receiver runs to where the ball will be after stepsRemaining frames instead
				// of going to its slot.
				if (topcandidate.stepsRemaining > 0 && phase == PHASE_PLAY) {
					topcandidate.setTarget(ball.xAt(topcandidate.stepsRemaining), ball.yAt(topcandidate.stepsRemaining));
				} else if (topSide != 1 || apply) {
					// Top team: column times PIECE_W plus 8 and row times ROW_H plus 11, the
					// centre of a 17 by 22 box.
					topcandidate.setTarget(gridData[topcandidate.index - 1][slot][0] * PIECE_W + 8, gridData[topcandidate.index - 1][slot][1] * ROW_H + 11);
				}
			}
			Follower bottomcandidate = pieces[bottomSide][i];
			if (bottomcandidate != except && bottomcandidate != controlledPiece) {
				if (bottomcandidate.stepsRemaining > 0 && phase == PHASE_PLAY) {
					bottomcandidate.setTarget(ball.xAt(bottomcandidate.stepsRemaining), ball.yAt(bottomcandidate.stepsRemaining));
				} else if (bottomSide != 1 || apply) {
					// The bottom team reads the same table turned round, slot 34 - slot with
					// column 14 - col and row 15 - row, so both teams keep one shape facing
					// opposite goals; slot 17 maps to itself.
					bottomcandidate.setTarget((14 - gridData[bottomcandidate.index - 1][34 - slot][0]) * PIECE_W + 8, (15 - gridData[bottomcandidate.index - 1][34 - slot][1]) * ROW_H + 11);
				}
			}
		}
	}

	// Quicksort by y so that lower sprites are drawn on top.
	void sortByY(Sprite[] list, int lo, int hi) {
		// Sorts list[lo..hi] in place by ascending y, so later entries are drawn over earlier
		// ones.
		int left = lo;
		int right = hi;
		if (hi > lo) {
			int pivot = list[(lo + hi) / 2].y;
			while (left <= right) {
				while (left < hi && list[left].y < pivot)
					left++;
				while (right > lo && list[right].y > pivot)
					right--;
				if (left <= right) {
					Sprite spr = list[left];
					list[left] = list[right];
					list[right] = spr;
					left++;
					right--;
				}
			}
			if (lo < right)
				sortByY(list, lo, right);
			if (left < hi)
				sortByY(list, left, hi);
		}
	}

	/**
	 * Moves every piece in mode 0 except the given one toward target at the given speed and
	 * reports whether any is still moving after its step; callers use false to learn that everyone
	 * has arrived.
	 */
	boolean applyToOthers(Sprite target, Follower except, int speed) {
		int count = 0;
		for (int team = 0; team < 2; team++) {
			for (int i = 0; i < 11; i++) {
				if (pieces[team][i] != except && pieces[team][i].mode == 0) {
					pieces[team][i].moveToward(target, speed);
					if (pieces[team][i].isMoving())
						count++;
				}
			}
		}
		return count > 0;
	}

	// Pick which nearby piece gets the ball.
	void updateHolder() {
		// A ball higher than 5 belongs to nobody.
		if (ball.height > 5) {
			activePiece = null;
			return;
		}
		Follower prev = activePiece;
		int side = activePiece != null ? activePiece.side : -1;
		// The holder loses the ball once it is more than 6 pixels away.
		if (activePiece != null && activePiece.ballDistance > 6)
			activePiece = null;
		int reach = 6;
		// During the cooldown after a kick nobody can take the ball.
		if (cooldown-- > 0)
			return;
		// The side tested first is random. The holder's own side is skipped, so only the opposing
		// nearest piece can take a held ball; for a free ball with both nearest pieces within
		// reach, the side tested second ends up holding it, so contested balls go either way at
		// even odds.
		int candidateSide = Math.abs(rng.nextInt()) % 2;
		if (side != candidateSide && sideCandidates[candidateSide][0].ballDistance <= reach) {
			prevPiece = activePiece;
			activePiece = sideCandidates[candidateSide][0];
		}
		candidateSide = (candidateSide + 1) % 2;
		if (side != candidateSide && sideCandidates[candidateSide][0].ballDistance <= reach) {
			prevPiece = activePiece;
			activePiece = sideCandidates[candidateSide][0];
		}
		// A change of holder restarts frameCount, which times the computer's next decisions.
		if (prev != activePiece)
			frameCount = 0;
	}

	// Formation cell of the ball.
	void computeCell() {
		// Example: a ball at x 260 gives 5, clamped to 4; y 357 gives 7, clamped to 6.
		cellX = ball.x / CELL_SIZE;
		if (cellX < 0)
			cellX = 0;
		else if (cellX > 4)
			cellX = 4;
		cellY = ball.y / CELL_SIZE;
		if (cellY < 0)
			cellY = 0;
		else if (cellY > 6)
			cellY = 6;
	}

	// Computer player passes to a team mate.
	void aiPass() {
		// Only the computer passes, and only while one of its pieces holds the ball.
		if (activePiece == null || activePiece.side == 0)
			return;
		// Passes are tried every aiRate ticks and then go ahead with probability passChance/1000.
		if (Math.abs(rng.nextLong()) % 1000 > passChance)
			return;
		Follower target = null;
		int bestDist = 99999;
		// A piece not on topSide attacks toward y 0, so receivers may be at most aiPeriod * 2
		// pixels further back (larger y); the other branch mirrors this for the top team. The
		// nearest such team mate beyond HIT_MARGIN is chosen.
		if (activePiece.side != topSide) {
			for (int i = 1; i < 11; i++) {
				if (pieces[activePiece.side][i] != activePiece && pieces[activePiece.side][i].y <= activePiece.y + aiPeriod * 2) {
					int dist = MathUtil.distance(pieces[activePiece.side][i].x - activePiece.x, pieces[activePiece.side][i].y - activePiece.y);
					if (dist < bestDist && dist > HIT_MARGIN) {
						target = pieces[activePiece.side][i];
						bestDist = dist;
					}
				}
			}
		} else {
			for (int i = 1; i < 11; i++) {
				if (pieces[activePiece.side][i] != activePiece && pieces[activePiece.side][i].y >= activePiece.y - aiPeriod * 2) {
					int dist = MathUtil.distance(pieces[activePiece.side][i].x - activePiece.x, pieces[activePiece.side][i].y - activePiece.y);
					if (dist < bestDist && dist > HIT_MARGIN) {
						target = pieces[activePiece.side][i];
						bestDist = dist;
					}
				}
			}
		}
		if (target != null && (bestDist > HIT_MARGIN || Math.abs(rng.nextLong()) % 100 > 99 - aiPeriod * 6)) {
			int angle = MathUtil.atan2(activePiece.y - target.y, target.x - activePiece.x);
			activePiece.frameAngle = angle / 32;
			// The pass power is the distance itself, capped at 100 in launchBall: a receiver 60
			// pixels away gets speed 900.
			launchBall(bestDist, angle);
			// The receiver then runs to the ball's predicted spot in moveOthers; with aiPeriod 10
			// it gets 4 frames, and with aiPeriod 12 or more none.
			target.stepsRemaining = 24 - aiPeriod * 2;
		}
	}

	// Computer player shoots at goal when close enough.
	void aiShoot() {
		if (activePiece == null || activePiece.side == 0)
			return;
		boolean shoot = false;
		// Both random margins are drawn each call: reach widens the x window (reach 100 makes it
		// -42..300, the whole pitch) and depth, up to 39, extends how far from goal a shot is
		// taken.
		int reach = Math.abs(rng.nextInt()) % 142;
		int depth = Math.abs(rng.nextInt()) % 40;
		if (activePiece.x > 58 - reach && activePiece.x < 200 + reach) {
			if (activePiece.side == topSide) {
				shoot = activePiece.y > 320 - depth;
			} else {
				shoot = activePiece.y < 40 + depth;
			}
		}
		if (shoot) {
			// Aims at a random x within BOARD_MID_X ± spread on the goal line it attacks; with
			// spread 48 that is 81..176, wider than the mouth at 103..155, so some shots go wide.
			// Power is 80..99.
			int tx = BOARD_MID_X - spread + Math.abs(rng.nextInt()) % (spread * 2);
			int ty = activePiece.side == topSide ? BOARD_H : 0;
			int angle = MathUtil.atan2(activePiece.y - ty, tx - activePiece.x);
			activePiece.frameAngle = angle / 32;
			launchBall(80 + Math.abs(rng.nextInt()) % 20, angle);
		}
	}

	/**
	 * Keeper distances are stored but keepers never become candidates, and the current holder is
	 * skipped. Each piece's ballDistance is its distance to the ball, which updateHolder,
	 * updateGame and updateKeepers read.
	 */
	void findClosest() {
		int nearestA = 999999;
		int secondA = 999999;
		int nearestB = 999999;
		int secondB = 999999;
		pieces[0][0].ballDistance = MathUtil.distance(ball.x - pieces[0][0].x, ball.y - pieces[0][0].y);
		pieces[1][0].ballDistance = MathUtil.distance(ball.x - pieces[1][0].x, ball.y - pieces[1][0].y);
		for (int i = 1; i < 11; i++) {
			int dist = MathUtil.distance(ball.x - pieces[0][i].x, ball.y - pieces[0][i].y);
			pieces[0][i].ballDistance = dist;
			if (pieces[0][i] != activePiece) {
				// With <= the later piece wins a tie for nearest.
				if (dist <= nearestA) {
					secondA = nearestA;
					sideCandidates[0][1] = sideCandidates[0][0];
					nearestA = dist;
					sideCandidates[0][0] = pieces[0][i];
					sideCandidates[0][0].ballDistance = dist;
				} else if (dist <= secondA) {
					secondA = dist;
					sideCandidates[0][1] = pieces[0][i];
					sideCandidates[0][1].ballDistance = dist;
				}
			}
		}
		for (int i = 1; i < 11; i++) {
			int dist = MathUtil.distance(ball.x - pieces[1][i].x, ball.y - pieces[1][i].y);
			pieces[1][i].ballDistance = dist;
			if (pieces[1][i] != activePiece) {
				if (dist <= nearestB) {
					secondB = nearestB;
					sideCandidates[1][1] = sideCandidates[1][0];
					nearestB = dist;
					sideCandidates[1][0] = pieces[1][i];
					sideCandidates[1][0].ballDistance = dist;
				} else if (dist <= secondB) {
					secondB = dist;
					sideCandidates[1][1] = pieces[1][i];
					sideCandidates[1][1].ballDistance = dist;
				}
			}
		}
		// On equal distances side 1's piece is taken.
		nearestPiece = sideCandidates[0][0].ballDistance < sideCandidates[1][0].ballDistance ? sideCandidates[0][0] : sideCandidates[1][0];
	}

	// Goalkeeper behaviour for both teams.
	void updateKeepers() {
		// frames counts keeper updates and gates their thinking by interval.
		frames++;
		int interval = ball.y >= 40 && ball.y <= 320 ? thinkInterval : 1;
		int side = activePiece != null ? activePiece.side : -1;
		for (int player = 0; player < 2; player++) {
			// During a corner both keepers just stand on their goal line spot.
			if (phase == PHASE_CORNER) {
				pieces[player][0].setTarget(BOARD_MID_X, player == topSide ? 20 : 340);
				continue;
			}
			switch (pieces[player][0].mode) {
			case 0:
				// On think frames a ball slower than 256 (one pixel a frame) is handled by
				// positioning; on other frames a moving ball goes through the save logic below.
				if (ball.speed < 256 && frames % interval == 0) {
					if (pieces[player][0].ballDistance < 80) {
						// Near ball (under 80): stand 2..21 pixels off the own goal line, level
						// with the ball when it is within x 94..164, else on the centre.
						pieces[player][0].setTarget(ball.x >= 94 && ball.x <= 164 ? ball.x : BOARD_MID_X, player == topSide ? Math.abs(rng.nextInt()) % 20 + 2 : 360 - (Math.abs(rng.nextInt()) % 20 + 2));
					} else if (side != player && ball.x > 94 && ball.x < 164 && (player == topSide && ball.y < 20 || player == bottomSide && ball.y > 340)) {
						pieces[player][0].setTarget(ball.x, ball.y);
					} else if (side != player && pieces[player][0].ballDistance < 20) {
						pieces[player][0].setTarget(ball.x, ball.y);
					} else if (ball.x > 94 && ball.x < 164) {
						// Otherwise the keeper follows the ball's x within 94..164 and stays on y
						// 20 or 340, closer to the line only when the ball is.
						pieces[player][0].setTarget(Math.max(Math.min(ball.x, 164), 94), player == topSide ? Math.min(20, ball.y) : Math.max(340, ball.y));
					} else {
						pieces[player][0].setTarget(BOARD_MID_X, player == topSide ? 20 : 340);
					}
				} else if (ball.isMoving()) {
					// rX is where the ball will be after a random 0..19 frames, so the keeper may
					// aim early or late.
					int rX = ball.xAt(Math.abs(rng.nextInt()) % 20);
					// A positive sine means the ball travels toward y 0, since updatePhysics
					// subtracts it from y; so each keeper reacts only to balls heading for its own
					// goal and predicted inside the mouth.
					if (player == topSide && rX >= GOAL_LEFT && rX <= GOAL_RIGHT && ball.y < 40 && MathUtil.sin(ball.angle, 2) > 0
							|| player == bottomSide && rX >= GOAL_LEFT && rX <= GOAL_RIGHT && ball.y > 320 && MathUtil.sin(ball.angle, 2) < 0) {
						// Shot on goal: catch it or dive
						if (ball.height <= 5) {
							pieces[player][0].setTarget(ball.x, ball.y);
						} else if (Math.abs(rX - pieces[player][0].x) <= 3) {
							pieces[player][0].setMode(1);
						} else if (rX > pieces[player][0].x) {
							pieces[player][0].setMode(2);
						} else {
							pieces[player][0].setMode(3);
						}
					} else if (player == topSide && ball.x >= 58 && ball.x <= 200 && ball.y < 40 && MathUtil.sin(ball.angle, 2) > 0
							|| player == bottomSide && ball.x >= 58 && ball.x <= 200 && ball.y > 320 && MathUtil.sin(ball.angle, 2) < 0) {
						pieces[player][0].setTarget(ball.x, ball.y);
					}
				}
				// Catch when the ball is low and within 6; a ball the keeper's own side kicked
				// last only after the kick's cooldown. The keeper then faces into the pitch: angle
				// 6 (down) for the top team, 2 (up) for the bottom one.
				if (ball.height < 5 && pieces[player][0].ballDistance < 6 && (lastSide == player && cooldown <= 0 || lastSide != player)) {
					activePiece = pieces[player][0];
					if (player == topSide) {
						activePiece.frameAngle = 6;
					} else {
						activePiece.frameAngle = 2;
					}
					pieces[player][0].setMode(0);
				}
				break;
			case 1:
			case 2:
				if (pieces[player][0].modeTimer > 10)
					pieces[player][0].modeTimer = 10;
				// modeTimer is capped at 10 and the keeper moves on even ticks, using step pair
				// modeTimer / 2 of diveSteps, so a dive covers six steps.
				if (pieces[player][0].modeTimer % 2 == 0) {
					pieces[player][0].x += diveSteps[pieces[player][0].mode - 1][pieces[player][0].modeTimer / 2 * 2];
					pieces[player][0].y += diveSteps[pieces[player][0].mode - 1][pieces[player][0].modeTimer / 2 * 2 + 1];
					pieces[player][0].preciseX = pieces[player][0].x << 8;
					pieces[player][0].preciseY = pieces[player][0].y << 8;
				}
				// A dive catches a ball lower than 10 within 12 pixels, or within 6 once 3 is
				// taken off the vertical gap. A full side dive with diveSteps[1] carries the
				// keeper 2 + 4 + 2 + 4 + 2 + 4 = 18 pixels sideways.
				if (ball.height < 10 && (pieces[player][0].ballDistance < 12 || MathUtil.distance(pieces[player][0].x - ball.x, Math.abs(pieces[player][0].y - ball.y) - 3) < 6)) {
					activePiece = pieces[player][0];
					if (player == topSide) {
						activePiece.frameAngle = 6;
					} else {
						activePiece.frameAngle = 2;
					}
					pieces[player][0].setMode(0);
					break;
				}
				// The dive ends once modeTimer passes 10, returning the keeper to mode 0.
				if (++pieces[player][0].modeTimer > 10)
					pieces[player][0].setMode(0);
				break;
			case 3:
				if (pieces[player][0].modeTimer > 10)
					pieces[player][0].modeTimer = 10;
				if (pieces[player][0].modeTimer % 2 == 0) {
					// Mode 3 reuses the side-dive steps with x negated, a mirror of mode 2.
					pieces[player][0].x -= diveSteps[1][pieces[player][0].modeTimer / 2 * 2];
					pieces[player][0].y += diveSteps[1][pieces[player][0].modeTimer / 2 * 2 + 1];
					pieces[player][0].preciseX = pieces[player][0].x << 8;
					pieces[player][0].preciseY = pieces[player][0].y << 8;
				}
				if (ball.height < 10 && (pieces[player][0].ballDistance < 12 || MathUtil.distance(pieces[player][0].x - ball.x, Math.abs(pieces[player][0].y - ball.y) - 3) < 6)) {
					activePiece = pieces[player][0];
					if (player == topSide) {
						activePiece.frameAngle = 6;
					} else {
						activePiece.frameAngle = 2;
					}
					pieces[player][0].setMode(0);
					break;
				}
				if (++pieces[player][0].modeTimer > 10)
					pieces[player][0].setMode(0);
				break;
			}
		}
	}

	/**
	 * One frame of open play. findClosest must run before updateHolder and updateKeepers, which
	 * read the distances it fills in; then the controlled piece is chosen, formation and computer
	 * targets are set, and the player's keys steer and kick.
	 */
	void updateGame() {
		frameCount++;
		tick++;
		findClosest();
		updateHolder();
		updateKeepers();
		computeCell();
		Follower oldControlled = controlledPiece;
		// Control follows the ball when the player's side holds it. Otherwise it is dropped when
		// the ball is almost still and the controlled piece is over 64 away, or, when the computer
		// holds, when a team mate is more than 32 pixels closer; the nearest piece then takes
		// over.
		if (activePiece != null) {
			if (activePiece.side == 0) {
				controlledPiece = activePiece;
			} else if (ball.speed < 8 && controlledPiece != null && controlledPiece.ballDistance > 64) {
				controlledPiece = null;
			} else if (activePiece.side == 1 && controlledPiece != null && controlledPiece.ballDistance - sideCandidates[0][0].ballDistance > 32) {
				controlledPiece = null;
			}
		}
		if (controlledPiece == null)
			controlledPiece = sideCandidates[0][0];
		// A newly controlled piece is stopped so it does not keep walking to the target it had
		// before.
		if (oldControlled != controlledPiece && controlledPiece != null) {
			controlledPiece.stop();
		}
		moveOthers(null);
		int side = activePiece == null ? -1 : activePiece.side;
		// Every aiPeriod frames the computer sends its nearest piece to a free ball and two pieces
		// to a ball the player holds; its own holder dribbles to a random x 113..144 near the
		// player's goal.
		if (frameCount % aiPeriod == 0) {
			switch (side) {
			case -1:
				sideCandidates[1][0].setTarget(ball.x, ball.y);
				break;
			case 0:
				sideCandidates[1][0].setTarget(ball.x, ball.y);
				sideCandidates[1][1].setTarget(ball.x, ball.y);
				break;
			case 1:
				// Computer dribbles towards the player's goal
				if (topSide == 1) {
					activePiece.setTarget(113 + Math.abs(rng.nextInt()) % 32, 320);
				} else {
					activePiece.setTarget(113 + Math.abs(rng.nextInt()) % 32, 40);
				}
				break;
			}
		}
		aiShoot();
		if (tick % aiRate == 0)
			aiPass();
		// The player's nearest team mates also run to a free or computer-held ball, unless one of
		// them is the piece being steered.
		switch (side) {
		case -1:
			if (controlledPiece != sideCandidates[0][0]) {
				sideCandidates[0][0].setTarget(ball.x, ball.y);
			} else {
				sideCandidates[0][1].setTarget(ball.x, ball.y);
			}
			break;
		case 1:
			if (controlledPiece != sideCandidates[0][0]) {
				sideCandidates[0][0].setTarget(ball.x, ball.y);
			}
			if (controlledPiece != sideCandidates[0][1]) {
				sideCandidates[0][1].setTarget(ball.x, ball.y);
			}
			break;
		}
		// FIRE without the ball switches control to the nearest piece.
		if (isKeyDown(KEY_FIRE) && activePiece != controlledPiece) {
			controlledPiece = sideCandidates[0][0];
		}
		// Move the controlled piece with the keys.
		if (controlledPiece != null) {
			int dx = 0;
			int dy = 0;
			if (isKeyDown(KEY_UP)) {
				dy -= speedScale;
			} else if (isKeyDown(KEY_DOWN)) {
				dy += speedScale;
			}
			if (isKeyDown(KEY_LEFT)) {
				dx -= speedScale;
			} else if (isKeyDown(KEY_RIGHT)) {
				dx += speedScale;
			}

			// Set angle based on direction
			if (dx > 0 && dy > 0)
				controlledPiece.frameAngle = 7;
			else if (dx > 0 && dy < 0)
				controlledPiece.frameAngle = 1;
			else if (dx > 0 && dy == 0)
				controlledPiece.frameAngle = 0;
			else if (dx < 0 && dy > 0)
				controlledPiece.frameAngle = 5;
			else if (dx < 0 && dy < 0)
				controlledPiece.frameAngle = 3;
			else if (dx < 0 && dy == 0)
				controlledPiece.frameAngle = 4;
			else if (dx == 0 && dy > 0)
				controlledPiece.frameAngle = 6;
			else if (dx == 0 && dy < 0)
				controlledPiece.frameAngle = 2;
			// Without direction keys the piece stands on its first frame; otherwise it moves
			// speedScale pixels along one of the 8 angles, so diagonals cover the same distance as
			// straight lines.
			if (dx == 0 && dy == 0) {
				controlledPiece.currentSpeed = 0;
				controlledPiece.frame = 0;
			} else {
				controlledPiece.advanceAnimation();
				controlledPiece.preciseX += MathUtil.cos(controlledPiece.frameAngle * 32, speedScale << 8);
				controlledPiece.preciseY -= MathUtil.sin(controlledPiece.frameAngle * 32, speedScale << 8);
				controlledPiece.x = controlledPiece.preciseX >> 8;
				controlledPiece.y = controlledPiece.preciseY >> 8;
			}

			// Holding FIRE charges a kick, releasing it kicks.
			if (controlledPiece != activePiece) {
				// A charge only runs while the steered piece holds the ball.
				holdStart = -1L;
			}
			if (isKeyDown(KEY_FIRE)) {
				if (holdStart == -1) {
					holdStart = System.currentTimeMillis();
					return;
				}
				if (System.currentTimeMillis() - holdStart < HOLD_MS)
					return;
				// Held past HOLD_MS the kick fires: (ms / 100) * 20 + 20 gives at least 120 at 500
				// ms, capped to 100. A release earlier uses the same formula: 300 ms gives 80, a
				// tap under 100 ms gives 20.
				launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 20) + 20, controlledPiece.frameAngle * 32);
				holdStart = -1L;
				return;
			}
			if (holdStart != -1) {
				launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 20) + 20, controlledPiece.frameAngle * 32);
				holdStart = -1L;
			}
		}
	}

	// Keep the ball at the feet of the piece holding it.
	void syncBall() {
		if (activePiece == null)
			return;
		ball.x = activePiece.x + dirTable[activePiece.frameAngle][0] * 2;
		ball.y = activePiece.y + dirTable[activePiece.frameAngle][1] * 2;
		// The held ball is kept still so physics does not carry it away from the holder.
		ball.stop();
	}

	/**
	 * One match frame. It notes where the ball started so goals and line crossings can be detected
	 * as changes, checks time-up, runs the current phase, animates a moving ball and moves the
	 * camera.
	 */
	void runState() {
		int startX = ball.x;
		int startY = ball.y;
		// Whoever holds the ball becomes the last toucher, and a keeper holding it leaves its
		// dive.
		if (activePiece != null) {
			lastSide = activePiece.side;
			ball.stop();
			activePiece.setMode(0);
		}
		// Time up
		if (phase != PHASE_HALF_TIME && phase != PHASE_GOAL && phase != PHASE_FULL_TIME && phase != PHASE_THROW_IN
				&& phase != PHASE_CORNER && phase != PHASE_GOAL_KICK && ball.speed < 256 && deadline - System.currentTimeMillis() < 0) {
			// Time is only checked in open phases and when the ball is under 256 (one pixel a
			// frame), so a ball in flight finishes first; round picks half time or full time.
			if (round == 0) {
				setState(PHASE_HALF_TIME, 0);
			} else {
				setState(PHASE_FULL_TIME, 0);
			}
		}
		switch (phase) {
		case PHASE_LINE_UP: {
			for (int team = 0; team < 2; team++) {
				for (int i = 0; i < 11; i++) {
					if (!pieces[team][i].isMoving()) {
						if (team == turnSide) {
							if (i < 9) {
								pieces[team][i].frameAngle = team == topSide ? 6 : 2;
							} else if (i == 9) {
								pieces[team][i].frameAngle = 0;
							} else {
								pieces[team][i].frameAngle = 4;
							}
						} else {
							pieces[team][i].frameAngle = team == topSide ? 6 : 2;
						}
					}
				}
			}
			// Once nobody moves, the kicking side's 9 gets the ball at its feet and the kickoff
			// begins.
			if (!applyToOthers(null, null, speedScale << 8)) {
				activePiece = pieces[turnSide][9];
				prevPiece = activePiece;
				syncBall();
				setState(PHASE_KICKOFF, 0);
			}
			break;
		}
		case PHASE_KICKOFF:
			// Until the kick the clock is held by restoring the deadline each frame.
			deadline = System.currentTimeMillis() + remainingMs;
			if (isKeyDown(KEY_FIRE)) {
				if (holdStart == -1) {
					holdStart = System.currentTimeMillis();
					break;
				}
				if (System.currentTimeMillis() - holdStart < HOLD_MS)
					break;
				// Kickoff power is (ms / 100) * 10 + 10: a tap gives 10 and the automatic kick at
				// 500 ms gives 60, along the taker's facing, angle 0 toward team mate 10.
				launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 10) + 10, activePiece.frameAngle * 32);
				phase = PHASE_PLAY;
				cameraTarget = ball;
				holdStart = -1L;
				break;
			}
			if (holdStart == -1)
				break;
			launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 10) + 10, activePiece.frameAngle * 32);
			cameraTarget = ball;
			phase = PHASE_PLAY;
			holdStart = -1L;
			break;
		case PHASE_PLAY:
			cameraTarget = ball;
			updateGame();
			updatePhysics();
			applyToOthers(ball, controlledPiece, -1);
			syncBall();
			// Goal at the top end
			if (startY >= 0 && ball.y < 0 && ball.height < 10 && ball.x >= GOAL_LEFT && ball.x <= GOAL_RIGHT) {
				// A ball that crossed the top line this frame between the posts and lower than 10
				// is a goal for the side attacking that end.
				setState(PHASE_GOAL, bottomSide);
				break;
			}
			// Goal at the bottom end
			if (startY <= BOARD_H && ball.y > BOARD_H && ball.height < 10 && ball.x >= GOAL_LEFT && ball.x <= GOAL_RIGHT) {
				setState(PHASE_GOAL, topSide);
				break;
			}
			// Once a keeper holds the ball, play stops for his restart.
			if (activePiece == pieces[SIDE_A][0] || activePiece == pieces[SIDE_B][0]) {
				setState(PHASE_KEEPER_BALL, 0);
				break;
			}
			// Ball out over a side line
			if (ball.y >= 0 && ball.y <= BOARD_H && (ball.x < 0 || ball.x > FIELD_W)) {
				// Out over a touchline: the throw goes to the side that did not touch last.
				setState(PHASE_THROW_IN, (lastSide + 1) % 2);
				break;
			}
			// Ball out over the top goal line
			if (ball.y < 0) {
				// Over a goal line: a corner if the defending side touched last, else a goal kick
				// for the defenders.
				if (lastSide == topSide) {
					setState(PHASE_CORNER, bottomSide);
				} else {
					setState(PHASE_GOAL_KICK, topSide);
				}
				break;
			}
			// Ball out over the bottom goal line
			if (ball.y > BOARD_H) {
				if (lastSide == bottomSide) {
					setState(PHASE_CORNER, topSide);
				} else {
					setState(PHASE_GOAL_KICK, bottomSide);
				}
			}
			break;
		case PHASE_GOAL_KICK:
			deadline = System.currentTimeMillis() + remainingMs;
			// For the first 24 frames everyone heads to the centre-cell formation; from frame 10
			// on the keeper holds the ball facing the pitch.
			if (phaseTicks < 24) {
				cellX = 2;
				cellY = 3;
				moveOthers(null);
				updatePhysics();
				applyToOthers(aiPiece, null, speedScale << 8);
				if (++phaseTicks < 10)
					break;
				activePiece = aiPiece;
				syncBall();
				if (activePiece.side == topSide) {
					activePiece.frameAngle = 6;
				} else {
					activePiece.frameAngle = 2;
				}
				break;
			}
			// With phaseTicks at 24 this test fails on the next frame, which kicks at power
			// 80..100 and -8..+7 angle steps off the keeper's facing.
			if (phaseTicks++ <= 13)
				break;
			cameraTarget = ball;
			launchBall(80 + Math.abs(rng.nextInt()) % 21, activePiece.frameAngle * 32 - 8 + Math.abs(rng.nextInt()) % 16);
			phase = PHASE_PLAY;
			messageImage = null;
			break;
		case PHASE_CORNER:
			deadline = System.currentTimeMillis() + remainingMs;
			// First stage: the taker walks to the corner while the others hold formation; once
			// nobody moves it gets the ball and faces along the goal line toward the middle.
			if (phaseTicks == 0) {
				moveOthers(aiPiece);
				updatePhysics();
				if (applyToOthers(aiPiece, null, speedScale << 8))
					break;
				phaseTicks = 1;
				activePiece = aiPiece;
				syncBall();
				cameraTarget = ball;
				aiPiece.frameAngle = aiPiece.x > BOARD_MID_X ? 4 : 0;
				break;
			}
			messageImage = null;
			updateKeepers();
			moveOthers(aiPiece);
			applyToOthers(aiPiece, null, speedScale << 8);
			// The computer crosses at once toward x 129 and 24..51 pixels in front of the goal at
			// that end, at power 80..119, capped at 100.
			if (aiPiece.side == 1) {
				aiPiece.frameAngle = aiPiece.x > BOARD_MID_X ? 4 : 0;
				int targetX = BOARD_MID_X;
				int targetY = aiPiece.y > BOARD_MID_Y ? BOARD_H - 3 * (Math.abs(rng.nextInt()) % 10 + 8) : 3 * (Math.abs(rng.nextInt()) % 10 + 8);
				int angle = MathUtil.atan2(aiPiece.y - targetY, targetX - aiPiece.x);
				activePiece = aiPiece;
				launchBall(80 + Math.abs(rng.nextInt()) % 40, angle);
				phase = PHASE_PLAY;
				break;
			}
			if (isKeyDown(KEY_UP) && steer > 0)
				steer--;
			if (isKeyDown(KEY_DOWN) && steer < 8)
				steer++;
			// steer 0..8 turns the aim two angle steps per notch, always into the pitch. In the
			// top-right corner it is 136..152, between -x (128) and down (192); in the top-left
			// -8..-24, wrapped to 248..232.
			if (aiPiece.x > BOARD_MID_X && aiPiece.y < BOARD_MID_Y) {
				aimAngle = 136 + steer * 2;
			} else if (aiPiece.x < BOARD_MID_X && aiPiece.y < BOARD_MID_Y) {
				aimAngle = -8 - steer * 2;
			} else if (aiPiece.x < BOARD_MID_X && aiPiece.y > BOARD_MID_Y) {
				aimAngle = 8 + (8 - steer) * 2;
			} else {
				aimAngle = 120 - (8 - steer) * 2;
			}
			if (aimAngle < 0)
				aimAngle += 256;
			else if (aimAngle > 255)
				aimAngle -= 256;
			aiPiece.frameAngle = aimAngle / 32;
			if (isKeyDown(KEY_FIRE)) {
				if (holdStart == -1) {
					holdStart = System.currentTimeMillis();
					break;
				}
				if (System.currentTimeMillis() - holdStart < HOLD_MS)
					break;
				activePiece = aiPiece;
				// Corner power is (ms / 100) * 20 + 20, as in open play.
				launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 20) + 20, aimAngle);
				cameraTarget = ball;
				holdStart = -1L;
				phase = PHASE_PLAY;
				break;
			}
			if (holdStart == -1)
				break;
			activePiece = aiPiece;
			launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 20) + 20, aimAngle);
			cameraTarget = ball;
			holdStart = -1L;
			phase = PHASE_PLAY;
			break;
		case PHASE_THROW_IN:
			deadline = System.currentTimeMillis() + remainingMs;
			// throwStage is 0 while the taker walks, 1 while it poses with the ball and 2 once the
			// ball is thrown. Play resumes on the frame after the throw.
			if (aiPiece.throwStage == 2) {
				phase = PHASE_PLAY;
				aiPiece.throwStage = 0;
				break;
			}
			// First the taker walks to the touchline; when it stops it faces into the pitch.
			if (aiPiece.isMoving()) {
				moveOthers(aiPiece);
				updatePhysics();
				applyToOthers(aiPiece, null, speedScale << 8);
				if (aiPiece.isMoving())
					break;
				if (ball.x > BOARD_MID_X) {
					aiPiece.frameAngle = 4;
				} else {
					aiPiece.frameAngle = 0;
				}
				break;
			}
			// For seven frames after arrival the taker holds a default pose, 3 on the right
			// touchline and 0 on the left, before any throw.
			if (++phaseTicks < 8) {
				messageImage = null;
				applyToOthers(aiPiece, null, speedScale << 8);
				if (ball.x > BOARD_MID_X) {
					aiPiece.throwPose = 3;
				} else {
					aiPiece.throwPose = 0;
					aiPiece.frameAngle = 0;
				}
				aiPiece.throwStage = 1;
				break;
			}
			applyToOthers(aiPiece, null, speedScale << 8);
			if (aiPiece.side == 1) {
				// The computer nudges the pose by -1, 0 or +1, wrapping within 0..5, and throws at
				// power 60.
				aiPiece.throwPose += -1 + Math.abs(rng.nextInt()) % 3;
				if (aiPiece.throwPose < 0)
					aiPiece.throwPose += 6;
				else if (aiPiece.throwPose > 5)
					aiPiece.throwPose -= 6;
				ball.x = aiPiece.x;
				ball.y = aiPiece.y;
				ball.offsetX = 5;
				ball.offsetY = -10;
				aiPiece.faceThrowPose();
				activePiece = aiPiece;
				launchBall(60, activePiece.frameAngle * 32);
				cameraTarget = ball;
				holdStart = -1L;
				// 1280 is 5 pixels in 8-bit fixed point, so the thrown ball starts at head height
				// instead of on the ground.
				ball.preciseHeight = 1280;
				aiPiece.throwStage = 2;
				break;
			}
			// Right touchline poses are 2, 3 and 4 and left ones 1, 0 and 5, for up, level and
			// down.
			if (isKeyDown(KEY_UP)) {
				aiPiece.throwPose = ball.x > BOARD_MID_X ? 2 : 1;
				break;
			}
			if (isKeyDown(KEY_DOWN)) {
				aiPiece.throwPose = ball.x > BOARD_MID_X ? 4 : 5;
				break;
			}
			if (isKeyDown(KEY_LEFT | KEY_RIGHT)) {
				aiPiece.throwPose = ball.x > BOARD_MID_X ? 3 : 0;
				break;
			}
			if (isKeyDown(KEY_FIRE)) {
				if (holdStart == -1) {
					holdStart = System.currentTimeMillis();
					break;
				}
				if (System.currentTimeMillis() - holdStart < HOLD_MS)
					break;
				ball.x = aiPiece.x;
				ball.y = aiPiece.y;
				ball.offsetX = 5;
				ball.offsetY = -10;
				aiPiece.faceThrowPose();
				activePiece = aiPiece;
				// Throw power is (ms / 100) * 15 + 10 for the automatic throw, 85 at 500 ms, and
				// the same plus 15 on an early release.
				launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 15) + 10, activePiece.frameAngle * 32);
				cameraTarget = ball;
				holdStart = -1L;
				ball.preciseHeight = 1280;
				aiPiece.throwStage = 2;
				break;
			}
			if (holdStart == -1)
				break;
			ball.x = aiPiece.x;
			ball.y = aiPiece.y;
			ball.offsetX = 5;
			ball.offsetY = -10;
			aiPiece.faceThrowPose();
			activePiece = aiPiece;
			launchBall((int) ((System.currentTimeMillis() - holdStart) / 100 * 15) + 15, aiPiece.frameAngle * 32);
			ball.preciseHeight = 1280;
			cameraTarget = ball;
			aiPiece.throwStage = 2;
			holdStart = -1L;
			break;
		case PHASE_KEEPER_BALL:
			// The others take the centre-cell formation while the keeper walks to his spot;
			// phaseTicks only counts while he stands still, so he kicks after 33 still frames at
			// power 80..100.
			cellX = 2;
			cellY = 3;
			moveOthers(null);
			if (aiPiece.side == topSide) {
				aiPiece.setTarget(BOARD_MID_X, 20);
			} else {
				aiPiece.setTarget(BOARD_MID_X, 340);
			}
			applyToOthers(ball, null, speedScale << 8);
			if (!aiPiece.isMoving()) {
				if (aiPiece.side == topSide) {
					aiPiece.frameAngle = 6;
				} else {
					aiPiece.frameAngle = 2;
				}
			}
			syncBall();
			if (aiPiece.isMoving() || phaseTicks++ <= 32)
				break;
			if (aiPiece.side == topSide) {
				aiPiece.frameAngle = 6;
			} else {
				aiPiece.frameAngle = 2;
			}
			syncBall();
			launchBall(80 + Math.abs(rng.nextInt()) % 21, activePiece.frameAngle * 32 - 8 + Math.abs(rng.nextInt()) % 16);
			phase = PHASE_PLAY;
			break;
		case PHASE_GOAL: {
			deadline = System.currentTimeMillis() + remainingMs;
			updatePhysics();
			// Keep the ball inside the net
			boolean bounced = false;
			// A ball more than 8 pixels behind the goal line is held at 8 and bounced back.
			if (ball.y < 0 && ball.y < -8) {
				ball.y = -8;
				ball.preciseY = ball.y << 8;
				ball.angle = MathUtil.atan2(-MathUtil.sin(ball.angle, 2), MathUtil.cos(ball.angle, 2));
				bounced = true;
			}
			if (ball.y > BOARD_H && ball.y > BOARD_H + 8) {
				ball.y = BOARD_H + 8;
				ball.preciseY = ball.y << 8;
				ball.angle = MathUtil.atan2(-MathUtil.sin(ball.angle, 2), MathUtil.cos(ball.angle, 2));
				bounced = true;
			}
			// The side netting narrows with depth: at depth 8 the ball stays within x 111..147.
			// Every wall hit halves the speed.
			int depth = ball.y < 0 ? -ball.y : ball.y - BOARD_H;
			if (ball.x <= GOAL_LEFT + depth) {
				ball.x = GOAL_LEFT + depth;
				ball.preciseX = ball.x << 8;
				ball.angle = MathUtil.atan2(MathUtil.sin(ball.angle, 2), -MathUtil.cos(ball.angle, 2));
				bounced = true;
			}
			if (ball.x >= GOAL_RIGHT - depth) {
				ball.x = GOAL_RIGHT - depth;
				ball.preciseX = ball.x << 8;
				ball.angle = MathUtil.atan2(MathUtil.sin(ball.angle, 2), -MathUtil.cos(ball.angle, 2));
				bounced = true;
			}
			if (bounced)
				ball.speed = (int) ((long) (ball.speed << 8) / 100 * 50 >> 8);
			if (++phaseTicks <= 16)
				break;
			// After 16 frames the keeper at the end where the ball lies takes it and play restarts
			// from him.
			if (ball.y < BOARD_MID_Y) {
				activePiece = pieces[topSide][0];
			} else {
				activePiece = pieces[bottomSide][0];
			}
			setState(PHASE_KEEPER_BALL, 0);
			break;
		}
		case PHASE_HALF_TIME:
			// The second half only begins once everyone has walked off.
			if (applyToOthers(null, null, speedScale << 8))
				break;
			setState(PHASE_SECOND_HALF, 0);
			break;
		case PHASE_FULL_TIME:
			if (!applyToOthers(null, null, speedScale << 8))
				setScreen(SCREEN_RESULT);
			break;
		}
		if (startX != ball.x || startY != ball.y) {
			// The ball's animation frame, 0..3, only advances while the ball moves. Each frame
			// sits 36 pixels (6 x 6) into ballSprites.
			ball.frame = (ball.frame + 1) % 4;
		}
		updateCamera();
	}

	// Match clock in game minutes.
	void drawTimer(DirectGraphics g) {
		// During the line-up the deadline is kept a full half ahead, so the clock shows the half's
		// first minute.
		switch (phase) {
		case PHASE_LINE_UP:
			deadline = System.currentTimeMillis() + durations[durationIndex];
			break;
		}
		int elapsed = (int) (durations[durationIndex] - (deadline - System.currentTimeMillis()));
		// The rates scale each half to 45 game minutes: 7680 * 90000 >> 8 = 2700000, and divided
		// by 60000 that is 45; the other pairs also give 45. The product, about 691 million, stays
		// within int range.
		int score = (clockRates[durationIndex] * elapsed >> 8) / 60000 + round * 45;
		if (score < 0)
			score = 0;
		// Clamped so stoppage time shows 45 or 90.
		if (score > (round + 1) * 45)
			score = (round + 1) * 45;
		// Each digit is a 6 by 6 frame, 36 values apart in timerDigits, drawn at x 114 and 120; a
		// tens digit of zero is left out.
		int digit = 114;
		int row = 2;
		int tensDigit = score / 10;
		if (tensDigit > 0)
			g.drawPixels(timerDigits, true, tensDigit * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
		digit += 6;
		tensDigit = score % 10;
		g.drawPixels(timerDigits, true, tensDigit * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
	}

	void drawScore(DirectGraphics g) {
		int score = scores[SIDE_A];
		if (score > 99)
			score = 99;
		int digit = 2;
		int row = 2;
		int tensDigit = score / 10;
		// Each country has a 9 x 6 image in scoreFlags, 54 values apart. Scores are capped at 99,
		// so at most two digits are drawn.
		g.drawPixels(scoreFlags, false, playerCountry * (9 * 6), 9, digit, row, 9, 6, 0, 444);
		digit += 9 + 2;
		if (tensDigit > 0) {
			g.drawPixels(timerDigits, true, tensDigit * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
			digit += 6;
		}
		tensDigit = score % 10;
		g.drawPixels(timerDigits, true, tensDigit * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
		digit += 6 + 1;
		// Frame 10 of timerDigits is drawn between the two scores.
		g.drawPixels(timerDigits, true, 10 * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
		digit += 6 + 1;
		score = scores[SIDE_B];
		if (score > 99)
			score = 99;
		tensDigit = score / 10;
		if (tensDigit > 0) {
			g.drawPixels(timerDigits, true, tensDigit * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
			digit += 6;
		}
		tensDigit = score % 10;
		g.drawPixels(timerDigits, true, tensDigit * 6 * 6, 6, digit, row, 6, 6, 0, 4444);
		digit += 6 + 2;
		g.drawPixels(scoreFlags, false, opponentCountry * (9 * 6), 9, digit, row, 9, 6, 0, 444);
	}

	// Goal banner: a 17x5 block picture drawn with the given block size.
	void drawCellGrid(Graphics g, int cellSize) {
		// Centres the banner: at block size 1 it is 17 by 5 pixels; at size 9 it is 153 wide and
		// starts at x -12, partly off screen.
		int x = (SCREEN_WIDTH - 17 * cellSize) / 2;
		int y = (SCREEN_HEIGHT - 5 * cellSize) / 2;
		int pos = 0;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 17; col++) {
				if (cellColors[pos] != 0) {
					// A black copy offset by half a block goes down first as a shadow.
					g.setColor(0x000000);
					g.fillRect(x + col * cellSize + cellSize / 2, y + row * cellSize + cellSize / 2, cellSize, cellSize);
					g.setColor(cellPalette[cellColors[pos] - 1]);
					g.fillRect(x + col * cellSize, y + row * cellSize, cellSize, cellSize);
				}
				pos++;
			}
		}
	}

	/**
	 * Draws the match back to front: grass stripes, markings, ball shadow, top net, markers and
	 * piece shadows, pieces and low ball in y order, bottom net, a high ball, power bar, goal
	 * banner, message, clock and score.
	 */
	void drawField(Graphics g) {
		DirectGraphics direct = DirectUtils.getDirectGraphics(g);
		// Stripes are 20 pixels of world y, so they scroll with the camera; idx keeps the colours
		// in step.
		int y = -(camY % 20);
		int[] stripeColors = { 0x8CCF00, 0x709A00 };
		int idx = camY / 20 % 2;
		while (y < SCREEN_HEIGHT) {
			g.setColor(stripeColors[idx]);
			g.fillRect(0, y, SCREEN_WIDTH, 20);
			y += 20;
			idx = (idx + 1) % 2;
		}
		// Pitch markings
		g.setColor(0xEEEEEE);
		g.drawRect(BOARD_MARGIN - camX, BOARD_MARGIN - camY, FIELD_W, BOARD_H);
		g.drawRect(SMALL_BOX_X - camX, BOARD_MARGIN - camY, SMALL_BOX_W, SMALL_BOX_H);
		g.drawRect(PENALTY_BOX_X - camX, BOARD_MARGIN - camY, PENALTY_BOX_W, PENALTY_BOX_H);
		g.drawRect(SMALL_BOX_X - camX, BOARD_MARGIN - camY + BOARD_H - SMALL_BOX_H, SMALL_BOX_W, SMALL_BOX_H);
		g.drawRect(PENALTY_BOX_X - camX, BOARD_MARGIN - camY + BOARD_H - PENALTY_BOX_H, PENALTY_BOX_W, PENALTY_BOX_H);
		g.drawArc(169 - camX - 17, 80 - camY - 10, 35, 20, 0, -180);
		g.drawArc(169 - camX - 17, 360 - camY - 1 - 10, 35, 20, 0, 180);
		g.drawLine(BOARD_MARGIN - camX, 220 - camY, BOARD_MARGIN - camX + FIELD_W, 220 - camY);
		g.drawArc(BOARD_MARGIN - camX + BOARD_MID_X - 25, BOARD_MARGIN - camY + BOARD_MID_Y - 25, 51, 51, 0, 360);
		drawList[0] = ball;
		drawCount = 1;
		int viewX = camX - BOARD_MARGIN;
		int viewY = camY - BOARD_MARGIN;
		boolean drawControlled = false;
		for (int team = 0; team < 2; team++) {
			for (int i = 0; i < 11; i++) {
				// A piece is listed only if its sprite, about x ±6 and from 15 above to 4 below
				// its y, overlaps the view; viewX and viewY put the view in pitch coordinates.
				if (pieces[team][i].x + 6 >= viewX && pieces[team][i].x - 6 < viewX + SCREEN_WIDTH && pieces[team][i].y + 4 >= viewY && pieces[team][i].y - 15 < viewY + SCREEN_HEIGHT) {
					drawList[drawCount++] = pieces[team][i];
					if (pieces[team][i] == controlledPiece)
						drawControlled = true;
				}
			}
		}
		sortByY(drawList, 0, drawCount - 1);
		int frame = -1;
		int aimDx = 0;
		// Once a throw-in taker poses, frame picks its sprite (0 holding, 1 thrown) and the ball
		// is drawn over its head, shifted by the pose's offset.
		if (phase == PHASE_THROW_IN && aiPiece.throwStage != 0) {
			frame = aiPiece.throwStage - 1;
			aimDx = throwBallOffsets[aiPiece.throwPose];
		}
		// Corner aiming line
		if (phase == PHASE_CORNER && aiPiece.side == 0 && phaseTicks > 0) {
			g.setColor(0xFF0000);
			g.drawLine(aiPiece.x - camX + BOARD_MARGIN, aiPiece.y - camY + BOARD_MARGIN, aiPiece.x - camX + BOARD_MARGIN + MathUtil.cos(aimAngle, 32), aiPiece.y - camY + BOARD_MARGIN - MathUtil.sin(aimAngle, 32));
		}
		if (frame == -1) {
			// Ball shadow
			g.setColor(0x003000);
			g.fillArc(ball.x - 1 - camX + BOARD_MARGIN, ball.y - camY + BOARD_MARGIN, 5, 3, 0, 360);
		} else {
			// Ball held over the head for a throw-in
			drawSprite(direct, ballSprites, true, ball.frame * 36, 6, aiPiece.x - 1 - camX + BOARD_MARGIN + aimDx, aiPiece.y - 20 - camY + BOARD_MARGIN, 6, 6);
		}
		// A low ball behind the top goal line is drawn before the top net so the net covers it.
		if (ball.y < 0 && ball.height < 10) {
			drawSprite(direct, ballSprites, true, ball.frame * 36, 6, ball.x - 3 - camX + BOARD_MARGIN - ball.height / 2 + ball.offsetX, ball.y - 3 - camY + BOARD_MARGIN - ball.height / 4 + ball.offsetY, 6, 6);
		}
		drawSprite(direct, goalTopSprite, true, 0, 67, GOAL_NET_X - camX, GOAL_NET_TOP_Y - camY, 67, 29);
		// Marker under the piece with the ball
		if (activePiece != null && activePiece.index > 0) {
			if (activePiece != controlledPiece) {
				direct.setARGBColor(0xFFEE8888);
			} else {
				direct.setARGBColor(0xFFFFFFFF);
			}
			g.fillArc(activePiece.x - 8 - camX + BOARD_MARGIN, activePiece.y - 2 - camY + BOARD_MARGIN, 17, 5, 0, 360);
		}
		if (controlledPiece != null && controlledPiece != activePiece && controlledPiece.index > 0) {
			direct.setARGBColor(0xFFFFFF00);
			g.fillArc(controlledPiece.x - 8 - camX + BOARD_MARGIN, controlledPiece.y - 2 - camY + BOARD_MARGIN, 17, 5, 0, 360);
		}
		for (int i = 0; i < drawCount; i++) {
			if (drawList[i] != ball) {
				// All shadows go down before any piece, so no shadow covers a body.
				drawSprite(direct, shadowSprites, true, 0, 7, drawList[i].x - camX + BOARD_MARGIN - 1, drawList[i].y - camY + BOARD_MARGIN - 2, 7, 4);
			}
		}
		for (int i = 0; i < drawCount; i++) {
			if (drawList[i] != ball) {
				Follower pc = (Follower) drawList[i];
				if (pc.index != 0) {
					if (phase == PHASE_THROW_IN && phaseTicks != 0 && pc == aiPiece) {
						// Throw-in sprites start at frame 24, two per pose; every sprite frame is
						// 11 by 15, 165 values apart.
						int throwSprite = pc.throwPose * 2 + frame + 24;
						drawSprite(direct, teamSprites[pc.side], true, throwSprite * 165, 11, pc.x - camX + BOARD_MARGIN - 5, pc.y - camY + BOARD_MARGIN - 15, 11, 15);
					} else {
						// Running frames: three per facing angle, at frameAngle * 3 + frame.
						drawSprite(direct, teamSprites[pc.side], true, (pc.frameAngle * 3 + pc.frame) * 165, 11, pc.x - camX + BOARD_MARGIN - 5, pc.y - camY + BOARD_MARGIN - 15, 11, 15);
					}
				} else {
					// Goalkeeper standing or diving
					switch (pc.mode) {
					case 0:
						drawSprite(direct, keeperSprites, true, (pc.frameAngle * 3 + pc.frame) * 165, 11, pc.x - camX + BOARD_MARGIN - 5, pc.y - camY + BOARD_MARGIN - 15, 11, 15);
						break;
					case 1:
						// Dive frames are 17 by 16; the top team uses 0..8 and the bottom 9..17,
						// three per dive mode, advancing every 4 ticks of modeTimer.
						drawSprite(direct, diveSprites, true, ((pc.side == topSide ? 0 : 9) + pc.modeTimer / 4) * 17 * 16, 17, pc.x - camX + BOARD_MARGIN - 10, pc.y - camY + BOARD_MARGIN - 21, 17, 16);
						break;
					case 2:
						drawSprite(direct, diveSprites, true, ((pc.side == topSide ? 0 : 9) + 3 + pc.modeTimer / 4) * 17 * 16, 17, pc.x - camX + BOARD_MARGIN - 10, pc.y - camY + BOARD_MARGIN - 21, 17, 16);
						break;
					case 3:
						drawSprite(direct, diveSprites, true, ((pc.side == topSide ? 0 : 9) + 6 + pc.modeTimer / 4) * 17 * 16, 17, pc.x - camX + BOARD_MARGIN - 10, pc.y - camY + BOARD_MARGIN - 21, 17, 16);
						break;
					}
				}
			} else if (ball.height <= 5 && frame == -1 && (ball.y >= 0 || ball.height >= 10)) {
				// A low ball is drawn in y order with the pieces; its sprite moves left by half
				// and up by a quarter of its height.
				drawSprite(direct, ballSprites, true, ball.frame * 36, 6, ball.x - 3 - camX + BOARD_MARGIN - ball.height / 2 + ball.offsetX, ball.y - 3 - camY + BOARD_MARGIN - ball.height / 4 + ball.offsetY, 6, 6);
			}
		}
		drawSprite(direct, goalBottomSprite, true, 0, 67, GOAL_NET_X - camX, GOAL_NET_BOTTOM_Y - camY, 67, 27);
		// A high ball is drawn above everything
		if (ball.height > 5 && frame == -1 && (ball.y >= 0 || ball.height >= 10)) {
			drawSprite(direct, ballSprites, true, ball.frame * 36, 6, ball.x - 3 - camX + BOARD_MARGIN - ball.height / 2 + ball.offsetX, ball.y - 3 - camY + BOARD_MARGIN - ball.height / 4 + ball.offsetY, 6, 6);
		}
		// Kick power bar
		if (holdStart != -1) {
			// One power step per 100 ms, at most 5, each 3 pixels wide.
			int power = (int) (System.currentTimeMillis() - holdStart) / 100;
			if (power > 5)
				power = 5;
			else if (power <= 0)
				power = 0;
			g.setColor(0xFF0000);
			g.fillRect(112, 124, power * 3, 3);
			g.setColor(0xFFFFFF);
			g.drawRect(111, 123, 17, 5);
		}
		if (phase == PHASE_GOAL) {
			// Block size grows by one every two frames of the goal phase.
			drawCellGrid(g, (phaseTicks >> 1) + 1);
		}
		maxHeight = Math.max(maxHeight, ball.height);
		// An off-screen controlled piece is given up, except when the player's side touched last
		// and the ball moves at 512 (2 pixels a frame) or more; updateGame then controls the
		// nearest piece.
		if (!drawControlled && (lastSide == 0 && ball.speed < 512 || lastSide != 0))
			controlledPiece = null;
		if (messageImage != null) {
			g.drawImage(messageImage, (SCREEN_WIDTH - messageImage.getWidth()) / 2, (SCREEN_HEIGHT - messageImage.getHeight()) / 2, 20);
		}
		drawTimer(direct);
		drawScore(direct);
	}

	// Soft key labels at the bottom of the screen.
	void drawLabels(Graphics g, String left, String right)
	{
		// Each label sits on a black box in its bottom corner; a null label is left out.
		g.setFont(SMALL_FONT);
		if (left != null)
		{
			int width = SMALL_FONT.stringWidth(left);
			g.setColor(0);
			g.fillRect(0, 117, width + 1, 11);
			g.setColor(0xFFFFFF);
			g.drawString(left, 1, 118, 20);
		}
		if (right != null)
		{
			g.setColor(0);
			int width = SMALL_FONT.stringWidth(right);
			g.fillRect(SCREEN_WIDTH - width - 1, 117, width + 1, 11);
			g.setColor(0xFFFFFF);
			g.drawString(right, SCREEN_WIDTH - width, 118, 20);
		}
	}

	/**
	 * Fills the screen with 22-pixel tiles, each row starting 10 pixels further left, and unless
	 * titleStringId is -1 adds a 13-pixel title bar with that string centred.
	 */
	void drawTileBackground(Graphics g, int titleStringId)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int x = 0;
		for (int row = 0; row < 6; row++)
		{
			for (int col = x; col < SCREEN_WIDTH; col += 22)
			{
				dg.drawPixels(tileBgA, false, 0, 22, col, row * 22, 22, 22, 0, 444);
			}
			x -= 10;
		}
		if (titleStringId != -1)
		{
			g.setColor(22388);
			g.fillRect(0, 0, SCREEN_WIDTH, 13);
			g.setFont(SMALL_FONT);
			g.setColor(0xFFFFFF);
			g.drawString(strings[titleStringId], (SCREEN_WIDTH - SMALL_FONT.stringWidth(strings[titleStringId])) / 2, 2, 20);
		}
	}

	/**
	 * Same as drawTileBackground but with 26 by 42 tiles starting 20 pixels above the screen.
	 */
	void drawTileBackgroundAlt(Graphics g, int titleStringId)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int x = 0;
		for (int row = 0; row < 4; row++)
		{
			for (int col = x; col < SCREEN_WIDTH; col += 26)
			{
				dg.drawPixels(tileBgB, false, 0, 26, col, row * 42 - 20, 26, 42, 0, 444);
			}
			x -= 10;
		}
		if (titleStringId != -1)
		{
			g.setColor(22388);
			g.fillRect(0, 0, SCREEN_WIDTH, 13);
			g.setFont(SMALL_FONT);
			g.setColor(0xFFFFFF);
			g.drawString(strings[titleStringId], (SCREEN_WIDTH - SMALL_FONT.stringWidth(strings[titleStringId])) / 2, 2, 20);
		}
	}

	// Country selection grid with the rating bar.
	void drawCountryGrid(Graphics g)
	{
		// Sixteen flags in a 4 by 4 grid, 18 by 12 each on a 26 by 18 pitch; the cursor gets a
		// yellow frame, and when choosing an opponent the player's own country is darkened.
		if (drawn > 0)
			return;
		drawTileBackground(g, screen != SCREEN_COUNTRY && screen != SCREEN_CUP_COUNTRY ? LNG_TITLE_OPPONENT : LNG_TITLE_COUNTRY);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int x1 = 15;
		int y1 = 46;
		g.setColor(22388);
		for (int i = 0; i < 16; i++)
		{
			if (i == menuCursor)
			{
				g.setColor(0xFFFF00);
				g.fillRect(i % 4 * 26 + 1 + x1 - 2, i / 4 * 18 + 1 + y1 - 2, 21, 15);
				g.setColor(22388);
			}
			g.fillRect(i % 4 * 26 + 1 + x1, i / 4 * 18 + 1 + y1, 18, 12);
			dg.drawPixels(flagSprites, false, i * 18 * 12, 18, i % 4 * 26 + x1, i / 4 * 18 + y1, 18, 12, 0, 444);
			if (i == playerCountry)
			{
				dg.setARGBColor(0x66000000);
				g.fillRect(i % 4 * 26 + x1, i / 4 * 18 + y1, 18, 12);
				g.setColor(22388);
			}
		}
		g.setColor(0);
		g.drawString(countryNames[menuCursor * 2 + 1], (SCREEN_WIDTH - SMALL_FONT.stringWidth(countryNames[menuCursor * 2 + 1])) / 2 + 1, 17, 20);
		g.setColor(0xFFFFFF);
		g.drawString(countryNames[menuCursor * 2 + 1], (SCREEN_WIDTH - SMALL_FONT.stringWidth(countryNames[menuCursor * 2 + 1])) / 2, 16, 20);
		g.setColor(0xB4B4B4);
		g.fillRect(15, 30, 96, 12);
		g.setColor(0x989898);
		g.fillRect(15, 30, 96, 3);
		// The bar is 96 pixels for 100%; 248 * rating >> 8 is about 0.97 * rating, so 72 fills 69
		// pixels.
		int fillW = 248 * ratings[menuCursor] >> 8;
		g.setColor(0x00C000);
		g.fillRect(15, 30, fillW, 12);
		g.setColor(0x01FF01);
		g.fillRect(15, 30, fillW, 3);
		g.setColor(0x000000);
		g.drawString(Integer.toString(ratings[menuCursor]) + "%", 19, 33, 20);
		g.setColor(0xFFFF00);
		g.drawString(Integer.toString(ratings[menuCursor]) + "%", 18, 32, 20);
		g.setColor(0);
		g.drawRect(15, 30, 96, 12);
		drawLabels(g, strings[LNG_BACK], strings[LNG_SELECT]);
		drawn++;
		// Clearing keyMask here makes a held key move the cursor once per press or repeat.
		keyMask = 0;
	}

	void drawDifficulty(Graphics g)
	{
		if (drawn > 0)
			return;
		drawTileBackground(g, LNG_TITLE_DIFFICULTY);
		drawLabels(g, strings[LNG_BACK], strings[LNG_SELECT]);
		drawPanel(g, 64);
		drawn++;
		keyMask = 0;
	}

	void drawDuration(Graphics g)
	{
		if (drawn > 0)
			return;
		drawTileBackground(g, LNG_TITLE_DURATION);
		drawLabels(g, strings[LNG_BACK], strings[LNG_SELECT]);
		drawPanel(g, 64);
		drawn++;
		keyMask = 0;
	}

	// Rolling menu: current item with the previous and next one, fading out at the edges.
	void drawPanel(Graphics g, int centerY)
	{
		// Three 16-pixel rows in a 48-pixel band around centerY: previous item, current one and
		// next, wrapping at both ends. Example: centerY 64 puts the band at 40..88 with the
		// current item at y 56.
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int textY = centerY - 8;
		int y0 = textY - 16;
		// The clip keeps the fade inside the band; paint resets it every frame.
		g.setClip(0, y0, SCREEN_WIDTH, 48);
		dg.setARGBColor(0xB0005774);
		g.fillRect(0, y0, SCREEN_WIDTH, 48);
		g.setColor(0xFFFFFF);
		g.setFont(LARGE_FONT);
		g.drawString(menuItems[menuCursor], (SCREEN_WIDTH - LARGE_FONT.stringWidth(menuItems[menuCursor])) / 2, textY, 20);
		int prev = menuCursor - 1;
		if (prev < 0)
			prev = menuCount - 1;
		g.drawString(menuItems[prev], (SCREEN_WIDTH - LARGE_FONT.stringWidth(menuItems[prev])) / 2, textY - 16, 20);
		int next = menuCursor + 1;
		if (next >= menuCount)
			next = 0;
		g.drawString(menuItems[next], (SCREEN_WIDTH - LARGE_FONT.stringWidth(menuItems[next])) / 2, textY + 16, 20);
		int alpha = 255;
		// Covers the top and bottom 16 lines with the fade colour at alpha 255, 239 and so on down
		// to 15, so the outer items fade out.
		for (int j = 0; j < 16; j++)
		{
			dg.setARGBColor(alpha << 24 | PANEL_FADE_RGB);
			g.fillRect(0, y0 + j, SCREEN_WIDTH, 1);
			g.fillRect(0, y0 + 48 - j - 1, SCREEN_WIDTH, 1);
			alpha -= 16;
		}
	}

	void drawMainMenu(Graphics g)
	{
		if (drawn > 0)
			return;
		// The logo sits at the top and the rolling menu below it, centred on y 88.
		drawTileBackground(g, -1);
		g.drawImage(splashImage, (SCREEN_WIDTH - splashImage.getWidth()) / 2, 4, 20);
		drawPanel(g, 88);
		keyMask = 0;
		drawn++;
	}

	void drawCupMenu(Graphics g)
	{
		if (drawn > 0)
			return;
		// The title follows the stage; below it come the player's country and its opponent from
		// getSlotName.
		drawTileBackground(g, LNG_CUP_STAGE_FIRST + saveData[SAVE_STAGE_IDX]);
		g.setFont(LARGE_FONT);
		g.setColor(0);
		int y = 15;
		String first = countryNames[saveData[SAVE_PLAYER_IDX] * 2 + 1];
		g.drawString(first, (SCREEN_WIDTH - LARGE_FONT.stringWidth(first)) / 2, y, 20);
		y += 16;
		String arrow = "- v -";
		g.drawString(arrow, (SCREEN_WIDTH - LARGE_FONT.stringWidth(arrow)) / 2, y, 20);
		y += 16;
		String slotName = getSlotName();
		g.drawString(slotName, (SCREEN_WIDTH - LARGE_FONT.stringWidth(slotName)) / 2, y, 20);
		drawPanel(g, 94);
		keyMask = 0;
		drawn++;
	}

	// Cup stage table with the results.
	void drawCupTable(Graphics g)
	{
		if (drawn > 0)
			return;
		drawTileBackground(g, LNG_CUP_STAGE_FIRST + menuCursor);
		g.setFont(SMALL_FONT);
		g.setColor(0xFFFFFF);
		if (menuCursor > 0)
		{
			g.drawString("<", 4, 2, 20);
		}
		if (menuCursor < saveData[SAVE_STAGE_IDX])
		{
			g.drawString(">", 120, 2, 20);
		}
		int teams = getSlotCount(menuCursor);
		int slot = getSlotStart(menuCursor);
		g.setColor(0xFFFFFF);
		g.setFont(SMALL_FONT);
		// Matches are split into two columns, two rows per match; for stage 0 the first row is at
		// (128 - 72 - 12) / 2 = 22. A score of 99 shows as "-".
		int y = (SCREEN_WIDTH - teams * 9 - (teams / 2 - 1) * 4) / 2;
		if (menuCursor < 3)
		{
			for (int i = 0; i < teams / 2; i++)
			{
				g.setColor(saveData[slot + i * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				// Rows of the player's match are yellow.
				String name1 = countryNames[saveData[slot + i * 4] * 2];
				g.drawString(name1, 24 - SMALL_FONT.stringWidth(name1), y, 20);
				g.setColor(saveData[slot + (i + teams / 2) * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(countryNames[saveData[slot + (i + teams / 2) * 4] * 2], 105, y, 20);
				g.setColor(saveData[slot + i * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(saveData[slot + i * 4 + 2] != 99 ? String.valueOf(saveData[slot + i * 4 + 2]) : "-", 31, y, 20);
				g.setColor(saveData[slot + (i + teams / 2) * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				String miniScore2 = saveData[slot + (i + teams / 2) * 4 + 2] != 99 ? String.valueOf(saveData[slot + (i + teams / 2) * 4 + 2]) : "-";
				g.drawString(miniScore2, 98 - SMALL_FONT.stringWidth(miniScore2), y, 20);
				y += 9;
				g.setColor(saveData[slot + i * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				String name3 = countryNames[saveData[slot + i * 4 + 1] * 2];
				g.drawString(name3, 24 - SMALL_FONT.stringWidth(name3), y, 20);
				g.setColor(saveData[slot + (i + teams / 2) * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(countryNames[saveData[slot + (i + teams / 2) * 4 + 1] * 2], 105, y, 20);
				g.setColor(saveData[slot + i * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(saveData[slot + i * 4 + 3] != 99 ? String.valueOf(saveData[slot + i * 4 + 3]) : "-", 31, y, 20);
				g.setColor(saveData[slot + (i + teams / 2) * 4] == saveData[SAVE_PLAYER_IDX] ? 0xFFFF00 : 0xFFFFFF);
				String miniScore4 = saveData[slot + (i + teams / 2) * 4 + 3] != 99 ? String.valueOf(saveData[slot + (i + teams / 2) * 4 + 3]) : "-";
				g.drawString(miniScore4, 98 - SMALL_FONT.stringWidth(miniScore4), y, 20);
				y += 13;
			}
			g.setColor(22388);
			g.drawLine(63, 17, 63, 111);
			drawLabels(g, strings[LNG_BACK], null);
			drawn++;
			keyMask = 0;
			return;
		}
		// Final: a single match
		y = 50;
		g.setColor(0xFFFFFF);
		// The final shows only the two finalists, without scores.
		String w1 = countryNames[saveData[slot] * 2 + 1];
		g.drawString(w1, (SCREEN_WIDTH - SMALL_FONT.stringWidth(w1)) / 2, y, 20);
		y += 9;
		String v1 = "- v -";
		g.drawString(v1, (SCREEN_WIDTH - SMALL_FONT.stringWidth(v1)) / 2, y, 20);
		y += 9;
		String l1 = countryNames[saveData[slot + 1] * 2 + 1];
		g.drawString(l1, (SCREEN_WIDTH - SMALL_FONT.stringWidth(l1)) / 2, y, 20);
		drawLabels(g, strings[LNG_BACK], null);
		drawn++;
		keyMask = 0;
	}

	void drawResult(Graphics g)
	{
		if (drawn > 0)
			return;
		drawTileBackgroundAlt(g, -1);
		String leftName = countryNames[playerCountry * 2 + 1];
		g.setFont(LARGE_FONT);
		int y = 8;
		g.setColor(0);
		g.drawString(leftName, (SCREEN_WIDTH - LARGE_FONT.stringWidth(leftName)) / 2 + 1, y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(leftName, (SCREEN_WIDTH - LARGE_FONT.stringWidth(leftName)) / 2, y, 20);
		y += 16;
		String v = String.valueOf(scores[SIDE_A]);
		g.setColor(0);
		g.drawString(v, (SCREEN_WIDTH - LARGE_FONT.stringWidth(v)) / 2 + 1, y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(v, (SCREEN_WIDTH - LARGE_FONT.stringWidth(v)) / 2, y, 20);
		y += 20;
		String rightName = countryNames[opponentCountry * 2 + 1];
		g.setColor(0);
		g.drawString(rightName, (SCREEN_WIDTH - LARGE_FONT.stringWidth(rightName)) / 2 + 1, y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(rightName, (SCREEN_WIDTH - LARGE_FONT.stringWidth(rightName)) / 2, y, 20);
		y += 16;
		String v2 = String.valueOf(scores[SIDE_B]);
		g.setColor(0);
		g.drawString(v2, (SCREEN_WIDTH - LARGE_FONT.stringWidth(v2)) / 2 + 1, y + 1, 20);
		g.setColor(0xFFFFFF);
		g.drawString(v2, (SCREEN_WIDTH - LARGE_FONT.stringWidth(v2)) / 2, y, 20);
		String result = "";
		String matchInfo = "";
		// Win text; in the cup the next line reads next round, or champion once the stage reached
		// 4 after the final.
		if (mode == 0 && scores[SIDE_A] > scores[SIDE_B])
		{
			if (scores[SIDE_A] > scores[SIDE_B])
			{
				result = strings[LNG_WON];
			}
		}
		else if (scores[SIDE_A] > scores[SIDE_B])
		{
			result = strings[LNG_WON];
			if (saveData[SAVE_STAGE_IDX] < 4)
			{
				matchInfo = strings[LNG_NEXT_ROUND];
			}
			else
			{
				matchInfo = strings[LNG_CHAMPION];
			}
		}
		else if (scores[SIDE_A] == scores[SIDE_B])
		{
			result = strings[LNG_DRAW];
		}
		else if (scores[SIDE_A] < scores[SIDE_B])
		{
			result = strings[LNG_LOST];
		}
		g.setFont(SMALL_FONT);
		y = 85;
		g.setColor(0);
		g.drawString(result, (SCREEN_WIDTH - SMALL_FONT.stringWidth(result)) / 2 + 1, y + 1, 20);
		g.setColor(0xFFFF00);
		g.drawString(result, (SCREEN_WIDTH - SMALL_FONT.stringWidth(result)) / 2, y, 20);
		y += 9;
		g.setColor(0);
		g.drawString(matchInfo, (SCREEN_WIDTH - SMALL_FONT.stringWidth(matchInfo)) / 2 + 1, y + 1, 20);
		g.setColor(0xFFFF00);
		g.drawString(matchInfo, (SCREEN_WIDTH - SMALL_FONT.stringWidth(matchInfo)) / 2, y, 20);
		drawLabels(g, null, strings[LNG_RESULT_NEXT]);
		drawn++;
	}

	void drawPause(Graphics g)
	{
		if (drawn > 0)
			return;
		drawTileBackground(g, LNG_TITLE_PAUSE);
		drawPanel(g, 80);
		drawn++;
		keyMask = 0;
	}

	// Hall of fame, one entry per difficulty.
	void drawHallOfFame(Graphics g)
	{
		if (drawn > 0)
			return;
		drawTileBackgroundAlt(g, LNG_HALL_OF_FAME);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int y = 15;
		// Hardest difficulty first; an empty or missing name shows "--".
		for (int slot = 2; slot >= 0; slot--)
		{
			g.setFont(SMALL_FONT);
			g.setColor(22388);
			g.fillRect(8, y, 112, 11);
			g.setColor(0x009ABD);
			g.drawString(strings[LNG_DIFFICULTY_FIRST + slot], (SCREEN_WIDTH - SMALL_FONT.stringWidth(strings[LNG_DIFFICULTY_FIRST + slot])) / 2, y + 1, 20);
			dg.setARGBColor(0x20000000);
			g.fillRect(8, y + 9 + 2, 112, 22);
			g.setColor(0xFFFFFF);
			y += 13;
			if (playerNames[slot] == null || playerNames[slot].length() == 0)
			{
				g.drawString("--", (SCREEN_WIDTH - SMALL_FONT.stringWidth("--")) / 2, y, 20);
			}
			else
			{
				g.drawString(playerNames[slot], (SCREEN_WIDTH - SMALL_FONT.stringWidth(playerNames[slot])) / 2, y, 20);
				g.drawString(countryNames[playerCountries[slot] * 2 + 1], (SCREEN_WIDTH - SMALL_FONT.stringWidth(countryNames[playerCountries[slot] * 2 + 1])) / 2, y + 9 + 2, 20);
			}
			y += 20;
		}
		drawLabels(g, strings[LNG_BACK], null);
		drawn++;
		keyMask = 0;
	}

	// Draw part of a pixel array, clipped to the screen.
	void drawSprite(DirectGraphics g, short[] pixels, boolean transparent, int offset, int width, int x, int y, int w, int h)
	{
		// Draws only if the rectangle touches the screen, then trims it: cutting x columns on the
		// left moves offset by x values, cutting y rows at the top moves it by y scanlines of
		// width. Example: x -3, w 11 gives x 0, w 8, offset + 3.
		if (x + w - 1 >= 0 && x <= SCREEN_WIDTH - 1 && y + h - 1 >= 0 && y <= SCREEN_HEIGHT - 1)
		{
			if (x < 0)
			{
				w += x;
				offset -= x;
				x = 0;
			}
			else if (x + w > SCREEN_WIDTH)
			{
				w = SCREEN_WIDTH - x;
			}
			if (y < 0)
			{
				h += y;
				offset -= y * width;
				y = 0;
			}
			else if (y + h > SCREEN_HEIGHT)
			{
				h = SCREEN_HEIGHT - y;
			}
			if (w > 0 && h > 0)
			{
				g.drawPixels(pixels, transparent, offset, width, x, y, w, h, 0, 4444);
			}
		}
	}

	protected void paint(Graphics g) {
		// The clip is reset each time because drawPanel narrows it.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (screen) {
		case SCREEN_GAME:
			drawField(g);
			break;
		case SCREEN_COUNTRY:
		case SCREEN_OPPONENT:
		case SCREEN_CUP_COUNTRY:
			drawCountryGrid(g);
			break;
		case SCREEN_DIFFICULTY:
		case SCREEN_CUP_DIFFICULTY:
			drawDifficulty(g);
			break;
		case SCREEN_DURATION:
		case SCREEN_CUP_DURATION:
			drawDuration(g);
			break;
		case SCREEN_MAIN_MENU:
			drawMainMenu(g);
			break;
		case SCREEN_CUP_MENU:
			drawCupMenu(g);
			break;
		case SCREEN_CUP_TABLE:
			drawCupTable(g);
			break;
		case SCREEN_RESULT:
			drawResult(g);
			break;
		case SCREEN_PAUSE:
			drawPause(g);
			break;
		case SCREEN_HALL_OF_FAME:
			drawHallOfFame(g);
			break;
		case SCREEN_SPLASH:
			g.setColor(0xFFFFFF);
			g.drawImage(messageImage, (SCREEN_WIDTH - messageImage.getWidth()) / 2, (SCREEN_HEIGHT - messageImage.getHeight()) / 2, 20);
			break;
		}
	}

	/**
	 * Shows the logo for a second, loads everything, then runs the frame loop until exit.
	 */
	public void run() {
		drawn = 0;
		// Show logo
		try {
			messageImage = Image.createImage("/vf");
		} catch (Exception e) {
		}
		screen = SCREEN_SPLASH;
		repaint();
		serviceRepaints();

		// Wait a second with logo on screen
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
		loadResources();
		messageImage = null;
		System.gc();
		setScreen(SCREEN_MAIN_MENU);
		pendingSound = -1;
		while (true) {
			// A sound requested during the previous frame plays first.
			if (pendingSound != -1) {
				SoundPlayer.playSound(pendingSound, false);
				pendingSound = -1;
			}
			long start = System.currentTimeMillis();
			switch (screen) {
			case SCREEN_GAME:
				// Either soft key pauses the match.
				if (isKeyDown(KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
					setScreen(SCREEN_PAUSE);
				} else {
					runState();
				}
				break;
			case SCREEN_COUNTRY:
			case SCREEN_OPPONENT:
			case SCREEN_CUP_COUNTRY: {
				// Up and down step a row of 4, left and right step 1, wrapping within 0..15 and
				// stepping once more past the player's own country.
				int cursor = 0;
				if (isKeyDown(KEY_UP)) {
					cursor = -4;
				} else if (isKeyDown(KEY_DOWN)) {
					cursor = 4;
				} else if (isKeyDown(KEY_LEFT)) {
					cursor = -1;
				} else if (isKeyDown(KEY_RIGHT)) {
					cursor = 1;
				} else if (isKeyDown(KEY_SOFT_RIGHT) | isKeyDown(KEY_FIRE)) {
					if (screen == SCREEN_CUP_COUNTRY) {
						playerCountry = menuCursor;
						setScreen(SCREEN_CUP_DIFFICULTY);
					} else if (screen == SCREEN_COUNTRY) {
						playerCountry = menuCursor;
						setScreen(SCREEN_OPPONENT);
					} else {
						opponentCountry = menuCursor;
						setScreen(SCREEN_DIFFICULTY);
					}
				} else if (isKeyDown(KEY_SOFT_LEFT)) {
					if (screen == SCREEN_CUP_COUNTRY) {
						if (forceNew && !hasSave)
						{
							setScreen(SCREEN_MAIN_MENU);
						}
						else
						{
							setScreen(SCREEN_CUP_MENU);
						}
					} else if (screen == SCREEN_OPPONENT) {
						setScreen(SCREEN_COUNTRY);
					} else {
						setScreen(SCREEN_MAIN_MENU);
					}
				}

				if (cursor != 0) {
					menuCursor += cursor;
					if (menuCursor < 0)
						menuCursor += 16;
					else if (menuCursor > 15)
						menuCursor -= 16;

					// Skip the country already taken by the player
					if (menuCursor == playerCountry) {
						menuCursor += cursor;
						if (menuCursor < 0)
							menuCursor += 16;
						else if (menuCursor > 15)
							menuCursor -= 16;
					}

					drawn = 0;
				}
				break;
			}
			case SCREEN_DIFFICULTY:
			case SCREEN_DURATION:
			case SCREEN_MAIN_MENU:
			case SCREEN_CUP_DIFFICULTY:
			case SCREEN_CUP_DURATION:
			case SCREEN_CUP_MENU:
			case SCREEN_PAUSE:
				// Rolling menus wrap both ways.
				if (isKeyDown(KEY_RIGHT | KEY_DOWN)) {
					menuCursor = (menuCursor + 1) % menuCount;
					drawn = 0;
				} else if (isKeyDown(KEY_LEFT | KEY_UP)) {
					menuCursor--;
					if (menuCursor < 0)
						menuCursor = menuCount - 1;
					drawn = 0;
				}
				if (screen == SCREEN_PAUSE) {
					if (isKeyDown(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
						switch (menuCursor) {
						case 0:
							// Continue restores the deadline from the time saved on pausing and
							// sets screen directly, since setScreen(SCREEN_GAME) would start a new
							// match.
							deadline = System.currentTimeMillis() + remainingMs;
							screen = SCREEN_GAME;
							break;
						case 1:
							// Quit leaves the match; in a cup the save is untouched, so the same
							// match can be played again.
							if (mode == 0) {
								setScreen(SCREEN_MAIN_MENU);
							} else {
								setScreen(SCREEN_CUP_MENU);
							}
							break;
						case 2:
							// Sound toggles between 0 and 1 in memory.
							SoundPlayer.soundEnabled[0] = (byte) ((SoundPlayer.soundEnabled[0] + 1) % 2);
							menuItems[2] = strings[LNG_SOUND] + " : " + strings[SoundPlayer.soundEnabled[0] == 0 ? LNG_OFF : LNG_ON];
							drawn = 0;
							break;
						}
						keyMask = 0;
					}
				} else if (screen == SCREEN_CUP_MENU) {
					if (isKeyDown(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
						switch (menuCursor) {
						case 0:
							// Play loads the cup's country, difficulty, duration and current
							// opponent from the save.
							mode = 1;
							playerCountry = saveData[SAVE_PLAYER_IDX];
							opponentCountry = saveData[findSlot() + 1];
							difficulty = saveData[SAVE_DIFF_IDX];
							durationIndex = saveData[SAVE_DURATION_IDX];
							setScreen(SCREEN_GAME);
							break;
						case 1:
							setScreen(SCREEN_CUP_TABLE);
							break;
						case 2:
							// forceNew lets Back on the country screen return to the main menu
							// when there is no save yet.
							forceNew = true;
							setScreen(SCREEN_CUP_COUNTRY);
							break;
						case 3:
							setScreen(SCREEN_MAIN_MENU);
							break;
						}
					}
				} else if (screen == SCREEN_DIFFICULTY) {
					if (isKeyDown(KEY_SOFT_LEFT)) {
						setScreen(SCREEN_OPPONENT);
					} else if (isKeyDown(KEY_FIRE | KEY_SOFT_RIGHT)) {
						difficulty = menuCursor;
						setScreen(SCREEN_DURATION);
					}
				} else if (screen == SCREEN_CUP_DIFFICULTY) {
					if (isKeyDown(KEY_SOFT_LEFT)) {
						setScreen(SCREEN_CUP_COUNTRY);
					} else if (isKeyDown(KEY_FIRE | KEY_SOFT_RIGHT)) {
						difficulty = menuCursor;
						setScreen(SCREEN_CUP_DURATION);
					}
				} else if (screen == SCREEN_DURATION) {
					if (isKeyDown(KEY_SOFT_LEFT)) {
						setScreen(SCREEN_DIFFICULTY);
					} else if (isKeyDown(KEY_FIRE | KEY_SOFT_RIGHT)) {
						durationIndex = menuCursor;
						setScreen(SCREEN_GAME);
					}
				} else if (screen == SCREEN_CUP_DURATION) {
					if (isKeyDown(KEY_SOFT_LEFT)) {
						setScreen(SCREEN_CUP_DIFFICULTY);
					} else if (isKeyDown(KEY_FIRE | KEY_SOFT_RIGHT)) {
						durationIndex = menuCursor;
						// The new draw is saved before the cup menu shows it.
						generateSave();
						setScreen(SCREEN_CUP_MENU);
					}
				} else if (screen == SCREEN_MAIN_MENU && isKeyDown(KEY_FIRE | KEY_SOFT_LEFT | KEY_SOFT_RIGHT)) {
					switch (menuCursor) {
					case 0:
						mode = 0;
						setScreen(SCREEN_COUNTRY);
						break;
					case 1:
						if (!hasSave)
						{
							forceNew = true;
							setScreen(SCREEN_CUP_COUNTRY);
						}
						else
						{
							setScreen(SCREEN_CUP_MENU);
						}
						break;
					case 2:
						setScreen(SCREEN_HALL_OF_FAME);
						break;
					case 3:
						setScreen(SCREEN_HELP);
						break;
					case 4:
						// return ends the loop and the thread.
						main.exitApp();
						return;
					}
				}
				break;
			case SCREEN_CUP_TABLE:
				if (isKeyDown(KEY_SOFT_LEFT)) {
					setScreen(SCREEN_CUP_MENU);
				} else if (isKeyDown(KEY_LEFT | KEY_UP) && menuCursor > 0) {
					menuCursor--;
					drawn = 0;
				} else if (isKeyDown(KEY_RIGHT | KEY_DOWN) && menuCursor < saveData[SAVE_STAGE_IDX]) {
					menuCursor++;
					drawn = 0;
				}
				break;
			case SCREEN_RESULT:
				// After a cup match a surviving save leads back to the cup menu, a won final to
				// name entry, and a lost cup to the main menu.
				if (isKeyDown(KEY_SOFT_RIGHT)) {
					if (mode == 0) {
						setScreen(SCREEN_MAIN_MENU);
					} else if (hasSave) {
						setScreen(SCREEN_CUP_MENU);
					} else if (saveData[SAVE_STAGE_IDX] == 4) {
						setScreen(SCREEN_ENTER_NAME);
					} else {
						setScreen(SCREEN_MAIN_MENU);
					}
				}
				break;
			case SCREEN_HALL_OF_FAME:
				if (isKeyDown(KEY_SOFT_LEFT)) {
					setScreen(SCREEN_MAIN_MENU);
				}
				break;
			}
			repaint();
			serviceRepaints();
			// Each frame takes at least 70 ms; when the work took longer there is no sleep.
			long sleepTime = 70 - (System.currentTimeMillis() - start);
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
				}
			}
		}
	}

	void setKey(int key, boolean pressed)
	{
		if (pressed)
			keyMask |= key;
		else
			keyMask &= ~key;
	}

	/**
	 * Soft keys and keypad digits map straight to bits, with 1, 3, 7 and 9 setting two direction
	 * bits for diagonals; other keys go through getGameAction, and a key it rejects maps to
	 * nothing.
	 */
	void handleKey(int keyCode, boolean pressed) {
		switch (keyCode) {
		case KEY_SOFT_RIGHT_CODE:
			setKey(KEY_SOFT_RIGHT, pressed);
			return;
		case KEY_SOFT_LEFT_CODE:
			setKey(KEY_SOFT_LEFT, pressed);
			return;
		case '1':
			setKey(KEY_UP + KEY_LEFT, pressed);
			return;
		case '2':
			setKey(KEY_UP, pressed);
			return;
		case '3':
			setKey(KEY_UP + KEY_RIGHT, pressed);
			return;
		case '4':
			setKey(KEY_LEFT, pressed);
			return;
		case '5':
			setKey(KEY_FIRE, pressed);
			return;
		case '6':
			setKey(KEY_RIGHT, pressed);
			return;
		case '7':
			setKey(KEY_DOWN + KEY_LEFT, pressed);
			return;
		case '8':
			setKey(KEY_DOWN, pressed);
			return;
		case '9':
			setKey(KEY_DOWN + KEY_RIGHT, pressed);
			return;
		}
		int action;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e) {
			action = -1;
		}
		switch (action)
		{
			case UP:
				setKey(KEY_UP, pressed);
				return;

			case LEFT:
				setKey(KEY_LEFT, pressed);
				return;

			case RIGHT:
				setKey(KEY_RIGHT, pressed);
				return;

			case DOWN:
				setKey(KEY_DOWN, pressed);
				return;

			case FIRE:
				setKey(KEY_FIRE, pressed);
				return;
		}
	}

	public void keyPressed(int keyCode) {
		handleKey(keyCode, true);
	}

	/**
	 * Repeats set the bits again after menu painting cleared them, which gives auto-repeat in
	 * menus.
	 */
	public void keyRepeated(int keyCode) {
		handleKey(keyCode, true);
	}

	public void keyReleased(int keyCode) {
		handleKey(keyCode, false);
	}

	boolean isKeyDown(int key)
	{
		return (keyMask & key) != 0;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		switch (screen)
		{
			case SCREEN_ENTER_NAME:
				// Names need 3..5 characters; a shorter one shows a warning and returns to the
				// form.
				if (nameField.getString().length() < 3)
				{
					main.display.setCurrent(new Alert("", strings[LNG_NAME_TOO_SHORT], null, AlertType.WARNING), form);
					return;
				}
				// The entry for the cup's difficulty is replaced and all three are saved.
				playerNames[difficulty] = nameField.getString();
				playerCountries[difficulty] = (byte) playerCountry;
				saveSettings();
				setScreen(SCREEN_HALL_OF_FAME);
				main.display.setCurrent(this);
				return;
			case SCREEN_HELP:
				// The main menu returns without setScreen, so its cursor and items stay as they
				// were.
				screen = SCREEN_MAIN_MENU;
				main.display.setCurrent(this);
				return;
		}
	}

	public void hideNotify()
	{
		if (screen == SCREEN_GAME)
		{
			// Pausing on hide stores the remaining time, so the clock does not run while the
			// canvas is hidden.
			setScreen(SCREEN_PAUSE);
		}
	}

	public void showNotify()
	{
	}
}
