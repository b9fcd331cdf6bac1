/*
 * Checks the start menu's continue entry three ways. With no store, and with an empty store, it
 * shows the notice in subState 3 and returns to subState 2. With a saved game at turn count 4 it
 * opens the mission 5 briefing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest extends GameTest {
	@Test
	public void continueShowsTheNoticeWithoutSaveAndTheSavedMissionWithOne() throws Exception {
		pressIn(3, 0, SELECT);
		pressIn(3, 2, DOWN);
		press(RIGHT_SOFT);
		pressIn(3, 3, SELECT);
		awaitState(3, 2);
		// a store left without its record, as a failed save leaves it
		RecordStore.openRecordStore("ZRGD", true).closeRecordStore();
		press(DOWN);
		press(RIGHT_SOFT);
		pressIn(3, 3, SELECT);
		awaitState(3, 2);

		GameState s = game.gameState;
		s.setDefaults();
		s.turnCount = 4;
		game.saveGame();
		// Cleared after saving, so the assertion below proves the count came back from the record.
		s.turnCount = 0;
		press(DOWN);
		press(RIGHT_SOFT);
		awaitState(8, 11);
		assertEquals(4, s.turnCount);
		assertEquals("Mission 5: Depot", game.battle.missionTitle);
	}
}
