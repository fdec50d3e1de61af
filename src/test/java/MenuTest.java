/*
 * Checks the menu flow on a fresh emulator: boot into the menu, options written to and read back
 * from the record store, help scrolling and the cheat code, starting a game, the level chooser's
 * wrap, and exit. The checks use canvas fields and screen pixels.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 1 (start), 2 (options), 3 (help), 4 (start a game), 10 (exit); the chooser's range. */
public class MenuTest {
	private final GameHarness game;

	public MenuTest() throws Exception {
		this.game = new GameHarness();
	}

	/**
	 * Compares by identity: the menu shown is the array that the named field holds.
	 */
	private boolean showing(String items) throws Exception {
		return this.game.get("currentItems") == this.game.get(items);
	}

	@Test
	public void introThenTitleThenMainMenuWithTheRecordLine() throws Exception {
		assertEquals(9, game.num("screenState"));
		assertTrue("title after the intro", game.framesUntil("screenState", 1, 200));
		assertTrue("menu after the title", game.framesUntil("screenState", 4, 2));
		assertTrue(showing("mainMenuItems"));
		// Counts the grey pixels while the starting best score is shown. The count is then
		// compared with the count after a four-digit score is drawn.
		game.frames(2);
		int zero = greyPixels();
		game.set("bestScore", Integer.valueOf(4321));
		game.frames(1);
		assertTrue("the record line shows the best score", zero > 0 && greyPixels() > zero);
	}

	/** Pixels in the record line's colour. */
	private int greyPixels() {
		int n = 0;
		for (int p : this.game.pixels(0, 100, 128, 20)) {
			// Image.getRGB returns ARGB, so the alpha byte is masked off before the colour is
			// compared.
			n += (p & 0xffffff) == 0x777777 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void optionsAreChangedSavedAndReadBack() throws Exception {
		game.framesUntil("screenState", 4, 400);
		game.key(GameHarness.DOWN);
		game.key(GameHarness.FIRE);
		assertTrue(showing("optionsItems"));
		game.key(GameHarness.RIGHT); // sound 2 -> 3 (off)
		game.key(GameHarness.DOWN);
		game.key(GameHarness.RIGHT); // music 0 -> 1 (off)
		game.key(GameHarness.DOWN);
		game.key(GameHarness.LEFT); // difficulty 1 -> 0
		game.key(GameHarness.DOWN);
		game.key(GameHarness.FIRE); // back
		assertTrue(showing("mainMenuItems"));
		// The record ids hold, in order: sound, music, highest level, best score and difficulty.
		// The fresh store gives level 1 and score 0.
		assertEquals(Arrays.asList("3", "1", "1", "0", "0"),
				Arrays.asList(GameHarness.record(1), GameHarness.record(2), GameHarness.record(3), GameHarness.record(4), GameHarness.record(5)));
		// Every field is first given a value different from the stored one, so loadSettings must
		// visibly replace each of them.
		game.set("soundOption", Integer.valueOf(0));
		game.set("musicOption", Integer.valueOf(0));
		game.set("difficulty", Integer.valueOf(2));
		game.set("maxLevel", Integer.valueOf(5));
		game.set("bestScore", Integer.valueOf(9));
		game.call("loadSettings"); // as the game does when it starts
		assertEquals(Arrays.asList(3, 1, 1, 0, 0), Arrays.asList(game.num("soundOption"), game.num("musicOption"),
				game.num("maxLevel"), game.num("bestScore"), game.num("difficulty")));
	}

	private void openHelp() throws Exception {
		game.framesUntil("screenState", 4, 400);
		game.key(GameHarness.UP);
		// From the first item, two UPs wrap round to the Help entry, which is third of four.
		game.key(GameHarness.UP); // Help
		game.key(GameHarness.FIRE);
		assertTrue("help after loading", game.framesUntil("screenState", 7, 5));
		game.frames(1);
	}

	@Test
	public void helpScrollsMovesItsIconGoesBackAndTheCodeTogglesCheatMode() throws Exception {
		openHelp();
		assertEquals("treasure icon first", 8, game.num("lastHelpTile"));
		for (int i = 0; i < 4; i++) {
			game.key(GameHarness.DOWN);
			game.frames(1);
		}
		assertEquals(4, game.num("helpScroll"));
		assertEquals("exit icon with its lines", 16, game.num("lastHelpTile"));
		game.key(GameHarness.UP);
		// A scroll key takes effect at once, without needing a frame.
		assertEquals(3, game.num("helpScroll"));
		game.key(GameHarness.SOFT_RIGHT);
		assertTrue("back to the menu", game.framesUntil("screenState", 4, 5));
		assertTrue(showing("mainMenuItems"));
		openHelp();
		// The code is typed as character key codes. It sets cheatEnabled and leaves help.
		for (char c : "*1213#".toCharArray()) {
			game.key(c);
		}
		assertEquals(Boolean.TRUE, game.get("cheatEnabled"));
		assertTrue("back to the menu", game.framesUntil("screenState", 4, 5));
	}

	@Test
	public void newGameStartsLevel1() throws Exception {
		game.framesUntil("screenState", 4, 400);
		game.key(GameHarness.FIRE);
		assertTrue(showing("startItems"));
		// With maxLevel still 1, the start menu has no chooser.
		assertEquals("New game, Back", 2, ((String[]) game.get("currentItems")).length);
		game.key(GameHarness.FIRE);
		assertTrue(game.framesUntil("screenState", 2, 10));
		assertEquals(Arrays.asList(1, 3, 0, 60, 3),
				Arrays.asList(game.num("levelNumber"), game.num("lives"), game.num("score"), game.num("timer"), game.num("progress")));
	}

	@Test
	public void theChooserRunsFrom2ToTheHighestLevelAndWraps() throws Exception {
		game.framesUntil("screenState", 4, 400);
		game.set("maxLevel", Integer.valueOf(4));
		game.key(GameHarness.FIRE);
		assertEquals("Choose level, New game, Back", 3, ((String[]) game.get("currentItems")).length);
		// The chooser opens on the highest level. RIGHT wraps from 4 to 2, and LEFT wraps back
		// from 2 to 4.
		assertEquals(4, game.num("selectedLevel"));
		game.key(GameHarness.RIGHT);
		assertEquals(2, game.num("selectedLevel"));
		game.key(GameHarness.LEFT);
		assertEquals(4, game.num("selectedLevel"));
		game.key(GameHarness.LEFT);
		game.key(GameHarness.FIRE);
		assertTrue(game.framesUntil("screenState", 2, 10));
		assertEquals("level 3 and its time", Arrays.asList(3, 70), Arrays.asList(game.num("levelNumber"), game.num("timer")));
	}

	@Test
	public void exitFromTheMainMenu() throws Exception {
		game.framesUntil("screenState", 4, 400);
		game.key(GameHarness.UP); // wraps to Exit
		assertEquals(3, game.num("selectedIndex"));
		game.key(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, game.get("exitRequested"));
	}
}
