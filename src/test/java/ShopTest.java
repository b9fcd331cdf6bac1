/*
 * The shop refuses before mission 3 (subState 2) and opens from turn count 3. It sells a gun and
 * an armour, taking the fitted part in trade, and refuses a missile the coins can't cover.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameTest {
	@Test
	public void shopOpensAfterMissionThreeAndSellsWhatCoinsAllow() {
		newGame();
		GameState s = game.gameState;
		title(3);
		pressIn(10, 2, '1');
		awaitState(5, 1);

		s.turnCount = 3;
		title(3);
		pressIn(10, 1, '1');
		buy(100, '2', 111);
		assertEquals("MG 20 for 800, MG 12 taken for 300", 500, s.coins);
		assertEquals(2, s.gunId);
		assertEquals(14, s.gunDamage);
		buy(100, '2', 111);
		assertEquals("the fitted part changes nothing", 500, s.coins);
		press(LEFT_SOFT);

		pressIn(10, 1, '3');
		buy(300, '2', 311);
		assertEquals("VERBUNDPANZER for 900, STAHLPLATTE taken for 400", 0, s.coins);
		assertEquals(380, s.maxHp);
		press(LEFT_SOFT);

		pressIn(10, 1, '2');
		buy(200, '2', 211);
		assertEquals("too little money changes nothing", 0, s.coins);
		assertEquals(1, s.missileId);
		assertEquals(600, 1100 - game.canvas.availableMoney);
	}

	/** Picks an entry on the list page and says yes; waits for the result, then back to the list. */
	static void buy(int list, int entry, int result) {
		// The confirm page is the list's subState plus the entry digit, e.g. 100 and '2' give 102.
		// Key 1 says yes there, and key 1 again leaves the result page.
		pressIn(10, list, entry);
		pressIn(10, list + entry - '0', '1');
		awaitState(10, result);
		press('1');
		awaitState(10, list);
	}
}
