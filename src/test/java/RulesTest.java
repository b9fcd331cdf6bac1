/*
 * Checks battle rules by calling BattleScene and GameState directly, with no key presses. The
 * unit, missile and time-limit tests write into the static BattleScene.units and the game fields
 * that the running MIDlet also uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle's rules, on the MIDlet's own BattleScene while the game waits in the start menu. */
public class RulesTest extends GameTest {
	BattleScene battle = game.battle;

	@Test
	public void anglesAndDistances() {
		// Angles are in degrees: (-5, 5) points to 135, and the zero vector yields 270.
		assertEquals(135, battle.angleTo(-5, 5));
		assertEquals(270, battle.angleTo(0, 0));
		assertEquals(0, battle.angleTo(7, 0));
		// The delta is signed and takes the short way round: 350 to 10 is +20, not -340.
		assertEquals(20, battle.angleDelta(350, 10));
		assertEquals(-20, battle.angleDelta(10, 350));
		// An estimate, not the exact 500 of this 3-4-5 triangle.
		assertEquals(560, battle.distanceEstimate(300, -400));
		// Sine is scaled to 64 and repeats every 360 degrees, so -330 and 30 give the same value.
		assertEquals(64, battle.sine(0));
		assertEquals(-64, battle.sine(180));
		assertEquals(battle.sine(30), battle.sine(-330));
	}

	@Test
	public void shotsHitWithinReachAndTheLastKillClearsTheMission() {
		Unit shot = new Unit(), target = new Unit();
		shot.strength = 10;
		target.state = 13;
		target.strength = 15;
		target.x = 200;
		// At x 200 the shot misses and at 199 it hits, so reach ends just below 200.
		assertFalse(battle.tryHit(shot, target));
		target.x = 199;
		assertTrue("a hit that leaves the target alive still spends the shot", battle.tryHit(shot, target));
		assertEquals(13, target.state);
		// Two shots of 10 exceed strength 15, so the second one moves the target to state 8.
		assertTrue(battle.tryHit(shot, target));
		assertEquals(8, target.state);

		battle.killGoal1 = 1;
		battle.kills1 = 0;
		game.battleResult = 25;
		// With timer 1, a single update finishes the state-8 target and counts the kill; meeting
		// goal 1 sets the result to 6.
		target.timer = 1;
		battle.updateUnit(target, 0);
		assertEquals(1, battle.kills1);
		assertEquals("mission cleared", 6, game.battleResult);
	}

	@Test
	public void aMissileFiredWithoutLockHitsWhatItFliesInto() {
		Unit target = BattleScene.units[0], missile = BattleScene.units[1];
		target.state = 13;
		target.strength = 10;
		target.y = 250;
		missile.state = 11;
		// Target -1 means no lock, so only the missile's own flight can bring it to the target at
		// y 250.
		missile.target = -1;
		missile.timer = 30;
		missile.dy = 100;
		missile.strength = 10;
		battle.updateUnit(missile, 1);
		assertEquals(8, target.state);
		assertEquals(4, missile.state);
	}

	@Test
	public void timeLimitFailsTheMissionOnce() {
		game.battleResult = 25;
		// ticks 1 with frameCount 4 makes this update run out the limit and set result 7.
		battle.ticks = 1;
		battle.frameCount = 4;
		battle.updateMotion();
		assertEquals(7, game.battleResult);
		assertTrue(battle.ticks < 0);
		game.battleResult = 25;
		battle.updateMotion();
		assertEquals("the count stops below 0", 25, game.battleResult);
	}

	@Test
	public void damageShrinksAsDefenseGrows() {
		GameState s = new GameState();
		s.hp = 100;
		s.defense = 5;
		// Defense 5 turns 10 damage into 5, and defense 45 turns it into 1.
		s.applyDamage(10);
		assertEquals(95, s.hp);
		s.defense = 45;
		s.applyDamage(10);
		assertEquals(94, s.hp);
	}
}
