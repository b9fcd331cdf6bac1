/*
 * Enters the battle through the mission 1 briefing and gives up from the options screen. Then the
 * title menu's second entry shows the briefing and returns, and its left soft key skips a briefing
 * already read.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BriefingTest extends GameTest {
	@Test
	public void briefingLeadsToTheBattleOrTheTitleAndIsShownOnce() {
		newGame();
		title(1);
		readBriefing();
		awaitBattle();
		assertEquals("Mission 1: Grenze", game.battle.missionTitle);
		press('#');
		pressIn(13, 1, '4');
		awaitState(5, 1);

		title(2);
		readBriefing();
		awaitState(5, 1);

		press(LEFT_SOFT);
		// Either outcome ends the wait, so the assertion below can report which one came.
		await("the battle or a briefing", () -> game.screen == 25 || game.lastScreen == 8 && game.subState > 0);
		assertEquals("a briefing already read goes straight to the battle", 25, game.screen);
	}
}
