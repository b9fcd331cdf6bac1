/*
 * Wins mission 1 with two kills, checks the coin bill on screen 6, then checks that SELECT raises
 * the turn count and opens the mission 2 briefing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleWonTest extends GameTest {
	@Test
	public void killsPayTheBillAndLeadToTheNextBriefing() {
		newGame();
		title(1);
		readBriefing();
		awaitBattle();
		kill(2);
		awaitState(6, 4);
		GameState s = game.gameState;
		// mission 1: 2 kills of 23, bonus 120; repair 1 a hp, rounds 1, missiles 5 each
		int bill = 2 * 23 - (300 - s.hp) - (200 - s.rounds) - 5 * (20 - s.missiles) + 120;
		assertEquals(1000 + bill, s.coins);
		press(SELECT);
		awaitState(8, 11);
		assertEquals(1, s.turnCount);
		assertEquals("Mission 2: Hafen", game.battle.missionTitle);
	}
}
