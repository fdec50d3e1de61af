import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void introAndTitleLeadToTheMainMenu() throws Exception {
		GameHarness game = new GameHarness();
		assertTrue("main menu (screenState 4) after the intro", game.framesUntil("screenState", 4, 400));
	}
}
