import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host (one per JVM, so one per test class)
 * and presses keys through the host's display, as the phone does.
 */
public abstract class GameTest {
	static MetalCombat game;

	@BeforeClass
	public static void startGame() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MetalCombat" });
		await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MetalCombat);
		game = (MetalCombat) MIDletBridge.getCurrentMIDlet();
		await("the start menu", () -> game.screen == 3 && game.frame >= 12);
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " (screen " + game.screen + ", subState "
					+ game.subState + ", frame " + game.frame + ")", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void awaitState(int screen, int subState) {
		await("screen " + screen + ", subState " + subState,
				() -> game.screen == screen && game.subState == subState && game.lastScreen == screen
						&& game.lastSubState == subState && !game.inputLocked);
	}

	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(keyCode);
	}
}
