/*
 * Opens each of the three part pages from the equipment screen, checks the price each shows, then
 * leaves for the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EquipmentTest extends GameTest {
	@Test
	public void equipmentShowsEachFittedPart() {
		newGame();
		title(4);
		int[] prices = { 300, 500, 400 };
		for (int part = 1; part <= 3; part++) {
			pressIn(11, 5, '0' + part);
			awaitState(11, 10 * part);
			assertEquals(prices[part - 1], game.canvas.price);
			press(LEFT_SOFT);
		}
		pressIn(11, 5, LEFT_SOFT);
		awaitState(5, 1);
	}
}
