/*
 * Covers the story pages between missions. Clearing mission 6 plays both pages of message set 3
 * before the mission 7 briefing. Clearing mission 36 plays four ending pages and returns to the
 * start menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameTest {
	@Test
	public void storyAfterMissionSixThenTheNextBriefing() {
		newGame();
		game.gameState.turnCount = 5;
		title(1);
		readBriefing();
		awaitBattle();
		kill(3);
		pressIn(6, 2, SELECT);
		awaitState(8, 11);
		assertEquals("both pages of message set 3 played", 2, game.canvas.messagePage);
		assertEquals(6, game.gameState.turnCount);
	}

	@Test
	public void clearingMissionThirtySixEndsTheGame() {
		newGame();
		game.gameState.turnCount = 35;
		title(1);
		readBriefing();
		awaitBattle();
		// No kill comes before screen 6 appears here, so the last mission is won without fighting.
		press('2');
		pressIn(6, 2, SELECT);
		awaitState(27, 2);
		assertEquals("the four pages of the ending played", 4, game.canvas.messagePage);
		press(SELECT);
		awaitStartMenu();
	}
}
