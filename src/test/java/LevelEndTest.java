/*
 * Plays level 1 by a fixed key route and checks what the canvas fields and the record store hold
 * after the level ends or the game ends. Each test builds its own emulator in the constructor, so
 * the record store starts empty. A test reaches play with startLevel, then replays slices of
 * LEVEL_1 through walk. Each step is one key followed by eight frames.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 6 (level end), 9 (game over with a record, the ending); level targets by difficulty. */
public class LevelEndTest {
	private static final int U = GameHarness.UP, D = GameHarness.DOWN, L = GameHarness.LEFT, R = GameHarness.RIGHT;
	/** Level 1: the treasures at 0,4 and 2,2, over the hidden exit at 4,4, the treasure at 4,0, the exit. */
	private static final int[] LEVEL_1 = {L, L, L, L, D, R, D, R, D, D, L, L, R, R, R, R, L, L, L, L};
	private final GameHarness game;

	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh emulator and an
	 * empty record store.
	 */
	public LevelEndTest() throws Exception {
		this.game = new GameHarness();
	}

	/**
	 * Plays route entries from to to - 1. Splitting the route, for example into 0..12 and 12..20,
	 * lets a test check the state part way and still play the whole route.
	 */
	private void walk(int from, int to) throws Exception {
		for (int i = from; i < to; i++) {
			game.step(LEVEL_1[i]);
		}
	}

	@Test
	public void theExitAppearsAtZeroAndFinishesTheLevelWithItsBonusThenTheNextLevel() throws Exception {
		game.startLevel(1);
		walk(0, 12);
		// After 12 steps, one objective is still left (progress 1), and the scene stays in play
		// (state 2).
		assertEquals("the hidden exit does nothing yet", Arrays.asList(2, 1), Arrays.asList(game.num("screenState"),
				game.num("progress")));
		walk(12, 20);
		// The final step puts the canvas in state 6 with progress 0 and 20 moves. The score is 300
		// before the bonus is paid.
		assertEquals(Arrays.asList(6, 0, 20, 300),
				Arrays.asList(game.num("screenState"), game.num("progress"), game.num("moveCount"), game.num("score")));
		assertTrue(game.framesUntil("levelNumber", 2, 100));
		assertTrue(game.framesUntil("screenState", 2, 5));
		// 300 + (1500 - 10 * 20) = 300 + 1300 = 1600.
		assertEquals("bonus 1500 - 10 * 20 moves", 1600, game.num("score"));
		// Record 3 holds the highest level reached, as text.
		assertEquals(Arrays.asList(60, 2, "2"), Arrays.asList(game.num("timer"), game.num("maxLevel"), GameHarness.record(3)));
	}

	@Test
	public void endingTheGameWithTheLastLifeSavesTheNewRecord() throws Exception {
		game.startLevel(1);
		game.set("lives", Integer.valueOf(1));
		game.set("score", Integer.valueOf(700));
		game.key('*');
		game.key(GameHarness.DOWN);
		// The pause menu is opened with '*'. DOWN then selects its End game entry.
		game.key(GameHarness.FIRE); // End game
		assertTrue("game over", game.framesUntil("screenState", 10, 5));
		assertTrue(game.framesUntil("screenState", 4, 150));
		// Back on the menu, lives and score are reset, and the record line holds the saved best
		// score.
		assertEquals(Arrays.asList(700, "700", 3, 0),
				Arrays.asList(game.num("bestScore"), GameHarness.record(4), game.num("lives"), game.num("score")));
	}

	@Test
	public void afterLevel13ComesTheEndingThenGameOver() throws Exception {
		game.startLevel(1);
		game.set("levelNumber", Integer.valueOf(13));
		walk(0, 19);
		// With 1000 moves, the bonus 1500 - 10 * 1000 is negative, so the score stays at 300.
		game.set("moveCount", Integer.valueOf(1000));
		walk(19, 20);
		assertTrue("the ending", game.framesUntil("screenState", 11, 100));
		assertTrue(game.framesUntil("screenState", 10, 110));
		assertTrue(game.framesUntil("screenState", 4, 110));
		assertEquals("no bonus below 0", Arrays.asList(300, "300"), Arrays.asList(game.num("bestScore"), GameHarness.record(4)));
	}

	@Test
	public void levelTargetsDropAndRiseBy500WithDifficulty() throws Exception {
		game.framesUntil("screenState", 4, 400);
		game.set("difficulty", Integer.valueOf(0));
		game.startLevel(1);
		game.framesUntil("stateCounter", 20, 30);
		assertTrue((String) game.scene("message2"), ((String) game.scene("message2")).endsWith(": 1000"));
		game.key('*');
		game.key(GameHarness.UP);
		// UP from the first pause entry selects Quit, which returns to the menu (state 4) for the
		// second start.
		game.key(GameHarness.FIRE); // Quit
		game.framesUntil("screenState", 4, 5);
		game.set("difficulty", Integer.valueOf(2));
		game.startLevel(13);
		game.framesUntil("stateCounter", 20, 30);
		assertTrue((String) game.scene("message2"), ((String) game.scene("message2")).endsWith(": 5500"));
	}
}
