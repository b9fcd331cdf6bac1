/*
 * Walks the title menu's settings screen 12: save and load, sound and vibration toggles, all four
 * help sections and quit. The final check proves that quitting stored the coins set just before
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest extends GameTest {
	@Test
	public void settingsSaveLoadToggleHelpAndQuit() {
		newGame();
		GameState s = game.gameState;
		title(5);
		// Loading before any save ends at subState 23 and returns to the settings list; after the
		// save below, loading passes 22 and lands on the title menu.
		pressIn(12, 1, '2');
		pressIn(12, 20, '1');
		pressIn(12, 23, '1');

		pressIn(12, 1, '1');
		pressIn(12, 10, '1');
		pressIn(12, 12, '1');
		s.coins = 5;
		pressIn(12, 1, '2');
		pressIn(12, 20, '1');
		pressIn(12, 22, '1');
		awaitState(5, 1);
		// The load put back the 1000 coins saved before the coins were set to 5.
		assertEquals(1000, s.coins);

		title(5);
		pressIn(12, 1, '3');
		pressIn(12, 32, '1');
		pressIn(12, 31, '1');
		awaitState(12, 32);
		assertEquals(1, game.soundOn);
		pressIn(12, 32, LEFT_SOFT);
		pressIn(12, 1, '4');
		pressIn(12, 42, '1');
		awaitState(12, 41);
		assertEquals(0, game.vibrationOn);
		pressIn(12, 41, LEFT_SOFT);

		pressIn(12, 1, '5');
		// First and last page of each help section; RIGHT_SOFT steps through the pages and, after
		// the last one, returns to the section list at 51.
		int[][] sections = { { 100, 101 }, { 200, 201 }, { 300, 306 }, { 400, 406 } };
		for (int i = 0; i < 4; i++) {
			pressIn(12, 51, '1' + i);
			for (int page = sections[i][0]; page <= sections[i][1]; page++)
				pressIn(12, page, RIGHT_SOFT);
		}
		pressIn(12, 51, '1');
		pressIn(12, 100, RIGHT_SOFT);
		pressIn(12, 101, LEFT_SOFT);
		pressIn(12, 100, LEFT_SOFT);
		pressIn(12, 51, LEFT_SOFT);

		s.coins = 777;
		pressIn(12, 1, '6');
		pressIn(12, 60, '1');
		await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
		s.coins = 0;
		assertTrue(game.loadGame());
		assertEquals("quitting saved the game", 777, s.coins);
	}
}
