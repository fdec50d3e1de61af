/*
 * Tests play, the life timer, the pause menu and pausing the app through GameHarness. Each test
 * starts a level, feeds keys, steps or frames, then checks named game fields, scene flags, the
 * player's cell from at() and screen pixels. JUnit 4 makes a new PlayTest, and so a new harness,
 * for each test method, so no state carries between tests.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 5 (play), 7 (losing a life: the timer), 8 (pause menu). */
public class PlayTest {
	private final GameHarness game;

	public PlayTest() throws Exception {
		this.game = new GameHarness();
	}

	@Test
	public void playMovesTakesFiresSwitchesShowsTheMapAndRunsFast() throws Exception {
		game.startLevel(5);
		// Level 5 starts at 0,2 with progress 4. Taking the treasure drops progress to 3 and adds
		// 100 to the score, the treasure's value in the generated tile data.
		assertEquals(Arrays.asList("0,2", 4), Arrays.asList(game.at(), game.num("progress")));
		// The score area is captured before scoring, so the later comparison proves that the HUD
		// was redrawn.
		int[] scoreShown = game.pixels(87, 102, 38, 12);
		game.step(GameHarness.DOWN);
		game.step(GameHarness.RIGHT);
		assertEquals("the cracked block stops the step", "1,2", game.at());
		game.key(GameHarness.FIRE);
		game.step(GameHarness.RIGHT);
		game.step(GameHarness.RIGHT);
		assertEquals("fire broke the block; the treasure is taken", "1,0", game.at());
		assertEquals(Arrays.asList(100, 3), Arrays.asList(game.num("score"), game.num("progress")));
		assertFalse("the HUD shows the score", Arrays.equals(scoreShown, game.pixels(87, 102, 38, 12)));
		// Before key '1', DOWN took 0,2 to 1,2. After it, DOWN takes 1,0 to 1,1, so the key
		// changes which coordinate DOWN moves.
		game.key('1');
		game.step(GameHarness.DOWN);
		assertEquals("in mode 1 DOWN moves along the row axis", "1,1", game.at());
		// Key '9' turns the map view on, and there DOWN leaves the player at 1,1. A second '9'
		// turns it off.
		game.key('9');
		game.step(GameHarness.DOWN);
		assertEquals(Arrays.asList(Boolean.TRUE, "1,1"), Arrays.asList(game.scene("mapView"), game.at()));
		game.key('9');
		assertEquals(Boolean.FALSE, game.scene("mapView"));

		int[] heatShown = game.pixels(4, 106, 21, 19);
		// Energy 89 is one below the threshold of 90 named in the message, and the assertion waits
		// up to 20 frames for fastMode.
		game.set("energy", Integer.valueOf(89));
		assertTrue("fast mode at energy 90", game.framesUntil("fastMode", Boolean.TRUE, 20));
		assertFalse("the heat icon changes", Arrays.equals(heatShown, game.pixels(4, 106, 21, 19)));
		// In fast mode, four frames finish a whole step from 1,1 to 1,2.
		game.key(GameHarness.DOWN);
		game.frames(4);
		assertEquals("a fast step", Arrays.asList("1,2", Boolean.FALSE), Arrays.asList(game.at(), game.scene("stepping")));
		assertTrue("fast mode ends", game.framesUntil("fastMode", Boolean.FALSE, 200));
		assertEquals("speed back to 0", 0, game.scene("speedLevel"));
	}

	@Test
	public void timeRunningOutCostsALifeAndRestartsTheLevel() throws Exception {
		game.startLevel(1);
		game.step(GameHarness.DOWN);
		game.set("timer", Integer.valueOf(2));
		// Timer 2 runs out within 40 frames and lives fall from 3 to 2. State 6 shows before play
		// returns to state 2 with the timer at 60 and the player back at 0,0.
		assertTrue(game.framesUntil("lives", 2, 40));
		assertEquals(6, game.num("screenState"));
		assertTrue(game.framesUntil("screenState", 2, 5));
		assertEquals(Arrays.asList(60, "0,0"), Arrays.asList(game.num("timer"), game.at()));
	}

	@Test
	public void pauseResumesLocksDifficultyGivesUpAndQuits() throws Exception {
		game.startLevel(1);
		game.key('*');
		assertEquals(Arrays.asList(4, Boolean.TRUE), Arrays.asList(game.num("screenState"), game.get("paused")));
		assertSame(game.get("pauseItems"), game.get("currentItems"));
		game.key(GameHarness.FIRE); // Resume
		assertEquals(2, game.num("screenState"));
		game.key(GameHarness.SOFT_RIGHT);
		game.key(GameHarness.DOWN);
		game.key(GameHarness.DOWN);
		game.key(GameHarness.FIRE); // Options
		assertSame(game.get("optionsItems"), game.get("currentItems"));
		game.key(GameHarness.DOWN);
		game.key(GameHarness.DOWN);
		// During play the options list passes over index 2 (difficulty) both ways: DOWN goes 0, 1,
		// 3 and UP goes 3 to 1.
		assertEquals("difficulty is skipped", 3, game.num("selectedIndex"));
		game.key(GameHarness.UP);
		assertEquals(1, game.num("selectedIndex"));
		game.key(GameHarness.DOWN);
		game.key(GameHarness.FIRE); // Back
		assertSame(game.get("pauseItems"), game.get("currentItems"));
		game.key(GameHarness.DOWN);
		game.key(GameHarness.FIRE); // Give up
		assertEquals(2, game.num("lives"));
		assertTrue("the level restarts", game.framesUntil("screenState", 2, 5));
		game.key('*');
		game.key(GameHarness.UP);
		game.key(GameHarness.FIRE); // Quit
		assertTrue(game.framesUntil("screenState", 4, 5));
		assertSame(game.get("mainMenuItems"), game.get("currentItems"));
		assertEquals(Arrays.asList(null, 3), Arrays.asList(game.get("scene"), game.num("lives")));
	}

	@Test
	public void aPausedAndResumedAppGoesOnWithTheSameGame() throws Exception {
		game.startLevel(1);
		game.step(GameHarness.DOWN);
		org.microemu.MIDletAccess app = org.microemu.MIDletBridge.getMIDletAccess();
		app.pauseApp(); // as the emulator does when its window is minimised, and startApp when restored
		app.startApp();
		game.frames(2);
		// After pauseApp and startApp, the MIDlet keeps the same canvas object and play continues
		// at 1,0.
		assertSame(game.canvas, GameHarness.get(app.midlet, "canvas"));
		assertEquals(Arrays.asList(2, "1,0"), Arrays.asList(game.num("screenState"), game.at()));
	}
}
