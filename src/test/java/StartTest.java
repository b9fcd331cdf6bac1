import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {
	@Test
	public void introLeadsToTheStartMenu() {
		assertEquals(3, game.screen);
	}
}
