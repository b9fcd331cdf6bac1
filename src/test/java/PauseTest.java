/*
 * Pauses the battle through the host. The pause screen 14 appears with acceleration dropped to 0,
 * and the right soft key resumes. A pause followed by startApp keeps the same canvas and game
 * thread, and SELECT on the pause screen resumes again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest extends GameTest {
	@Test
	public void pauseShowsThePauseScreenAndResumeKeepsOneGameLoop() throws Exception {
		newGame();
		title(1);
		readBriefing();
		awaitBattle();
		press('2');
		await("acceleration", () -> game.battle.accel > 0);

		MIDletAccess host = MIDletBridge.getMIDletAccess(game);
		host.pauseApp();
		awaitState(14, 0);
		assertEquals("the vehicle stopped accelerating", 0, game.battle.accel);
		press(RIGHT_SOFT);
		awaitBattle();

		Object canvas = game.canvas, thread = game.thread;
		host.pauseApp();
		host.startApp();
		assertSame(canvas, game.canvas);
		assertSame(thread, game.thread);
		// Counts the live threads whose stack is inside GameCanvas.run; exactly one shows that
		// resuming started no second game loop.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> {
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("MetalCombat$GameCanvas") && e.getMethodName().equals("run"))
					return true;
			return false;
		}).count());
		pressIn(14, 0, SELECT);
		awaitBattle();
	}
}
