/*
 * Checks movement and object rules on levels 11, 4 and 13 by walking set paths from a fresh
 * harness and reading lives, energy, timer, rewards and position, plus two edge cases of FrameSet
 * and ObjectList.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules under jobs 5 and 7: refused steps, the objects and their respawn, hazards. */
public class RulesTest {
	private final GameHarness game;

	public RulesTest() throws Exception {
		this.game = new GameHarness();
	}

	private void steps(int... keys) throws Exception {
		for (int key : keys) {
			game.step(key);
		}
	}

	/**
	 * Sets energy to 80 and frameTimer to 0, presses the key, and reads energy after one frame. It
	 * then runs seven more frames before returning that reading. On the jar this gives 30, which
	 * is 80 less the jar's 50.
	 */
	private int energyAfterStep(int key) throws Exception {
		game.set("energy", Integer.valueOf(80));
		game.set("frameTimer", Integer.valueOf(0));
		game.key(key);
		game.frames(1);
		int energy = game.num("energy");
		game.frames(7);
		return energy;
	}

	@Test
	public void voidPillarAndGuardRefuseStepsAndAStunnedGuardIsWalkedPast() throws Exception {
		game.startLevel(11);
		steps(GameHarness.DOWN, GameHarness.DOWN);
		assertEquals("the pillar at 2,0", "1,0", game.at());
		// From 1,0, three LEFT presses move along the second coordinate and stop at 1,2, next to
		// the void at 1,3.
		steps(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
		assertEquals("the void cell at 1,3", "1,2", game.at());
		steps(GameHarness.DOWN, GameHarness.LEFT, GameHarness.LEFT, GameHarness.DOWN, GameHarness.DOWN,
				GameHarness.DOWN);
		assertEquals("the guard at 5,4", "4,4", game.at());
		// Fire stuns the guard at 5,4, so two DOWN steps pass through its cell to 6,4 with all
		// three lives kept.
		game.key(GameHarness.FIRE);
		steps(GameHarness.DOWN, GameHarness.DOWN);
		assertEquals("past the stunned guard", "6,4", game.at());
		assertEquals(3, game.num("lives"));
	}

	@Test
	public void aJarCoolsAndComesBackOnceItsCellIsFreeAnHourglassAddsTime() throws Exception {
		game.startLevel(4);
		steps(GameHarness.LEFT, GameHarness.LEFT);
		assertEquals("energy 80 - 50", 30, energyAfterStep(GameHarness.DOWN));
		game.frames(400); // the respawn delay (40 ticks) passes with the player on the jar's cell
		assertEquals(Arrays.asList("1,2", 1), Arrays.asList(game.at(), ((java.util.Vector) game.get("rewards")).size()));
		// Stepping off and waiting 16 frames lets the jar come back, which the second reading of
		// 30 proves.
		game.step(GameHarness.UP);
		game.frames(16);
		assertEquals("the jar was back", 30, energyAfterStep(GameHarness.DOWN));
		steps(GameHarness.LEFT, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.LEFT,
				GameHarness.LEFT, GameHarness.DOWN);
		int timer = game.num("timer");
		// frameCount on the scene is zeroed just before the hourglass step, and the timer must
		// then rise by exactly 10.
		GameHarness.set(game.get("scene"), "frameCount", Integer.valueOf(0));
		game.step(GameHarness.DOWN);
		assertEquals(Arrays.asList("6,5", timer + 10), Arrays.asList(game.at(), game.num("timer")));
	}

	@Test
	public void spikesAndAScarabKill() throws Exception {
		game.startLevel(13);
		steps(GameHarness.DOWN, GameHarness.DOWN);
		assertEquals("spikes at 2,0", 2, game.num("lives"));
		assertTrue(game.framesUntil("screenState", 2, 5));
		steps(GameHarness.DOWN, GameHarness.LEFT);
		// The loop is capped at 20 tries; the scarab still costs a life later, within 200 frames.
		for (int i = 0; i < 20 && !"1,2".equals(game.at()); i++) {
			game.step(GameHarness.LEFT); // onto the scarab's path once it is not there
		}
		assertEquals(Arrays.asList("1,2", 2), Arrays.asList(game.at(), game.num("lives")));
		assertTrue("the scarab comes back", game.framesUntil("lives", 1, 200));
	}

	@Test
	public void aFrameSetWithNoImagesGivesNullAndRemovingAnAbsentItemKeepsTheList() {
		// A FrameSet over zero images returns null from both getImage forms, and removing an
		// absent item leaves the list's size and first item as they were.
		FrameSet empty = new FrameSet(new javax.microedition.lcdui.Image[0], 1, 1);
		assertEquals(Arrays.asList(null, null), Arrays.asList(empty.getImage(0), empty.getImage(0, 1)));
		ObjectList list = new ObjectList();
		list.add("a");
		list.remove("b");
		assertEquals(Arrays.asList(1, "a"), Arrays.asList(list.size(), list.first()));
	}
}
