/*
 * Runs one first-person battle: player motion, a pool of 18 units (gun rounds, missiles, enemy
 * shots, targets of two kinds, debris, a waypoint marker) held in the static units array, hits,
 * mission results and the drawing of the view. spawnEnemies advances every unit through updateUnit
 * and spawns new ones, updateMotion integrates steering, speed, the mission clock and firing, and
 * render draws back to front. Units live in player-relative coordinates with the player at the
 * origin: updateUnit adds each unit's own step and drawUnit subtracts the player's velocity, so
 * both passes together move the world. Outcomes are reported only by writing game.battleResult.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Unit.state codes used here: 0 free slot, 4 and 5 short hit flashes, 6 gun round, 7 and 8 dying
 * targets of the second and first kind, 9 waypoint marker, 10 debris, 11 missile, 12 enemy shot,
 * 13 and 14 live targets of the first and second kind.
 */
public class BattleScene {
    public MetalCombat game;
    public ImageLoader imageLoader;
    public GameState player;
    public Random rng = new Random();
    public String targetName1;
    public int targetBearing;
    /**
     * Mission clock counted down once every four frames in updateMotion; 0 means no limit.
     */
    public int ticks;
    /**
     * Kills of first-kind targets needed to clear; also caps spawned1, with 0 meaning no cap.
     */
    public int killGoal1;
    public int killGoal2;
    /**
     * Non-zero makes reset place a waypoint marker and stops second-kind targets from overwriting
     * targetBearing.
     */
    public int waypoint = 0;
    public int compensation;
    public int reward1;
    public int attack1;
    /**
     * Non-zero enables spawning first-kind targets in spawnEnemies; targetSet2 does the same for
     * the second kind.
     */
    public int targetSet1 = 0;
    public String targetName2;
    public int reward2;
    public int attack2;
    public int targetSet2 = 0;
    public String missionTitle;
    public int waypointX;
    public int waypointY;
    public int kills2;
    public int kills1;
    public int spawned2;
    public int spawned1;
    public int storySet;
    /**
     * Static, so shared by every instance; state 0 marks a free slot.
     */
    public static Unit[] units = new Unit[18];
    /**
     * Live counts that cap spawning; each is raised in initUnit and lowered only where its unit is
     * freed in updateUnit, so both sides must stay paired.
     */
    public int activeEnemyShots = 0;
    public int activeTargets = 0;
    public int activeDebris = 0;
    public int radarX;
    /**
     * Slot held in the reticle, or -1; lockFrames counts down to 0 while it stays there.
     */
    public int lockedUnit = -1;
    public int lockFrames = 0;
    /**
     * Player displacement per frame, the forward part from heading and speed plus side thrust;
     * drawUnit subtracts it from every drawn unit.
     */
    public int velocityX = 0;
    public int velocityY = 0;
    public int sideThrustX = 0;
    public int sideThrustY = 0;
    public int frameCount = 0;
    public int turnRate = 0;
    public int accel = 0;
    public int turnSpeed = 0;
    /**
     * Forward-travel accumulator: updateMotion subtracts velocityY, drawHorizonBand uses horizonY
     * >> 14 as the backdrop drop and spawnEnemies spawns debris when horizonY >> 10 changes.
     */
    public int horizonY;
    public int damageFlash = 0;
    public int heading = 90;
    public int speed = 0;
    public int bobPhase = 0;
    public boolean autoFire = false;
    public boolean fireRequest = false;
    public int missileCooldown = 0;
    public int gunCooldown = 0;
    public int primaryColor;
    public int secondaryColor;
    public boolean messagesMuted = false;
    public int lastMessagePriority = -1;
    public int messageTimer = 0;
    /**
     * One-entry memos for sinCached and cosCached, keyed on the raw, unnormalised angle.
     */
    public int cachedAngle = 0;
    public int cachedSin = 64;
    public int cachedCosAngle = 0;
    public int cachedCos = 0;
    /**
     * Read by sine() at indices 0..90 only; values are fixed point with 64 as the scale, which is
     * why products are shifted right by 6.
     */
    public static byte[] sineTable = new byte[] {64, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 62, 62, 62, 62, 61, 61, 61, 60, 60, 60, 59, 59, 58, 58, 58, 57, 57, 56, 55, 55, 54, 54, 53, 53, 52, 51, 51, 50, 49, 49, 48, 47, 46, 46, 45, 44, 43, 42, 41, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 31, 30, 29, 28, 27, 26, 25, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 8, 7, 6, 5, 4, 3, 2, 1, 0}
    ;
    /**
     * Ascending, so angleTo can binary-search it with a ratio scaled by 64; the index found is the
     * angle in degrees, 0..45.
     */
    public static byte[] tangentTable = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 22, 23, 24, 25, 27, 28, 29, 31, 32, 34, 35, 36, 38, 39, 41, 43, 44, 46, 48, 50, 51, 53, 55, 57, 59, 61, 64}
    ;
    /**
     * Near and far depth of each ground stripe; drawHorizon uses and advances the first two rows.
     */
    public int[][] horizonStrips = new int[3][2];
    /**
     * Last horizonY >> 10 seen by spawnEnemies; reset does not clear it.
     */
    public int lastDifficulty = 0;
    /**
     * Alternates 0 and 1 so consecutive gun rounds get lifetimes 10 and 11.
     */
    public int sideToggle = 0;
    public String popupText;
    public int popupX;
    public int popupY;
    /**
     * drawPopup passes this to drawLabel as the fill colour; any positive value shows popupText
     * for one render, then it is cleared.
     */
    public int popupTimer = 0;

    /**
     * Advances one slot by a frame: frees it when its timer runs out (states 6 and below), moves
     * it by dx/dy, then runs its state's behaviour. targetIndex is this unit's own slot, passed on
     * so an enemy shot can start at its shooter.
     */
    public void updateUnit(Unit unit, int targetIndex) {
        int state;
        if((state = unit.state) == 0) {
            return;
        }
        // Decremented before the check, so a timer t set by initUnit frees the unit on its t-th
        // update; states above 6 handle timeouts in their own cases.
        unit.timer--;
        if(state <= 6 && unit.timer <= 0) {
            unit.state = 0;
            return;
        }
        // Moving before any hit test makes collisions use this frame's position.
        unit.x += unit.dx;
        unit.y += unit.dy;
        switch(state) {
        case 6:
            // A round that meets a target becomes the spark state 5 for two frames.
            if(hitAnyTarget(unit)) {
                unit.state = 5;
                unit.timer = 2;
            }
            return;

        case 7:
            if(unit.timer <= 0) {
                // activeTargets counts state 13 and 14 units and is only released here. State 7
                // follows the destruction of a state-14 unit.
                activeTargets--;
                unit.state = 0;
                kills2++;
                // Exact equality: kills2 is at least 1 here, so with killGoal2 = 0 these kills
                // never clear the mission.
                if(killGoal2 == kills2) {
                    game.battleResult = MetalCombat.SCREEN_MISSION_CLEAR;
                    return;
                }
            }
            return;

        case 8:
            if(unit.timer <= 0) {
                activeTargets--;
                unit.state = 0;
                kills1++;
                if(killGoal1 == kills1) {
                    game.battleResult = MetalCombat.SCREEN_MISSION_CLEAR;
                    return;
                }
            }
            return;

        case 9:
            // The player is at the origin, so the unit's x and y are also the vector to it.
            // Manhattan distance under 200 counts as arrival: x = 120, y = -70 gives 190 and
            // clears the mission.
            targetBearing = angleDelta(angleTo(unit.x, unit.y), heading);
            if(Math.abs(unit.x) + Math.abs(unit.y) < 200) {
                game.battleResult = MetalCombat.SCREEN_MISSION_CLEAR;
                return;
            }
            return;

        case 10:
            // drawUnit sets band 8 when the debris is behind the camera; it then leaves the pool
            // without harm.
            if(unit.band == 8) {
                unit.state = 0;
                activeDebris--;
                return;
            }
            // Near bands 6 or 7 within 20 pixels of screen centre count as a collision, taking 50
            // straight from hp rather than through applyDamage.
            if(unit.band >= 6 && unit.screenX > -20 && unit.screenX < 20) {
                damageFlash += 2;
                unit.state = 0;
                activeDebris--;
                player.hp -= 50;
                if(player.hp <= 0) {
                    onPlayerDeath();
                    return;
                }
            }
            return;

        case 11:
            if(unit.timer <= 0) {
                unit.state = 0;
                return;
            }
            int target;
            // An unguided shot flies straight on and hits what it meets, as state 6 does.
            if((target = unit.target) == -1) {
                if(hitAnyTarget(unit)) {
                    unit.state = 4;
                    unit.timer = 2;
                }
                return;
            }
            // A freed target cancels the missile.
            if(units[target].state == 0) {
                unit.state = 0;
                return;
            }
            // Turns 10 degrees per frame at speed 6; a 30-frame life allows at most 29 turns, so
            // the heading stays within what sine() can fold.
            steerToward(unit, units[target].x, units[target].y);
            // Manhattan radius 300. Damage is player.missileDamage, and a kill uses the same 7/8
            // transition as tryHit.
            if(Math.abs(unit.x - units[target].x) + Math.abs(unit.y - units[target].y) < 300) {
                unit.state = 4;
                unit.timer = 2;
                units[target].strength -= player.missileDamage;
                if(units[target].strength <= 0) {
                    showMessage("15", 9);
                    if(units[target].state == 14) {
                        units[target].state = 7;
                        units[target].timer = 4;
                        return;
                    }
                    units[target].state = 8;
                    units[target].timer = 2;
                    return;
                }
                return;
            }
            return;

        case 12:
            if(unit.timer <= 0) {
                unit.state = 0;
                activeEnemyShots--;
                return;
            }
            // distance is refreshed by drawUnit, so the hit is judged on the last drawn position;
            // under 150 the shot applies its shooter's attack value.
            if(unit.distance < 150) {
                damageFlash += 3;
                player.applyDamage(unit.strength);
                if(player.hp <= 0) {
                    onPlayerDeath();
                }
                unit.state = 0;
                activeEnemyShots--;
                return;
            }
            return;

        case 13:
            if(unit.timer <= 0) {
                // steerTarget1 sets a new course and returns the frames until the next decision.
                unit.timer = steerTarget1(unit, targetIndex);
                return;
            }
            return;

        case 14:
            // Each second-kind target overwrites targetBearing in slot order, so without a
            // waypoint the highest live slot wins.
            if(waypoint == 0) {
                targetBearing = angleDelta(angleTo(unit.x, unit.y), heading);
            }
            if(unit.timer <= 0) {
                unit.timer = steerTarget2(unit, targetIndex);
                return;
            }
            return;

        default:
            return;
        }
    }

    /**
     * Signed shortest turn between two angles in 0..359, giving -180..180. Example: from 10 to 350
     * is 340, wrapped to -20.
     */
    public int angleDelta(int from, int to) {
        int delta;
        delta = to - from;
        if(delta > 180) {
            delta -= 360;
        }
        if(delta < -180) {
            delta = 360 + delta;
        }
        return delta;
    }

    /**
     * Two primary-colour squares in one of four layouts chosen by shape & 3, then a
     * secondary-colour square over the centre; drawUnitSprite passes a gun round's timer, so the
     * layout changes every frame.
     */
    public void drawSquareMarker(Graphics graphics, int x, int y, int size, int shape) {
        graphics.setColor(primaryColor);
        switch(shape & 3) {
        case 0:
            graphics.fillRect(x, y - size, size, size);
            graphics.fillRect(x - size, y, size, size);
            break;

        case 1:
            graphics.fillRect(x - (size >> 1), y - size, size, size);
            graphics.fillRect(x - (size >> 1), y, size, size);
            break;

        case 2:
            graphics.fillRect(x - size, y - size, size, size);
            graphics.fillRect(x, y, size, size);
            break;

        case 3:
            graphics.fillRect(x - size, y - (size >> 1), size, size);
            graphics.fillRect(x, y - (size >> 1), size, size);
            break;

        default:
            break;
        }
        graphics.setColor(secondaryColor);
        graphics.fillRect(x - (size >> 1), y - (size >> 1), size, size);
    }

    /**
     * Shows the pending popup for one render only; setPopup must be called again for the next
     * frame.
     */
    public void drawPopup(Graphics graphics) {
        if(popupTimer > 0) {
            drawLabel(graphics, popupX, popupY, popupTimer, popupText);
            popupTimer = 0;
        }
    }

    /**
     * updateMotion clamps turnSpeed to ±4, so a step of 4 reaches full turn rate in one frame.
     */
    public void setTurnDirection(boolean left) {
        turnRate = left ? -4 : 4;
    }

    /**
     * Returns the scene to a mission start while keeping mission parameters (goals, rewards,
     * waypoint position) and lastDifficulty. Emptying all 18 slots requires zeroing the three live
     * counts too, as done below.
     */
    public void reset() {
        sideThrustY = 0;
        sideThrustX = 0;
        accel = 0;
        turnRate = 0;
        turnSpeed = 0;
        speed = 0;
        velocityY = 0;
        velocityX = 0;
        bobPhase = 0;
        targetBearing = 0;
        heading = 90;
        frameCount = 0;
        damageFlash = 0;
        autoFire = false;
        fireRequest = false;
        // Delays the first missile by about 11 frames.
        missileCooldown = 10;
        gunCooldown = 0;
        kills2 = 0;
        kills1 = 0;
        spawned1 = 0;
        spawned2 = 0;
        // Starts the backdrop drop at 262143 >> 14 = 15 pixels and the debris step at 255.
        horizonY = 262143;
        activeDebris = 0;
        activeTargets = 0;
        activeEnemyShots = 0;
        popupTimer = 0;
        // Marks the battle as running; updateUnit and updateMotion overwrite it with a result.
        game.battleResult = MetalCombat.SCREEN_BATTLE;
        messagesMuted = false;
        lastMessagePriority = -1;
        messageTimer = 0;
        int index = 0;
        do {
            units[index].state = 0;
        } while(++index < 18);
        initHorizon();
        // Spawned after the slots are cleared, so the marker takes slot 0.
        if(waypoint > 0) {
            spawnUnit(9, 0);
        }
    }

    /**
     * Rotates (x, y) with the table values and shifts by 6 to remove their scale; drawUnit pairs
     * it with rotateY at angle 450 - heading to get view coordinates.
     */
    public int rotateX(int angle, int x, int y) {
        return sinCached(angle) * x - cosCached(angle) * y >> 6;
    }

    /**
     * Plays a clip through game.sound. While messageTimer is positive, a request of lower priority
     * than the last accepted one is dropped: after a priority 9 message, a priority 5 one within 4
     * frames is ignored but a priority 10 one plays. Muting drops everything.
     */
    public void showMessage(String message, int priority) {
        if(messagesMuted) {
            return;
        }
        if(lastMessagePriority > priority && messageTimer > 0) {
            return;
        } else {
            lastMessagePriority = priority;
            messageTimer = 4;
            game.sound.playAndUnload(message, 1);
            return;
        }
    }

    /**
     * Fills the ground, then draws up to two stripes in perspective: depth d maps to row 60 +
     * 20000 / (d + 100), capped at 65. At start stripe (0, 600) gives 200 capped to 65 and 28, a
     * 37-pixel band from row 88; stripe (1200, 1800) gives 15 and 10, a 5-pixel band at row 70.
     */
    public void drawHorizon(Graphics graphics) {
        graphics.setColor(14394883);
        graphics.fillRect(0, 65, 128, 55);
        graphics.setColor(16767056);
        int index = 0;
        do {
            int depthA = horizonStrips[index][0];
            int depthB = horizonStrips[index][1];
            int heightA;
            if(depthA + 100 <= 0) {
                heightA = 65;
            } else {
                heightA = 20000 / (depthA + 100);
            }
            int heightB;
            if(depthB + 100 <= 0) {
                heightB = 65;
            } else {
                heightB = 20000 / (depthB + 100);
            }
            // Once even the far edge reaches the cap (depth 207 or less) the stripe has passed; it
            // moves 2400 deeper, two periods of 1200, keeping the spacing.
            if(heightB >= 65) {
                horizonStrips[index][0] += 2400;
                horizonStrips[index][1] += 2400;
            } else {
                if(heightA > 65) {
                    heightA = 65;
                }
                graphics.fillRect(0, 60 + heightB, 128, heightA - heightB);
            }
            // Stripes approach at twice the speed per call, so drawing also scrolls the ground.
            horizonStrips[index][0] -= speed << 1;
            horizonStrips[index][1] -= speed << 1;
        } while(++index < 2);
    }

    /**
     * Stripe i spans depths 1200·i to 1200·i + 600: (0, 600) and (1200, 1800).
     */
    public void initHorizon() {
        int index = 0;
        do {
            horizonStrips[index][0] = 600 * index * 2;
            horizonStrips[index][1] = 600 * (index * 2 + 1);
        } while(++index < 2);
    }

    /**
     * Back-to-front order. drawAllUnits leaves a clip of (0, 30, 128, 90) in place for the later
     * calls, and drawUnit inside it moves the units, so rendering is also part of the movement
     * update.
     */
    public void render(Graphics graphics) {
        drawHorizonBand(graphics);
        drawHorizon(graphics);
        drawAllUnits(graphics);
        drawRadar(graphics);
        drawCockpit(graphics);
        drawPopup(graphics);
    }

    /**
     * Projects one unit into the view and, as a side effect, shifts it by the player's velocity.
     */
    public void drawUnit(Graphics graphics, Unit unit) {
        int colors[] = new int[] {255, 16711680, 16776960, 16776960}
        ;
        int state = unit.state;
        int x = unit.x;
        int y = unit.y;
        // rotY serves below as depth ahead of the player and rotX as the sideways offset.
        int rotX = rotateX(450 - heading, x, y);
        int rotY = rotateY(450 - heading, x, y);
        // The assignment runs only for states 11 and up, so distance stays current just for
        // missiles, enemy shots and targets; within 3584 they also get a 2-pixel minimap dot at
        // 1/256 scale around (113, 15), coloured by state.
        if(state >= 11 && (unit.distance = distanceEstimate(x, y)) < 3584) {
            int sx = rotX >> 8;
            int sy = rotY >> 8;
            graphics.setColor(colors[state - 11]);
            graphics.fillRect(113 + sx, 15 - sy, 2, 2);
        }
        // The camera sits 300 behind the player and perspective divides by depth + 100. Example:
        // rotY = 1000 becomes 1300, denom 1400, height 14, screenX = rotX / 14, band 7 - 2 = 5.
        rotY += 300;
        int denom = rotY + 100;
        if(denom > 0) {
            unit.height = 20000 / denom;
            unit.screenX = rotX * 100 / denom;
            // Bands run from 7 near to 0 far in steps of 512; depths of 4096 and more give
            // negative bands, which are never drawn.
            unit.band = 7 - (rotY >> 9);
        } else {
            // At or behind the camera; height and screenX keep their previous values.
            unit.band = 8;
        }
        unit.x -= velocityX;
        unit.y -= velocityY;
    }

    /**
     * Draws reticle corner brackets that sway with turnSpeed and runs lock-on. The first target in
     * bands 1..5 whose screen point falls in the box is locked with lockFrames = 5, and each later
     * frame it stays there counts lockFrames down. If the locked unit is not in the box in a
     * frame, the lock drops even when another target is; a new lock forms the next frame.
     */
    public void drawRadar(Graphics graphics) {
        int hit = 0;
        graphics.setColor(65280);
        radarX = 30 + turnSpeed * 7;
        graphics.drawLine(radarX + 4, 32, radarX + 14, 32);
        graphics.drawLine(radarX + 4, 32, radarX + 4, 42);
        graphics.drawLine(radarX + 4, 90, radarX + 14, 90);
        graphics.drawLine(radarX + 4, 90, radarX + 4, 80);
        graphics.drawLine(radarX + 64, 32, radarX + 54, 32);
        graphics.drawLine(radarX + 64, 32, radarX + 64, 42);
        graphics.drawLine(radarX + 64, 90, radarX + 54, 90);
        graphics.drawLine(radarX + 64, 90, radarX + 64, 80);
        // A freed lock is released before the scan so another target can be taken.
        if(lockedUnit >= 0 && units[lockedUnit].state == 0) {
            lockedUnit = -1;
        }
        int index = 0;
        do {
            int state = units[index].state;
            int band = units[index].band;
            if(state >= 13 && band >= 1 && band < 6) {
                int sx = units[index].screenX + 64;
                int sy = 65 - units[index].height;
                if(sx > radarX && sx < radarX + 64 && sy > 30 && sy < 90) {
                    if(lockedUnit == -1) {
                        hit = 1;
                        lockedUnit = index;
                        lockFrames = 5;
                    } else if(lockedUnit == index) {
                        hit = 1;
                        if(lockFrames > 0) {
                            lockFrames--;
                        }
                    }
                }
            }
        } while(++index < 18);
        // Red once the lock is complete, green while acquiring; size is 8 per band plus 4.
        if(hit != 0) {
            if(lockedUnit >= 0) {
                if(lockFrames == 0) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(65280);
                }
                int sx = units[lockedUnit].screenX + 64;
                int sy = 65 - units[lockedUnit].height;
                int size = units[lockedUnit].band * 8 + 4;
                graphics.drawRect(sx - (size >> 1), sy - (size >> 1), size, size);
                return;
            }
        } else {
            lockedUnit = -1;
        }
    }

    /**
     * Sky fill, then the backdrop image shifted 4 pixels per degree of heading. It is drawn only
     * while -180 < 360 - 4·heading < 180, that is for headings 46 to 134. The vertical offset
     * horizonY >> 14 is kept non-negative.
     */
    public void drawHorizonBand(Graphics graphics) {
        int angle = -heading * 4 + 360;
        int offset = horizonY >> 14;
        if(offset < 0) {
            offset = 0;
        }
        graphics.setColor(2124031);
        graphics.fillRect(0, 30, 128, 35);
        if(angle > -180 && angle < 180) {
            imageLoader.saveClip(graphics);
            graphics.clipRect(0, 30, 128, 35);
            imageLoader.drawImageTopLeft(35, graphics, -64 - angle, 30 + offset);
            imageLoader.restoreClip(graphics);
        }
    }

    /**
     * Tries the shot against every target (state 13 or above) in slot order and stops at the
     * first hit.
     */
    public boolean hitAnyTarget(Unit shot) {
        int index = 0;
        do {
            if(units[index].state >= 13 && tryHit(shot, units[index])) {
                return true;
            }
        } while(++index < 18);
        return false;
    }

    /**
     * Manhattan radius 200. A hit subtracts the shot's strength and adds 5 to the target's timer,
     * delaying its next steering decision. At 0 strength or less it starts the dying state whose
     * end in updateUnit counts the kill. Returns true on any hit, fatal or not, so the caller
     * spends the shot.
     */
    public boolean tryHit(Unit shot, Unit target) {
        if(Math.abs(shot.x - target.x) + Math.abs(shot.y - target.y) < 200) {
            target.strength -= shot.strength;
            target.timer += 5;
            if(target.strength <= 0) {
                showMessage("15", 9);
                if(target.state == 14) {
                    target.state = 7;
                    target.timer = 4;
                } else {
                    target.state = 8;
                    target.timer = 2;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Whole-degree angle of (dx, dy) in 0..359, 0 along +x and 90 along +y; axis-aligned vectors
     * return exactly, and (0, 0) returns 270. Otherwise the smaller component over the larger,
     * scaled by 64, is searched in tangentTable, then mirrored into its octant and quadrant.
     * Example: (100, 100) gives ratio 64, hence 45; (-100, 100) gives 180 - 45 = 135.
     */
    public int angleTo(int dx, int dy) {
        int angle = 90;
        if(dx == 0) {
            if(dy > 0) {
                return 90;
            } else {
                return 270;
            }
        }
        if(dy == 0) {
            if(dx > 0) {
                return 0;
            } else {
                return 180;
            }
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int ratio;
        if(absX > absY) {
            ratio = (absY << 6) / absX;
        } else {
            ratio = (absX << 6) / absY;
        }
        int lo = 0;
        int hi = 45;
        int result;
        if(ratio >= 64) {
            result = 45;
        } else {
            int iter = 0;
            do {
                // Five halving steps then return the last midpoint without a final comparison, so
                // the result is approximate by a few degrees.
                result = lo + hi >> 1;
                if(ratio > tangentTable[result]) {
                    lo = result;
                } else {
                    hi = result;
                }
            } while(++iter < 5);
        }
        if(absY > absX) {
            result = 90 - result;
        }
        if(dx < 0) {
            result = 180 - result;
        }
        if(dy < 0) {
            result = 360 - result;
        }
        return result;
    }

    /**
     * Approximates the length of (dx, dy) without a square root, weighting the larger component by
     * 1.8 minus 0.8 times its share of the sum. Examples: (300, 0) gives 300; (100, 100) gives
     * 140; (300, 400) gives (18 - 3200 / 700)·400 / 10 = 14·400 / 10 = 560.
     */
    public int distanceEstimate(int dx, int dy) {
        if(dx < 0) {
            dx = -dx;
        }
        if(dy < 0) {
            dy = -dy;
        }
        if(dx + dy == 0) {
            return 0;
        }
        int weighted;
        if(dx > dy) {
            weighted = (18 - (dx << 3) / (dx + dy)) * dx;
        } else {
            weighted = (18 - (dy << 3) / (dx + dy)) * dy;
        }
        return weighted / 10;
    }

    /**
     * Draws count crosses scattered within about ±spread/2 of (x, y), alternating two colour
     * pairs; spread must be non-zero because it is the modulus divisor.
     */
    public void drawSparks(Graphics graphics, int x, int y, int spread, int size, int count) {
        for(int index = 0; index < count; index++) {
            int offsetX = Math.abs(rng.nextInt() % spread) - (spread >> 1);
            int offsetY = Math.abs(rng.nextInt() % spread) - (spread >> 1);
            if((index & 1) == 1) {
                drawCross(graphics, x + offsetX, y + offsetY, size, 16732160, 8388608);
            } else {
                drawCross(graphics, x + offsetX, y + offsetY, size, 16777215, 16776960);
            }
        }
    }

    /**
     * The two normalisation passes fold any angle from -720 through 1080 into range; the quadrant
     * branches then mirror it onto table indices 0..90 and set the sign. Outside that span the
     * index leaves the table.
     */
    public int sine(int angle) {
        if(angle < 0) {
            angle += 360;
        }
        if(angle >= 360) {
            angle -= 360;
        }
        if(angle < 0) {
            angle += 360;
        }
        if(angle >= 360) {
            angle -= 360;
        }
        if(angle >= 0 && angle < 90) {
            return sineTable[angle];
        }
        if(angle >= 90 && angle < 180) {
            return -sineTable[180 - angle];
        }
        if(angle >= 180 && angle < 270) {
            return -sineTable[angle - 180];
        } else {
            return sineTable[360 - angle];
        }
    }

    /**
     * Memoises only the most recent angle, so repeated calls with one heading in a frame skip the
     * lookup; 10 and 370 are separate keys.
     */
    public int sinCached(int angle) {
        if(angle == cachedAngle) {
            return cachedSin;
        }
        cachedAngle = angle;
        return cachedSin = sine(angle);
    }

    /**
     * Evaluates sine at 90 - angle, a quarter turn from sinCached, with its own one-entry memo.
     */
    public int cosCached(int angle) {
        if(angle == cachedCosAngle) {
            return cachedCos;
        }
        cachedCosAngle = angle;
        return cachedCos = sine(90 - angle);
    }

    /**
     * A plus sign 2·size long and size thick in armColor, with a size-square of centerColor over
     * the middle.
     */
    public void drawCross(Graphics graphics, int x, int y, int size, int centerColor, int armColor) {
        graphics.setColor(armColor);
        graphics.fillRect(x - size, y - (size >> 1), size << 1, size);
        graphics.fillRect(x - (size >> 1), y - size, size, size << 1);
        graphics.setColor(centerColor);
        graphics.fillRect(x - (size >> 1), y - (size >> 1), size, size);
    }

    /**
     * bobPhase grows by speed and picks one of four cockpit frames every 100 units, cycling faster
     * at higher speed and resetting when stopped. While damageFlash lasts, sparks are drawn behind
     * and in front of the cockpit, a DAMAGED label shows, a priority 10 message is requested and
     * damageFlash counts down once per call.
     */
    public void drawCockpit(Graphics graphics) {
        bobPhase += speed;
        if(speed == 0) {
            bobPhase = 0;
        }
        if(damageFlash > 0) {
            drawSparks(graphics, 64, 85, 30, 8, 4);
        }
        int frame = bobPhase / 100 & 3;
        imageLoader.drawImage(frame, graphics, 64, 95);
        if(damageFlash > 0) {
            drawSparks(graphics, 64, 85, 30, 8, 4);
            drawLabel(graphics, 44, 70, 16711680, "DAMAGED");
            showMessage("15", 10);
            damageFlash--;
        }
    }

    /**
     * Picks a first-kind target's next course and returns frames until the next decision. Beyond
     * distance 4000 it heads straight back toward the player for 20 frames. Otherwise it waits
     * 5..12 frames and fires, if fewer than 2 enemy shots are live, when a 0..7 roll reaches
     * |distance - 3500| >> 8: at 3500 always, at 1500 (threshold 7) only on 7, at 500 (threshold
     * 11) never.
     */
    public int steerTarget1(Unit unit, int targetIndex) {
        int bearing;
        int timer;
        if(unit.distance > 4000) {
            bearing = angleTo(-unit.x, -unit.y);
            timer = 20;
        } else {
            timer = (Math.abs(rng.nextInt()) & 7) + 5;
            int roll = Math.abs(rng.nextInt() & 7);
            if(roll >= Math.abs(unit.distance - 3500) >> 8) {
                if(activeEnemyShots < 2) {
                    spawnUnit(12, targetIndex);
                }
                timer = 10;
            }
            // The same roll turns it by -14..+14 degrees in steps of 4, wrapped into 0..359.
            bearing = unit.heading + ((roll << 2) - 14);
            if(bearing < 0) {
                bearing += 360;
            }
            if(bearing >= 360) {
                bearing -= 360;
            }
        }
        // Adding the player's velocity minus side thrust cancels the forward part of drawUnit's
        // per-frame shift as measured now, so the target keeps pace with the player while side
        // thrust still slides it across the view.
        unit.dx = velocityX - sideThrustX + sinCached(bearing);
        unit.dy = velocityY - sideThrustY + cosCached(bearing);
        unit.heading = bearing;
        return timer;
    }

    public void toggleAutoFire() {
        autoFire = !autoFire;
    }

    /**
     * Background box 6 pixels per character and 11 high, starting 3 above y, then the text drawn
     * over it.
     */
    public void drawLabel(Graphics graphics, int x, int y, int color, String text) {
        graphics.setColor(color);
        graphics.fillRect(x, y - 3, text.length() * 6, 11);
        imageLoader.drawSmallDigits(graphics, x, y, text);
    }

    /**
     * ±20 per frame; with speed clamped to 0..100, full speed or a stop takes five frames.
     */
    public void setAccelerating(boolean accelerating) {
        accel = accelerating ? 20 : -20;
    }

    /**
     * units is static, so each new scene replaces all 18 slots with fresh Unit objects seen by
     * every instance.
     */
    public BattleScene(MetalCombat game, ImageLoader imageLoader) {
        this.game = game;
        this.imageLoader = imageLoader;
        player = game.gameState;
        int index = 0;
        do {
            units[index] = new Unit();
        } while(++index < 18);
    }

    /**
     * The sign of the cross product of the unit's motion and the vector to the target picks the
     * turn side; it turns 10 degrees, sets speed 6 and leaves the heading unwrapped for sine() to
     * fold.
     */
    public void steerToward(Unit unit, int targetX, int targetY) {
        int x = unit.x;
        int y = unit.y;
        int dx = unit.dx;
        int dy = unit.dy;
        int heading = unit.heading;
        int turnStep = 10;
        if(dx * (targetY - y) - dy * (targetX - x) < 0) {
            turnStep = -turnStep;
        }
        int newHeading = heading + turnStep;
        unit.dx = 6 * sinCached(newHeading);
        unit.dy = 6 * cosCached(newHeading);
        unit.heading = newHeading;
    }

    /**
     * damageFlash 1000 keeps the damage overlay running after death; accel is set after
     * stopMotion, which zeroes it, so speed falls to 0 over five frames.
     */
    public void onPlayerDeath() {
        damageFlash = 1000;
        player.hp = 0;
        autoFire = false;
        fireRequest = false;
        game.battleResult = MetalCombat.SCREEN_MISSION_FAILED;
        stopMotion();
        accel = -20;
    }

    /**
     * Draws image 11 at (98, 0) before projecting, so drawUnit's minimap dots land on top of it.
     * Sprites are then drawn band 0 (far) to 6 (near) so nearer ones overlap; band 7, band 8 and
     * negative bands are not drawn.
     */
    public void drawAllUnits(Graphics graphics) {
        imageLoader.drawImageTopLeft(11, graphics, 98, 0);
        int index = 0;
        do {
            if(units[index].state != 0) {
                drawUnit(graphics, units[index]);
            }
        } while(++index < 18);
        // Set after the minimap dots so sprites stay inside the view; not restored here.
        graphics.setClip(0, 30, 128, 90);
        int band = 0;
        do {
            int unitIndex = 0;
            do {
                if(units[unitIndex].state != 0 && units[unitIndex].band == band) {
                    drawUnitSprite(graphics, units[unitIndex]);
                }
            } while(++unitIndex < 18);
        } while(++band < 7);
    }

    public void requestFire() {
        fireRequest = true;
    }

    public void stopMotion() {
        turnRate = 0;
        accel = 0;
        sideThrustY = 0;
        sideThrustX = 0;
    }

    /**
     * Advances every slot, then every fourth frame with fewer than two live targets spawns one: a
     * second-kind target on a 2-in-8 roll, otherwise a first-kind one, each only while enabled and
     * below its goal (goal 0 has no limit). If the roll succeeds but the second-kind goal is used
     * up, a first-kind target is spawned instead.
     */
    public void spawnEnemies() {
        int spawn = 0;
        frameCount++;
        // Counts down once per call, gating showMessage.
        messageTimer--;
        int index = 0;
        do {
            updateUnit(units[index], index);
        } while(++index < 18);
        if((frameCount & 3) == 0 && activeTargets < 2) {
            if(targetSet2 != 0 && Math.abs(rng.nextInt() & 7) <= 1) {
                if(killGoal2 == 0 || killGoal2 > spawned2) {
                    spawn = 14;
                }
            }
            if(targetSet1 != 0 && spawn != 14) {
                if(killGoal1 == 0 || killGoal1 > spawned1) {
                    spawn = 13;
                }
            }
            if(spawn > 0) {
                spawnUnit(spawn, 0);
            }
        }
        // Debris appears each time horizonY >> 10 changes, every 1024 units of travel either way,
        // if fewer than two are live; the new step is recorded even when the spawn is skipped.
        int difficulty = horizonY >> 10;
        if(difficulty != lastDifficulty) {
            if(activeDebris < 2) {
                spawnUnit(10, 0);
            }
            lastDifficulty = difficulty;
            return;
        } else {
            return;
        }
    }

    /**
     * Integrates a frame of controls: turn, heading, velocity, speed, mission clock and both
     * weapons. Velocity uses speed from before this frame's accel is added, so speed changes show
     * one frame later.
     */
    public void updateMotion() {
        // turnSpeed follows turnRate, eases back to 0 by 1 per frame without input, and is clamped
        // to ±4 degrees per frame.
        turnSpeed += turnRate;
        if(turnRate == 0) {
            if(turnSpeed > 0) {
                turnSpeed--;
            }
            if(turnSpeed < 0) {
                turnSpeed++;
            }
        }
        if(turnSpeed > 4) {
            turnSpeed = 4;
        }
        if(turnSpeed < -4) {
            turnSpeed = -4;
        }
        heading -= turnSpeed;
        if(heading < 0) {
            heading += 360;
        }
        if(heading >= 360) {
            heading -= 360;
        }
        velocityX = (sinCached(heading) * speed >> 6) + sideThrustX;
        velocityY = (cosCached(heading) * speed >> 6) + sideThrustY;
        horizonY -= velocityY;
        speed += accel;
        if(speed > 100) {
            speed = 100;
        }
        if(speed < 0) {
            speed = 0;
        }
        // The extra decrement on reaching 0 leaves the clock negative, so failure is set once and
        // ticks > 0 stops further counting.
        if(ticks > 0 && (frameCount & 3) == 0) {
            ticks--;
            if(ticks <= 0) {
                ticks--;
                game.battleResult = MetalCombat.SCREEN_MISSION_FAILED;
            }
        }
        missileCooldown--;
        gunCooldown--;
        // A round is spent only when a slot was free, followed by gunCoolTime frames of wait;
        // auto-fire switches off when rounds run out.
        if(autoFire) {
            if(gunCooldown <= 0 && player.rounds > 0) {
                if(spawnUnit(6, 0)) {
                    player.rounds--;
                    gunCooldown = player.gunCoolTime;
                    if(messageTimer <= 0) {
                        showMessage("13", 5);
                        messageTimer = 4;
                    }
                }
            }
            if(player.rounds <= 0) {
                autoFire = false;
            }
        }
        if(fireRequest) {
            // Strictly below 0, while the gun cooldown fires at 0.
            if(missileCooldown < 0 && player.missiles > 0) {
                // Guided only at a finished lock (lockFrames 0); otherwise target -1 makes the
                // missile fly straight.
                int target = lockedUnit;
                if(lockedUnit < 0 || lockFrames > 0) {
                    target = -1;
                }
                if(spawnUnit(11, target)) {
                    player.missiles--;
                    missileCooldown = player.missileCoolTime;
                    showMessage("14", 5);
                }
            }
            // One-shot: cleared even if nothing fired.
            fireRequest = false;
        }
    }

    /**
     * drawPopup hands popupTimer to drawLabel as the fill colour, so the caller passes a colour
     * here (drawUnitSprite uses 65280).
     */
    public void setPopup(int x, int y, int timer, String text) {
        popupX = x;
        popupY = y;
        popupTimer = timer;
        popupText = text;
    }

    /**
     * Second-kind counterpart of steerTarget1 with the same return value. Example of the wider
     * threshold: at distance 1500 it is 2000 >> 9 = 3, so rolls 3..7 fire.
     */
    public int steerTarget2(Unit unit, int targetIndex) {
        int bearing;
        int timer;
        if(unit.distance > 4000) {
            bearing = angleTo(-unit.x, -unit.y);
            timer = 20;
        } else {
            int heading = unit.heading;
            timer = (Math.abs(rng.nextInt()) & 7) + 5;
            int roll = Math.abs(rng.nextInt() & 7);
            // Same scheme as steerTarget1 with a wider spread (>> 9), turns of -28..+28 in steps of
            // 8, a cap of 4 attackers and doubled speed.
            if(roll >= Math.abs(unit.distance - 3500) >> 9) {
                if(activeEnemyShots < 4) {
                    spawnUnit(12, targetIndex);
                }
                timer = 8;
            }
            bearing = heading + ((roll << 3) - 28);
            if(bearing < 0) {
                bearing += 360;
            }
            if(bearing >= 360) {
                bearing -= 360;
            }
        }
        unit.dx = velocityX - sideThrustX + sinCached(bearing) * 2;
        unit.dy = velocityY - sideThrustY + cosCached(bearing) * 2;
        unit.heading = bearing;
        return timer;
    }

    /**
     * Takes the lowest free slot; with all 18 in use it returns false and changes nothing, which
     * is why callers spend ammo only on true.
     */
    public boolean spawnUnit(int type, int arg) {
        int index = 0;
        while(units[index].state != 0) {
            if(++index >= 18) {
                return false;
            }
        }
        initUnit(units[index], type, arg);
        return true;
    }

    /**
     * Fills the slot for its type and sets state last; arg is the missile's target slot (11) or
     * the shooter's slot (12). Types 9 and 10 keep the slot's previous timer, which their cases in
     * updateUnit never read.
     */
    public void initUnit(Unit unit, int type, int arg) {
        unit.strength = 0;
        switch(type) {
        case 9:
            unit.x = waypointX;
            unit.y = waypointY;
            unit.distance = 99999;
            unit.dx = 0;
            unit.dy = 0;
            break;

        case 6:
            // Rounds start 64 to the heading + 90 side plus one step and fly at 6 per frame;
            // missiles below use the heading - 90 side.
            int dir = unit.heading = heading;
            unit.dx = 6 * sinCached(dir);
            unit.dy = 6 * cosCached(dir);
            unit.x = sinCached(heading + 90) + unit.dx;
            unit.y = cosCached(heading + 90) + unit.dy;
            unit.distance = 64;
            unit.timer = 10 + sideToggle;
            sideToggle = 1 - sideToggle;
            unit.strength = player.gunDamage;
            break;

        case 11:
            int dir2 = unit.heading = heading;
            unit.dx = 6 * sinCached(dir2);
            unit.dy = 6 * cosCached(dir2);
            unit.x = sinCached(heading - 90) + unit.dx;
            unit.y = cosCached(heading - 90) + unit.dy;
            unit.distance = 64;
            unit.target = arg;
            unit.timer = 30;
            unit.strength = player.missileDamage;
            break;

        case 12:
            unit.x = units[arg].x;
            unit.y = units[arg].y;
            unit.distance = distanceEstimate(unit.x, unit.y);
            // Aims at the player's next position, offset by its velocity, at speed 3, and adds
            // that velocity so drawUnit's shift does not slow the shot.
            int dir3 = unit.heading = angleTo(-unit.x + velocityX, -unit.y + velocityY);
            unit.dx = 3 * sinCached(dir3) + velocityX;
            unit.dy = 3 * cosCached(dir3) + velocityY;
            unit.timer = 30;
            // Damage comes from the shooter's kind.
            unit.strength = units[arg].state == 14 ? attack2 : attack1;
            activeEnemyShots++;
            break;

        case 13:
            unit.strength = reward1;
            // Appears at a bearing -63..64 degrees from the heading, up to ±4096 in x and ±3840 in
            // y, facing back toward the player; distance holds the jitter only until drawUnit
            // measures it.
            int jitter = (rng.nextInt() & 0x7f) - 63;
            unit.x = 64 * sinCached(jitter + heading);
            unit.y = 60 * cosCached(jitter + heading);
            unit.distance = jitter;
            unit.dy = 0;
            unit.dx = 0;
            unit.heading = (heading + 180) % 360;
            // The first steering decision runs on the second update.
            unit.timer = 2;
            spawned1++;
            activeTargets++;
            break;

        case 14:
            unit.strength = reward2;
            // Any bearing -359..359 around the heading, so it may appear behind; the sum stays
            // within sine()'s folding range.
            int jitter2 = rng.nextInt() % 360;
            unit.x = 64 * sinCached(jitter2 + heading);
            unit.y = 60 * cosCached(jitter2 + heading);
            unit.distance = jitter2;
            unit.dy = 0;
            unit.dx = 0;
            unit.heading = heading;
            unit.timer = 2;
            spawned2++;
            activeTargets++;
            break;

        case 10:
            unit.strength = 50;
            // Bearing within -15..16 degrees of the heading at scale 63..70, so debris lands ahead
            // of the player.
            int jitter3 = (rng.nextInt() & 0x1f) - 15;
            int speedRoll = (rng.nextInt() & 7) + 63;
            unit.x = speedRoll * sinCached(jitter3 + heading);
            unit.y = speedRoll * cosCached(jitter3 + heading);
            unit.dy = 0;
            unit.dx = 0;
            unit.distance = jitter3;
            activeDebris++;
            break;
        }
        unit.state = type;
    }

    /**
     * Companion of rotateX; both share the one-entry caches, so alternating calls with one angle
     * each cost one table lookup.
     */
    public int rotateY(int angle, int x, int y) {
        return cosCached(angle) * x + sinCached(angle) * y >> 6;
    }

    public void resetHorizon() {
        initHorizon();
    }

    /**
     * Drift of twice a table unit perpendicular to the heading at the moment of the call; it is
     * not re-aimed as the heading turns, and stopMotion or reset clear it.
     */
    public void setSideThrust(boolean right) {
        int offset = right ? 90 : -90;
        sideThrustX = 2 * sinCached(heading + offset);
        sideThrustY = 2 * cosCached(heading + offset);
    }

    /**
     * Picks a sprite by state at screenX + 64 across. Hit flashes, dying and live targets sit at
     * 65 - height, moving up as they near; rounds, missiles and enemy shots sit at height + 55,
     * moving down as they near. Target images 13 + band and 20 + band give seven frames each for
     * bands 0..6.
     */
    public void drawUnitSprite(Graphics graphics, Unit unit) {
        int state = unit.state;
        int screenX = unit.screenX;
        int height = unit.height;
        int band = unit.band;
        switch(state) {
        case 7:
        case 8:
        case 4:
            drawSparks(graphics, screenX + 64, 65 - height, band * 4 + 2, band + 1, band + 1);
            // Every dying or hit unit drawn requests the popup again; the last one drawn this
            // frame wins.
            setPopup(screenX + 44, 55 - height, 65280, "TGT HIT");
            break;

        case 5:
            drawSparks(graphics, screenX + 64, 65 - height, band + 2, band + 1, 1);
            break;

        case 6:
            drawSquareMarker(graphics, screenX + 64, height + 55, height >> 2, unit.timer);
            break;

        case 9:
            graphics.setColor(65280);
            int size = height;
            int x = (screenX + 64) - size;
            int y = (height + 50) - size;
            graphics.drawLine(x, y, x + (size << 1), y);
            graphics.drawLine(x, y, x + size, y + (size << 1));
            graphics.drawLine(x + size, y + (size << 1), x + (size << 1), y);
            break;

        case 10:
            imageLoader.drawImage(36 + band, graphics, screenX + 64, 60 + height);
            break;

        case 11:
            drawCross(graphics, screenX + 64, height + 55, height >> 1, 16777215, 128);
            break;

        case 12:
            drawCross(graphics, screenX + 64, height + 55, height >> 2, 16776960, 8388608);
            break;

        case 13:
            imageLoader.drawImage(13 + band, graphics, screenX + 64, 65 - height);
            break;

        case 14:
            imageLoader.drawImage(20 + band, graphics, screenX + 64, 65 - height);
            break;
        }
    }

}
