import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {
	@Test
	public void introReachesTheStartMenu() {
		assertEquals(3, game.screen);
		assertNotNull("the intro loaded the cockpit", game.imageLoader.images[0]);
	}

	@Test
	public void newGameOpensTheTitleMenuWithTheFirstParts() {
		newGame();
		GameState s = game.gameState;
		assertEquals(1000, s.coins);
		assertEquals("MG 12", s.frontName);
		assertEquals("RAKETE R1", s.backName);
		assertEquals("STAHLPLATTE", s.unitName);
		assertEquals(200, s.maxArmor);
		assertEquals(20, s.maxFuel);
		assertEquals(300, s.maxHp);
	}
}
