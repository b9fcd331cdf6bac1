/*
 * Runs in name order on the shared MIDlet. The intro reaches the start menu, a new game fits the
 * first parts with 1000 coins, and the title menu paints its highlight art at the chosen entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Name order matters: the third test expects the title menu that the second one opened.
 */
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
		assertEquals("MG 12", s.gunName);
		assertEquals("RAKETE R1", s.missileName);
		assertEquals("STAHLPLATTE", s.armorName);
		assertEquals(200, s.maxRounds);
		assertEquals(20, s.maxMissiles);
		assertEquals(300, s.maxHp);
	}

	@Test
	public void titleMenuHighlightsTheChosenEntry() {
		awaitState(5, 1);
		// a highlight bar in place of the blank art
		Image bar = Image.createImage(124, 11);
		Graphics g = bar.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 124, 11);
		// A solid, known colour makes the highlight art detectable on the display.
		game.imageLoader.images[17] = bar;
		press(DOWN);
		press(DOWN);
		await("the third entry drawn", () -> game.menuIndex == 2 && !game.menuDirty);
		int[] rgb = new int[1];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, 64, 84, 1, 1);
		assertEquals(0x123456, rgb[0] & 0xffffff);
	}
}
