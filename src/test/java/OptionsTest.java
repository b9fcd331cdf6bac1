/*
 * Drives the in-battle options screen 13, opened with '#' or the right soft key. Keys 2 and 3
 * switch sound and vibration off, 1 resumes and 4 gives up to the title menu. Key 5 quits the
 * MIDlet, which leaves a saved game.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class OptionsTest extends GameTest {
	@Test
	public void battleOptionsResumeToggleGiveUpAndQuit() {
		newGame();
		title(1);
		readBriefing();
		awaitBattle();

		press('#');
		pressIn(13, 1, '2');
		await("sound off", () -> game.soundOn == 0);
		assertTrue("the sound row shows its state", game.showSoundState);
		pressIn(13, 1, '3');
		await("vibration off", () -> game.vibrationOn == 0);
		awaitState(13, 1);
		press('1');
		awaitBattle();

		press(RIGHT_SOFT);
		pressIn(13, 1, '4');
		awaitState(5, 1);

		title(1);
		awaitBattle();
		press('#');
		pressIn(13, 1, '5');
		// The host counts as back once another MIDlet is current and its display is reachable, so
		// the display's current screen can be checked below.
		await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game && MIDletBridge.getMIDletAccess() != null
				&& MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
		assertTrue("quitting saves", game.hasSaveGame());
		assertNotSame(game.canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
	}
}
