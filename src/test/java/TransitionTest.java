/*
 * Draws the gap and spacer transitions into a 128×45 image and samples column 64. The gap with 0
 * leaves the PANEL colour on every even row, and with 8 blacks every row. The spacer with 4 blacks
 * a middle band and keeps PANEL at the edges.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TransitionTest extends GameTest {
	static final int PANEL = 8530;

	Image image = Image.createImage(128, 45);

	@Test
	public void gapsOpenTheBandAtZeroAndCloseItAtEight() {
		game.imageLoader.drawGap(image.getGraphics(), 0, 0, 128, 45, 0);
		for (int row = 0; row < 45; row += 2)
			assertEquals("row " + row, PANEL, pixel(row));
		game.imageLoader.drawGap(image.getGraphics(), 0, 0, 128, 45, 8);
		for (int row = 0; row < 45; row++)
			assertEquals("row " + row, 0, pixel(row));
	}

	@Test
	public void spacerAtFourBlacksTheMiddleAndLeavesTheEdges() {
		game.imageLoader.drawSpacer(image.getGraphics(), 0, 0, 128, 45, 4);
		assertEquals(PANEL, pixel(0));
		assertEquals(PANEL, pixel(44));
		assertEquals(0, pixel(22));
		assertEquals(0, pixel(12));
		assertEquals(PANEL, pixel(34));
	}

	int pixel(int row) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 64, row, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
