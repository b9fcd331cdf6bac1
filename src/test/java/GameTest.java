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
	static final int DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MetalCombat game;

	@BeforeClass
	public static void startGame() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MetalCombat" });
		await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MetalCombat);
		game = (MetalCombat) MIDletBridge.getCurrentMIDlet();
		awaitStartMenu();
	}

	static void awaitStartMenu() {
		await("the start menu", () -> game.screen == 3 && game.lastScreen == 3 && game.frame >= 12);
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

	/** Waits until the screen and subState are painted and take keys. */
	static void awaitState(int screen, int subState) {
		await("screen " + screen + ", subState " + subState,
				() -> game.screen == screen && game.subState == subState && game.lastScreen == screen
						&& game.lastSubState == subState && !game.inputLocked && !game.canvas.painting);
	}

	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess(game).getDisplayAccess().keyPressed(keyCode);
	}

	static void pressIn(int screen, int subState, int keyCode) {
		awaitState(screen, subState);
		press(keyCode);
	}

	/** Start menu, entry 1, right soft key: waits for the title menu. */
	static void newGame() {
		awaitStartMenu();
		if (game.subState == 0)
			press(SELECT);
		awaitState(3, 2);
		press(RIGHT_SOFT);
		awaitState(5, 1);
	}

	/** Title menu entry 1..5. */
	static void title(int entry) {
		awaitState(5, 1);
		for (int i = game.menuIndex; i != entry - 1; i = (i + 1) % 5)
			press(DOWN);
		press(RIGHT_SOFT);
	}

	/** Turns the briefing's pages until it leaves for the battle or the title. */
	static void readBriefing() {
		await("the briefing", () -> game.screen == 8 && game.lastScreen == 8 || game.screen == 9);
		int briefing = game.screen;
		pressIn(briefing, 11, SELECT);
		pressIn(briefing, 998, SELECT);
	}

	static void awaitBattle() {
		awaitState(25, 4);
	}

	/**
	 * Steers the battle for a quick kill: keeps a target straight ahead and fires missiles once
	 * it is locked, until the kills of target 1 reach the count.
	 */
	static void kill(int kills) {
		BattleScene battle = game.battle;
		await("the kills", () -> {
			int target = target();
			if (target >= 0) {
				BattleScene.units[target].x = 0;
				BattleScene.units[target].y = 1500;
				if (battle.lockedUnit == target && battle.lockFrames == 0 && battle.missileCooldown < 0)
					press('5');
			}
			return battle.kills1 >= kills;
		});
	}

	static int target() {
		for (int i = 0; i < 18; i++)
			if (BattleScene.units[i].state == 13)
				return i;
		return -1;
	}
}
