/*
 * Loses mission 1 and checks both exits from screen 7: key 1 restarts the battle with 300 hp and
 * turn count 0, and key 2 returns to the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleLostTest extends GameTest {
	@Test
	public void lostBattleOffersToTryAgainOrGoBackToTheMenu() {
		newGame();
		title(1);
		readBriefing();
		awaitBattle();
		// A single hit point left lets a shot from the target end the battle quickly.
		game.gameState.hp = 1;
		// a target at 3500 ahead fires at the player
		await("the player's death", () -> {
			int target = target();
			if (target >= 0 && game.screen == 25) {
				BattleScene.units[target].x = 0;
				BattleScene.units[target].y = 3500;
			}
			return game.screen == 7;
		});
		pressIn(7, 1, '1');
		awaitBattle();
		assertEquals(300, game.gameState.hp);
		assertEquals(0, game.gameState.turnCount);

		// Two ticks left run out the time limit, the second way to lose.
		game.battle.ticks = 2;
		awaitState(7, 3);
		press('2');
		awaitState(5, 1);
	}
}
