/*
 * Runs a menu-driven vehicle combat game as a MIDlet on a 128-pixel-wide Nokia full-screen canvas.
 * The MIDlet holds the shared state: current screen, subState, frame counter, sound and vibration
 * flags, GameState, the image and text loaders and the BattleScene. The inner GameCanvas reads and
 * writes that state from both its loop thread and its key callbacks. The loop repaints, waits for
 * the paint to finish and then advances battle logic. paint restarts frame and subState when the
 * screen changes and hands off to one draw method per screen, which does its setup at frame 0 and
 * moves subState or screen forward itself. Keys mostly change subState, often to a number read
 * from the text record the last panel drew, and progress is kept in a record store that saveGame
 * writes and loadGame reads back in the same field order.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MetalCombat extends MIDlet
{
    /**
     * paint and keyPressed choose their handler by these values. The values are not contiguous,
     * so a new screen needs a value no other constant uses.
     */
    public static final byte SCREEN_INTRO = 0;
    public static final byte SCREEN_MENU = 1;
    public static final byte SCREEN_START_MENU = 3;
    public static final byte SCREEN_NEW_GAME = 2;
    public static final byte SCREEN_TITLE_MENU = 5;
    public static final byte SCREEN_MISSION_CLEAR = 6;
    public static final byte SCREEN_MISSION_FAILED = 7;
    public static final byte SCREEN_BRIEFING_REVIEW = 9;
    public static final byte SCREEN_BATTLE = 25;
    public static final byte SCREEN_MISSION_BRIEF = 8;
    public static final byte SCREEN_SETTINGS = 12;
    public static final byte SCREEN_EQUIPMENT = 11;
    public static final byte SCREEN_SHOP = 10;
    public static final byte SCREEN_BATTLE_OPTIONS = 13;
    public static final byte SCREEN_PAUSE = 14;
    public static final byte SCREEN_ENDING = 27;
    /**
     * Row of the shop list cursor, kept in 1..8 by the arrow handling in keyPressed;
     * drawSelectionImage turns it into the part shown, with rows 7 and 8 both showing entry 7.
     */
    public int shopCursor = 1;
    /**
     * Set by every key on the shop screen and cleared by drawSelectionImage, so the part preview
     * at the top is redrawn at most once per key.
     */
    public boolean shopRedraw;
    /**
     * Set only when the up arrow wraps the cursor from row 1 to row 8; drawSelectionImage then
     * previews entry 1 once and clears it.
     */
    public boolean cursorWrapped;
    /**
     * Set while the purchase question is on screen so that drawTextPanel redraws the YES/NO choice
     * after a cursor move; the shop keys '1', '2', fire and both soft keys clear it.
     */
    public boolean confirmVisible;
    /**
     * Holds one of the SCREEN_ values; paint compares it with lastScreen to detect a change and
     * restart the new screen at frame 0 and subState 0.
     */
    public int screen = 0;
    /**
     * Highlighted item: 0 or 1 on the start menu, 0 to 4 on the title menu, where it is added to
     * SCREEN_MISSION_BRIEF to pick the next screen.
     */
    public int menuIndex;
    public int shopCategory = 0;
    /**
     * Tells drawStartMenu and drawTitleMenu to redraw the highlighted item on the next paint; they
     * clear it after drawing.
     */
    public boolean menuDirty = false;
    public boolean loadingShown = true;
    /**
     * Set by handleMenuKey after a cursor move; the next paint then redraws only the text panel at
     * panelPage and panelY and skips the screen's draw method.
     */
    public boolean panelDirty = false;
    /**
     * While true, keyPressed ignores every key; drawTransition holds it from frame 0 until its
     * final frame, and drawEnding clears it on its last page.
     */
    public boolean inputLocked;
    /**
     * When true, drawTextPanel also draws the sound state from soundLabels; the battle options
     * screen switches it on and off as keys arrive.
     */
    public boolean showSoundState = false;
    /**
     * Lets the title menu's slide-in animation play only once; drawTitleMenu clears it at frame 5,
     * and later visits skip straight to the menu.
     */
    public boolean titleAnimation = true;
    /**
     * Set when slots 13 to 17 have been freed, so drawTitleMenu reloads the menu images before
     * drawing; cleared after the reload.
     */
    public boolean menuImagesNeeded = true;
    /**
     * Copied from the current text record's currentValue each time a panel is drawn; a left soft
     * key press returns to this subState when it is positive. paint and drawTransition set it to
     * -1 so a value from an earlier page is not used on a new screen.
     */
    public int backState = 0;
    /**
     * Indexed by 1 - soundOn in drawTextPanel, so soundOn 1 selects element 0 and soundOn 0
     * selects element 1.
     */
    public String[] soundLabels = { "aus", "ein" };
    /**
     * Counts paints since the screen or subState last changed: paint adds one first, then resets
     * it to 0 on a change. Draw methods do one-time setup at 0, and many draw only while it is 0.
     * Writing -1 makes the next paint see 0 again.
     */
    public int frame = 0;
    /**
     * Starts at -1 so the very first paint treats screen 0 as a new screen and resets its
     * counters.
     */
    public int lastScreen = -1;
    /**
     * Step within the current screen; draw methods and key handlers both move it, and a change
     * makes paint restart frame at 0.
     */
    public int subState = 0;
    /**
     * Previous subState seen by paint; setting it equal to subState by hand, as
     * drawMissionBriefing does, keeps frame counting up so the page already drawn stays on screen.
     */
    public int lastSubState = -1;
    /**
     * Read by drawBattle on every frame of the running battle; while it equals SCREEN_BATTLE the
     * battle goes on.
     */
    public int battleResult;
    public SoundPlayer sound;
    /**
     * Both flags are 0 or 1 and are flipped with 1 - value; vibrationOn is stored with the save
     * game, soundOn is not.
     */
    public int soundOn = 1;
    public int vibrationOn = 1;
    public GameCanvas canvas;
    public GameState gameState;
    public ImageLoader imageLoader;
    public TextDataReader textReader;
    public BattleScene battle;
    public Thread thread;

    /**
     * Builds the shared helpers; the text reader and the battle draw through the same ImageLoader,
     * so its numbered image slots are shared by every screen. The canvas and its thread stay null
     * until startApp.
     */
    public MetalCombat() {
        sound = new SoundPlayer(this);

        canvas = null;

        gameState = new GameState();
        imageLoader = new ImageLoader();
        textReader = new TextDataReader(imageLoader);
        battle = new BattleScene(this, imageLoader);
        thread = null;
    }

    public void startApp() {
        // A resume sets the running canvas current again, so only one game loop ever runs.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // Created once on the first start; the thread runs GameCanvas.run, which loops for as long
        // as the process lives.
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(canvas);
        thread.start();
    }

    public void pauseApp() {
        // Forwarded to the canvas, which only reacts during a running battle.
        canvas.onPause();
    }

    public void destroyApp(boolean unconditional) {
        // Saves the game through the canvas; the settings and battle option screens also call it
        // directly before notifyDestroyed.
        canvas.onDestroy();
    }

    public boolean hasSaveGame() {
        // A fresh SaveStore is used for each check and closed before returning.
        SaveStore saveStore = new SaveStore();

        // Only a successful open counts as a saved game; the second argument is false here and
        // true only in saveGame. The store is closed straight away, so callers that want the data
        // must call loadGame.
        boolean opened = saveStore.open("ZRGD", false);

        if (opened) {
            saveStore.close();
        }

        return opened;
    }

    public boolean loadGame() {
        SaveStore saveStore = new SaveStore();

        boolean opened = saveStore.open("ZRGD", false);
        if (opened) {
            // Reads must follow the order saveGame writes: GameState's own fields first, then
            // vibrationOn. readAll runs after the stored fields are in place, the same step
            // startNewGame takes after setDefaults.
            gameState.readFromStore(saveStore);
            gameState.readAll(textReader);
            vibrationOn = saveStore.readInt();
            saveStore.close();
        }
        return opened;
    }

    public void saveGame() {
        SaveStore saveStore = new SaveStore();

        // Writes GameState first and vibrationOn last, matching loadGame; a field added here has
        // to be read at the same place there. If the open fails nothing is written and no error is
        // reported.
        boolean opened = saveStore.open("ZRGD", true);
        if (opened) {
            gameState.writeToStore(saveStore);
            saveStore.writeInt(vibrationOn);
            saveStore.close();
        }
    }

    /**
     * Each character is taken as 6 pixels wide, and the label sits on a black box from y 120 that
     * is 7 pixels high. Right-hand labels end at x 124: "OK" gives offset 12 and a box from x 112
     * that is 16 pixels wide. The clip is reset to the whole canvas because earlier drawing often
     * leaves a narrow clip.
     */
    public void drawSoftKeyLabel(Graphics g, String text, boolean isLeft) {
        int offset = text.length() * 6;
        int x = (isLeft)? 0: (124 - offset);
        g.setColor(0);
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.fillRect(x, 120, offset + 4, 7);
        imageLoader.drawSmallDigits(g, x + 2, 120, text);
    }

    public void drawFrame(Graphics g) {
        // Paints the 8-pixel strip from y 120 that holds the soft-key labels, so callers draw it
        // before drawSoftKeyLabel.
        g.setClip(0, 0, 128, 128);

        imageLoader.drawStripedRect(g, 0, 120, 128, 8, 8530, 0);
    }

    /**
     * pSel is 1-based, and the mission file record set is pSel - 1. Record 1 holds the battle
     * limits. Records 2 and 3 each hold a target name plus reward, enemy value and an enable
     * value. Record 4 holds the start position, record 10 the mission title, and record 5 storySet.
     * Each read takes values from the record chosen by the seekRecord just before it.
     */
    public void loadMission(int pSel) {
        // load replaces whatever textReader held, so any panel page loaded before this call is
        // gone; drawMissionBriefing relies on that to show the mission file's own pages.
        textReader.load("textMS", pSel - 1);
        textReader.seekRecord(1);
        battle.ticks = textReader.values[0];
        battle.killGoal1 = textReader.values[1];
        battle.killGoal2 = textReader.values[2];
        battle.waypoint = textReader.values[3];
        battle.compensation = textReader.values[4];
        textReader.seekRecord(2);
        battle.targetName1 = textReader.readTextToken();
        battle.reward1 = textReader.values[0];
        battle.attack1 = textReader.values[1];
        battle.targetSet1 = textReader.values[2];
        textReader.seekRecord(3);
        battle.targetName2 = textReader.readTextToken();
        battle.reward2 = textReader.values[0];
        battle.attack2 = textReader.values[1];
        battle.targetSet2 = textReader.values[2];
        textReader.seekRecord(4);
        battle.waypointX = textReader.values[0];
        battle.waypointY = textReader.values[1];

        textReader.seekRecord(10);
        battle.missionTitle = textReader.readTextToken();
        textReader.seekRecord(5);
        battle.storySet = textReader.values[0];
    }

    class GameCanvas extends FullCanvas implements Runnable
    {
        public int mode = 0;
        /**
         * When true, run sleeps an extra 30 ms per pass; drawBattle clears it for the running
         * battle and sets it again for the closing curtain, and paint sets it on every screen
         * change.
         */
        public boolean throttle = true;
        public int logoX;
        public int logoY = 0;
        /**
         * messagePage selects the block of ten records a story page uses, and messageFrame counts
         * that page's steps from -1; startMessage resets both and drawStoryPage advances them.
         */
        public int messagePage = 0;
        public int messageFrame = 0;
        /**
         * Transition style read from the page's first record: 0 draws none, 1 and 3 call drawGap
         * or drawSpacer with a size counting down, 2 and 4 the same with a size counting up.
         */
        public int transitionType;
        /**
         * Where the panel was last drawn and which page it was; paint uses them to redraw just the
         * panel when panelDirty is set. drawEquipment presets them before its first panel is
         * drawn.
         */
        public int panelY = -1;
        public int panelPage = -1;
        /**
         * Second reader for part lists, so textReader can keep the menu page while part records
         * are read; created at frame 0 of the shop and equipment screens and dropped when they
         * exit.
         */
        public TextDataReader partReader;
        /**
         * subState of the part the purchase question was asked for, such as 203 for missile entry
         * 3; drawSaleResult decodes it.
         */
        public int pendingPurchase;
        /**
         * coins plus the price of the part currently fitted in the same category, so the old
         * part's value counts toward a new one; set by drawPartInfo and drawWeaponUpgrade.
         */
        public int availableMoney;
        public int price;
        /**
         * Row 0 labels the four stats of guns and missiles, row 1 the three stats of armor; in a
         * part record the value right after the stats is its price.
         */
        public String[][] statLabels = { { "DAMAGE", "LOAD", "COOL TIME", "AMMO" }, { "HULL", "ARMOR", "REPAIR" } };
        public boolean hudDirty = false;
        /**
         * Last values drawn by drawStatusBar; each HUD element is redrawn only when its value
         * differs from these, and drawHudFrame resets them when a battle starts.
         */
        public int lastTicks = 0;
        public int lastSteering = 0;
        public int lastHpBar = 0;
        public int lastAmmoBar = 0;
        public int lastMissileBar = 0;
        public int lastCount1 = 0;
        public int lastCount2 = 0;
        /**
         * Guards paint against running again while a paint is still in progress.
         */
        public boolean painting = false;

        public void run() {
            while (true) {
                // The whole pass sits inside the try, so an exception thrown in the loop body ends
                // only that pass and the loop carries on.
                try {
                    // serviceRepaints blocks until paint has finished, so the battle logic below
                    // never runs in the middle of a paint.
                    repaint();
                    serviceRepaints();
                    if (throttle) {
                        Thread.sleep(30L);
                    }
                    // Battle logic advances only in screen 25 with subState 4, after that frame
                    // has been painted. During the closing curtain (subState 5), drawBattle
                    // spawns enemies itself, and update no longer runs.
                    if (screen == SCREEN_BATTLE && subState == 4) {
                        battle.updateMotion();
                        battle.spawnEnemies();
                    }
                    // A pass therefore takes about 100 ms in battle and 60 ms elsewhere, plus 30
                    // ms while throttle is set.
                    if (screen == SCREEN_BATTLE) {
                        Thread.sleep(100L);
                    } else {
                        Thread.sleep(60L);
                    }
                }
                catch (Exception ex) {
                }
            }
        }

        public void onDestroy() {
            // Writes the save record whenever the MIDlet is destroyed, whatever screen is showing.
            saveGame();
        }

        /**
         * pauseApp lands here. A running battle stops the vehicle's motion and shows screen 14,
         * whose key returns to it. Elsewhere nothing changes.
         */
        public void onPause() {
            if (screen == SCREEN_BATTLE && subState == 4) {
                battle.stopMotion();
                screen = SCREEN_PAUSE;
            }
        }

        public void showNotify() {
            // The next paint counts frame up to 0, so the current screen repeats its frame-0
            // drawing once the canvas is visible again.
            frame = -1;
        }

        public void keyReleased(int keyCode) {
            switch (screen) {
                // During a running battle, releasing any key stops the motion that the movement
                // keys start.
                case SCREEN_BATTLE: {
                    switch (subState) {
                        case 4:
                            battle.stopMotion();
                            break;
                    }
                    break;
                }
            }
        }

        public void keyPressed(int keyCode) {
            // Read before the lock check; it is only passed on to handleMenuKey.
            int gameKey = getGameAction(keyCode);
            if (inputLocked) {
                return;
            }
            switch (screen) {
                case SCREEN_SHOP: {
                    // Keys '1' and '2' (codes 49 and 50), fire (-5) and the right soft key (-7)
                    // put the cursor back on row 1 before the key is handled.
                    if (keyCode == 50 || keyCode == -5 || keyCode == 49 || keyCode == -7) {
                        shopCursor = 1;
                    }
                    if ((keyCode == 50 || keyCode == 49 || keyCode == -5 || keyCode == -7 || keyCode == -6) && confirmVisible) {
                        confirmVisible = false;
                    }
                    // Only the part list pages 100, 200 and 300 move the cursor. Down moves 3 to
                    // (3+1)%9 = 4 and wraps 8 to 1; up moves 3 to (3+8)%9 = 2 and wraps 1 to 8,
                    // flagging cursorWrapped.
                    if (subState == 100 || subState == 200 || subState == 300) {
                        switch (keyCode) {
                            case -2: {
                                if (shopCursor == 8) {
                                    shopCursor = 1;
                                    break;
                                }
                                shopCursor = (shopCursor + 1) % 9;
                                break;
                            }
                            case -1: {
                                if (shopCursor == 1) {
                                    shopCursor = 8;
                                    cursorWrapped = true;
                                    break;
                                }
                                shopCursor = (shopCursor + 8) % 9;
                                break;
                            }
                        }
                    }
                    shopRedraw = true;
                    // falls through to the shared list handling
                }
                // Every key except the left soft key (-6) goes to handleMenuKey; the left soft key
                // returns to backState when it is positive and otherwise does nothing.
                case SCREEN_MENU:
                case SCREEN_MISSION_FAILED:
                case SCREEN_EQUIPMENT: {
                    if (keyCode != -6) {
                        handleMenuKey(keyCode, gameKey);
                        return;
                    }
                    shopCursor = 1;
                    if (backState > 0) {
                        subState = backState;
                        return;
                    }
                    break;
                }
                // subState 0 accepts keys only from frame 12, after drawStartMenu's animation has
                // finished; subState 3 is the no-save box, which any key closes.
                case SCREEN_START_MENU: {
                    if (subState == 0 && frame >= 12) {
                        subState += 1;
                    } else if (subState == 3) {
                        subState = 2;
                    } else if (subState == 2) {
                        switch (keyCode) {
                            // The right soft key (-7) or key code 8 chooses the item: 0 starts a
                            // new game, 1 continues from the save or opens the no-save box.
                            case -7:
                            case 8: {
                                if (subState == 2) {
                                    if (menuIndex == 0) {
                                        // Slots 13 to 19 hold the start menu's images; they are
                                        // freed before the next screen loads its own.
                                        for (int i = 13; i < 20; i++) {
                                            imageLoader.images[i] = null;
                                        }
                                        System.gc();

                                        imageLoader.clearImages();
                                        screen = SCREEN_NEW_GAME;
                                        menuIndex = 0;
                                        break;
                                    }
                                    if (hasSaveGame()) {
                                        for (int i = 13; i < 20; i++) {
                                            imageLoader.images[i] = null;
                                        }
                                        System.gc();

                                        loadGame();
                                        screen = SCREEN_MISSION_BRIEF;
                                        menuIndex = 0;
                                        break;
                                    }
                                    subState = 3;
                                    menuIndex = 0;
                                }
                                break;
                            }
                            case -4:
                            // Right and down both move to the next item, left and up to the
                            // previous; with two items each move wraps.
                            case -2: {
                                menuIndex += 1;
                                if (menuIndex > 1) {
                                    menuIndex = 0;
                                }
                                break;
                            }

                            case -3:
                            case -1: {
                                menuIndex -= 1;
                                if (menuIndex < 0) {
                                    menuIndex = 1;
                                }
                                break;
                            }
                        }
                    }
                    menuDirty = true;
                    return;
                }
                // Keys act only once the menu is up in subState 1; during the slide-in they are
                // ignored.
                case SCREEN_TITLE_MENU: {
                    if (subState == 1) {
                        switch (keyCode) {
                            case -7:
                            case 8: {
                                sound.player.stop();

                                // Items 0 and 2 lead to screens that load their own images into
                                // slots 13 to 17, so those slots are freed and menuImagesNeeded
                                // makes the title menu reload them on return.
                                if (menuIndex == 0 || menuIndex == 2) {
                                    for (int i = 0; i < 5; i++) {
                                        imageLoader.images[13 + i] = null;
                                    }
                                    menuImagesNeeded = true;
                                }

                                // Menu index 0..4 maps to screens 8..12. Index 3, for example,
                                // opens screen 11, the equipment.
                                screen = SCREEN_MISSION_BRIEF + menuIndex;
                                return;
                            }
                            // The left soft key acts as item 0 and opens the mission briefing.
                            case -6: {
                                sound.player.stop();

                                for (int i = 0; i < 5; i++) {
                                    imageLoader.images[13 + i] = null;
                                    menuImagesNeeded = true;
                                }

                                screen = SCREEN_MISSION_BRIEF;
                                return;
                            }
                            // Five items, wrapping from 4 to 0 and from 0 to 4.
                            case -4:
                            case -2: {
                                menuIndex += 1;
                                if (menuIndex > 4) {
                                    menuIndex = 0;
                                }
                                menuDirty = true;
                                return;
                            }
                            case -3:
                            case -1: {
                                menuIndex -= 1;
                                if (menuIndex < 0) {
                                    menuIndex = 4;
                                }
                                menuDirty = true;
                                return;
                            }
                        }
                    }
                    break;
                }
                case SCREEN_MISSION_CLEAR: {
                    // Any key advances only from the two waiting steps: 2 starts the story pages
                    // at 3, and 4 moves to 5, where drawMissionClear counts the mission and opens
                    // the next briefing.
                    if (subState == 2 || subState == 4) {
                        subState++;
                        return;
                    }
                    break;
                }
                case SCREEN_MISSION_BRIEF:
                case SCREEN_BRIEFING_REVIEW: {
                    // Once the first page is shown, each key turns one page; drawMissionBriefing
                    // moves from 998 to 999 to leave.
                    if (subState > 0) {
                        subState++;
                        return;
                    }
                    break;
                }
                case SCREEN_SETTINGS: {
                    // The left soft key steps back through the paged sections: the first page of a
                    // section (100, 200, 300, 400) returns to page 50, later pages (101, 201,
                    // 301-306, 401-406) go back one, and any other page returns to backState when
                    // it is positive.
                    if ((keyCode == -6)) {
                        if (screen == SCREEN_MENU) {
                            subState = 10;
                            return;
                        } else {
                            if (subState != 100 && subState != 200 && subState != 300 && subState != 400) {
                                if (subState == 101 || subState == 201 || (subState >= 301 && subState <= 306) || (subState >= 401 && subState <= 406)) {
                                    subState--;
                                    return;
                                } else {
                                    if (backState > 0) {
                                        subState = backState;
                                        return;
                                    }
                                }
                            } else {
                                subState = 50;
                                return;
                            }
                        }
                    } else {
                        handleMenuKey(keyCode, gameKey);
                        return;
                    }
                    break;
                }
                case SCREEN_BATTLE_OPTIONS: {
                    // These checks run in order and later ones override earlier ones. The picking
                    // keys ('1', '3', '4', '5', fire, right soft) hide the sound state unless
                    // entry 2 is selected. In subState 2, fire, '1' and either soft key show it.
                    // With entry 2 selected, '3' or '4' hide it again.
                    if ((keyCode == -5) || (keyCode == -7) || (keyCode == 49)
                                    || (keyCode == 51) || (keyCode == 52) || (keyCode == 53)) {
                        if (textReader.selectedEntry != 2) {
                            showSoundState = false;
                        }
                    }

                    if (subState == 2) {
                        if ((keyCode == -7) || (keyCode == -5) || (keyCode == 49) || (keyCode == -6)) {
                            showSoundState = true;
                        }
                    }

                    if (textReader.selectedEntry == 2) {
                        if (keyCode == 51 || keyCode == 52) {
                            showSoundState = false;
                        }
                    }

                    // Digit keys 1 to 5, the four arrows and both soft keys then reach
                    // handleMenuKey; other keys are ignored.
                    if (((keyCode >= 49) && (keyCode <= 53)) || (keyCode == -1) || (keyCode == -2) || (keyCode == -3) || (keyCode == -4) || (keyCode == -6) || (keyCode == -7)) {
                        handleMenuKey(keyCode, gameKey);
                        return;
                    }
                    break;
                }
                case SCREEN_PAUSE: {
                    // The right soft key or fire leaves the pause; drawPauseScreen then returns to
                    // the battle.
                    if ((keyCode == -7) || (keyCode == -5)) {
                        subState++;
                        return;
                    }
                    break;
                }
                case SCREEN_BATTLE: {
                    switch (subState) {
                        // Keys act only while the battle runs in subState 4, and each key code is
                        // the character code of the digit or symbol: '2' or up calls
                        // setAccelerating(true), '8' or down setAccelerating(false).
                        case 4: {
                            switch (keyCode) {
                                case 50: {
                                    battle.setAccelerating(true);
                                    return;
                                }
                                case 56: {
                                    battle.setAccelerating(false);
                                    return;
                                }
                                case -1: {
                                    battle.setAccelerating(true);
                                    return;
                                }
                                case -2: {
                                    battle.setAccelerating(false);
                                    return;
                                }
                            }
                            // '4' or left passes true to setTurnDirection, '6' or right passes
                            // false.
                            switch (keyCode) {
                                case 52: {
                                    battle.setTurnDirection(true);
                                    return;
                                }
                                case 54: {
                                    battle.setTurnDirection(false);
                                    return;
                                }
                                case -3: {
                                    battle.setTurnDirection(true);
                                    return;
                                }
                                case -4: {
                                    battle.setTurnDirection(false);
                                    return;
                                }
                            }
                            // '1' passes true to setSideThrust, '3' passes false.
                            switch (keyCode) {
                                case 49: {
                                    battle.setSideThrust(true);
                                    return;
                                }
                                case 51: {
                                    battle.setSideThrust(false);
                                    return;
                                }
                            }
                            // '5', '9', '*' and the left soft key all request a shot.
                            switch (keyCode) {
                                case 53:
                                case 57: {
                                    battle.requestFire();
                                    return;
                                }
                                case 42: {
                                    battle.requestFire();
                                    return;
                                }
                                case -6: {
                                    battle.requestFire();
                                    return;
                                }
                            }
                            // '#' or the right soft key opens the battle options;
                            // drawBattleOptions brings the battle back at subState 4 without
                            // restarting it.
                            switch (keyCode) {
                                case 35: {
                                    screen = SCREEN_BATTLE_OPTIONS;
                                    return;
                                }
                                case -7: {
                                    screen = SCREEN_BATTLE_OPTIONS;
                                    return;
                                }
                            }
                            // '7' toggles auto fire; any other key is ignored.
                            switch (keyCode) {
                                case 55: {
                                    battle.toggleAutoFire();
                                    return;
                                }
                            }
                            return;
                        }
                    }
                    break;
                }
                case SCREEN_ENDING: {
                    // Any key that gets past inputLocked goes back to the start menu.
                    screen = SCREEN_START_MENU;
                    return;
                }
            }
        }

        /**
         * Both methods record the page and position so a later panelDirty paint can redraw the
         * same panel; showPanel goes through drawTextPanel, which hands shop list pages to
         * drawListPage itself.
         */
        public void showPanel(Graphics g, int pTextPagenum, int pDrawingY) {
            panelY = pDrawingY;
            panelPage = pTextPagenum;
            drawTextPanel(g, pTextPagenum, pDrawingY);
        }

        public void showPageAt(Graphics g, int pTextPagenum, int pDrawingY) {
            panelY = pDrawingY;
            panelPage = pTextPagenum;
            drawListPage(g, pTextPagenum, pDrawingY);
        }

        /** Draws the next step of a story page; returns false when there are no more pages. */
        public boolean drawStoryPage(Graphics g) {
            // Each story page uses ten records starting at messagePage * 10: the first holds the
            // transition, the second the music switch, and the third the text lines plus, as its
            // first value, how long the page stays.
            int i = 0;
            int j = messagePage * 10;
            // startMessage leaves messageFrame at -1, so the first call after it, or after a page
            // change, reaches 0 and loads the new page's header.
            messageFrame++;
            if (messageFrame == 0) {
                // A missing header record skips to step 4; a header without a text token clears
                // the background and jumps to step 5, past the transition.
                if (!textReader.seekRecord(j + 1)) {
                    messageFrame = 4;
                } else {
                    if (textReader.readTextToken() != null) {
                        transitionType = textReader.values[0];
                    } else {
                        imageLoader.clearBackground();
                        messageFrame = 5;
                    }
                }

                // A token in the second record starts tune "02" through playAndUnload, an empty
                // record stops the player, and a missing record leaves the music as it is.
                if (textReader.seekRecord(j + 2)) {
                    if (textReader.readTextToken() != null) {
                        sound.playAndUnload("02", 1);
                    } else {
                        sound.player.stop();
                    }
                }

                g.setClip(0, 0, 128, getHeight());
                g.setColor(0);
                g.fillRect(0, 0, 128, getHeight());
            }

            // Steps 0 to 4 draw the transition: the size argument runs 8, 6, 4, 2, 0 for styles 1
            // and 3 and 0, 2, 4, 6, 8 for styles 2 and 4.
            if (messageFrame <= 4) {
                switch (transitionType) {
                    case 0: {
                        messageFrame = 5;
                        break;
                    }
                    case 1: {
                        imageLoader.drawGap(g, 0, 30, 128, 45, 8 - (messageFrame) * 2);
                        break;
                    }
                    case 2: {
                        imageLoader.drawGap(g, 0, 30, 128, 45, messageFrame * 2);
                        break;
                    }
                    case 3: {
                        imageLoader.drawSpacer(g, 0, 30, 128, 45, 8 - messageFrame * 2);
                        break;
                    }
                    case 4: {
                        imageLoader.drawSpacer(g, 0, 30, 128, 45, messageFrame * 2);
                        break;
                    }
                }
            }

            if (messageFrame > 4) {
                // A missing text record means the story is over, and false tells the caller to
                // move on.
                if (!textReader.seekRecord(j + 3)) {
                    return false;
                }
                // With a hold value of 20 the text is drawn from step 5 through step 21; at step
                // 21 the page advances and messageFrame drops to -1 for the next page's setup.
                if (messageFrame > textReader.values[0]) {
                    messagePage++;
                    messageFrame = -1;
                }

                g.setColor(0xffffff);
                String str;
                // Lines are centred at x 64 from y 40, 12 pixels apart, until the record has no
                // more text tokens.
                while ((str = textReader.readTextToken()) != null) {

                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL));

                    g.drawString(
                            str,
                            64,
                            40 + i, Graphics.HCENTER | Graphics.TOP);
                    i += 12;
                }
                return true;
            }

            return true;
        }

        public void drawMissionFailed(Graphics g) {
            // Each step draws only on its first frame; subState 0 is exempt because drawTransition
            // needs every frame.
            if (subState > 0 && frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        imageLoader.clearImages();
                        // Text set 9 of textETC supplies the panel pages and, through
                        // handleMenuKey, the subState each choice leads to.
                        textReader.load("textETC", 9);

                        drawFrame(g);

                        drawSoftKeyLabel(g, "OK", false);

                    }
                    drawTransition(g);
                    return;
                }

                case 1: {
                    g.setColor(0xff0000);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_BOLD, Font.SIZE_SMALL));

                    g.drawString(
                            battle.missionTitle,
                            4,
                            5, Graphics.LEFT | Graphics.TOP);

                    g.drawString(
                            " fail",
                            4,
                            18, Graphics.LEFT | Graphics.TOP);

                    // A negative tick count switches to page 3 before the panel below is drawn, so
                    // that page replaces page 1.
                    if (battle.ticks < 0) {
                        subState = 3;
                    }

                    break;
                }
                case 2: {
                    // Step 2 restarts the battle; paint resets its subState to 0, so the mission
                    // loads again.
                    screen = SCREEN_BATTLE;
                    return;
                }
                case 999: {
                    screen = SCREEN_TITLE_MENU;
                    return;
                }
            }

            // The page number is the current subState, so each page's own record values decide
            // where the keys lead.
            showPanel(g, subState, 35);
        }

        public void startNewGame(Graphics g) {
            // Defaults first, then readAll with textReader, the same step loadGame takes after
            // reading a save; the new game goes to the title menu without waiting for a key.
            gameState.setDefaults();
            gameState.readAll(textReader);
            screen = SCREEN_TITLE_MENU;
        }

        public void drawMenuScreen(Graphics g) {
            if (subState > 0 && frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        imageLoader.clearImages();
                        // Uses the same text set 18 as the settings screen and, from step 2 on,
                        // hands drawing to drawSettings.
                        textReader.load("textETC", 18);
                        drawFrame(g);
                        drawSoftKeyLabel(g, "OK", false);
                    }
                    drawTransition(g);
                    return;
                }
                case 1: {
                    // Step 1 moves straight to 2 within this paint, so drawSettings draws page 2
                    // rather than page 1.
                    subState = 2;
                    break;
                }
                case 10: {
                    // subState 10 is handled here before drawSettings sees it, and starts a new
                    // game.
                    screen = SCREEN_NEW_GAME;
                    return;
                }
            }

            drawSettings(g);
        }

        public void drawSettings(Graphics g) {
            // As on the other panel screens, each step draws once, and the panel page shown is the
            // subState number itself.
            if (subState > 0 && frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        textReader.load("textETC", 18);
                    }
                    drawTransition(g);
                    return;
                }
                case 1: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawSoftKeyLabel(g, "OK", false);
                    break;
                }
                case 10:
                case 20:
                case 34:
                case 60: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "OK", false);
                    break;
                }
                case 11: {
                    // Saves, then shows page 12 in the same paint.
                    saveGame();
                    subState = 12;
                    break;
                }
                case 21: {
                    // A successful load is followed by loading set 18 again, because loadGame
                    // passes textReader to readAll, and then page 22 is shown; without a save,
                    // page 23 is shown.
                    if (hasSaveGame()) {
                        loadGame();
                        textReader.load("textETC", 18);
                        subState = 22;
                        break;
                    }
                    subState = 23;
                    break;
                }
                case 33: {
                    // Flips sound and stops the player when it is now off, then falls into step
                    // 30.
                    soundOn = 1 - soundOn;
                    if (soundOn == 0) {
                        sound.player.stop();
                    }
                    // falls through to show the new sound state
                }
                case 30: {
                    // Page 31 shows soundOn 0 and page 32 shows soundOn 1; drawTextPanel adds a
                    // state line for each.
                    subState = 31 + soundOn;
                    break;
                }
                case 31:
                case 32: {
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    break;
                }
                case 43: {
                    // Same scheme as sound: pages 41 and 42 show vibrationOn 0 and 1.
                    vibrationOn = 1 - vibrationOn;
                    // falls through to show the new state
                }
                case 40: {
                    subState = 41 + vibrationOn;
                    break;
                }
                case 50: {
                    // Loads text set 7 for page 51, whose first two entries drawTextPanel
                    // highlights with an extra line.
                    textReader.load("textETC", 7);
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawSoftKeyLabel(g, "OK", false);
                    subState = 51;
                    break;
                }
                case 70: {
                    screen = SCREEN_TITLE_MENU;
                    return;
                }
                case 99: {
                    // Steps 99, 199, 299 and 399 load text sets 3 to 6 and move on to pages 100,
                    // 200, 300 and 400 in the same paint.
                    textReader.load("textETC", 3);
                    subState++;
                    break;
                }
                case 100:
                case 200:
                case 300:
                case 400: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawSoftKeyLabel(g, "WEITER", false);
                    break;
                }
                case 101:
                case 201:
                case 306:
                case 406: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawSoftKeyLabel(g, "OK", false);
                    break;
                }
                case 199: {
                    textReader.load("textETC", 4);
                    subState++;
                    break;
                }
                case 299: {
                    textReader.load("textETC", 5);
                    subState++;
                    break;
                }
                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 401:
                case 402:
                case 403:
                case 404:
                case 405: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawSoftKeyLabel(g, "WEITER", false);
                    break;
                }
                case 399: {
                    textReader.load("textETC", 6);
                    subState++;
                    break;
                }
                case 500: {
                    // Goes back to text set 18 and page 1; when called from screen 1 it returns
                    // without drawing, and the changed subState makes the next paint draw page 1.
                    textReader.load("textETC", 18);
                    subState = 1;
                    if (screen != SCREEN_SETTINGS) {
                        return;
                    }
                    break;
                }
                case 999: {
                    // Saves through destroyApp and ends the MIDlet.
                    destroyApp(false);
                    notifyDestroyed();
                    return;
                }
            }

            showPanel(g, subState, 7);
        }

        /** Draws a list page whose entries are numbered as "n=..." with a cursor image. */
        public void drawListPage(Graphics g, int pPage, int pTop) {
            // The selected entry is drawn again over its plain text and marked with the cursor in
            // slot 14, which drawShop loads.
            int y = pTop;
            drawSelectionImage(g, pPage);
            textReader.seekRecord(pPage);
            // lineCount is rebuilt from the highest entry number on the page, which handleMenuKey
            // uses for wrapping: a page with entries 1 to 7 gives 7.
            textReader.lineCount = 0;
            backState = textReader.currentValue;
            String str;
            while ((str = textReader.readTextToken()) != null) {
                g.setClip(0, 0, 128, 120);
                imageLoader.drawSmallDigits(g, 20, y, str);
                g.setClip(0, 0, 128, 120);
                // Only entries whose number is one digit followed by '=', as in "3=...", count;
                // other lines are just drawn. Lines are 7 pixels apart.
                int separator = str.indexOf("=");
                if (separator == 1) {
                    int number;
                    try {
                        number = Integer.parseInt(str.substring(0, separator));
                    } catch (Exception e) {
                        number = -1;
                    }
                    if (number > textReader.lineCount) {
                        textReader.lineCount = number;
                    }
                    if (number == textReader.selectedEntry) {
                        imageLoader.drawDigits(g, 20, y, str);
                        g.drawImage(imageLoader.images[14], 4, y - 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                y += 7;
            }
            panelDirty = false;
        }

        public void drawEnding(Graphics g) {
            switch (subState) {
                case 0: {
                    // startMessage(7) loads set 15 of textETC, and drawStoryPage runs it on every
                    // paint of step 1.
                    if (frame == 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 120);
                        subState++;
                        startMessage(7);
                        return;
                    }
                    break;
                }
                case 1: {
                    if (!drawStoryPage(g)) {
                        subState++;
                        return;
                    }
                    break;
                }
                case 2: {
                    // Shows the last page once and unlocks input so a key can leave through
                    // keyPressed.
                    if (frame == 0) {
                        g.setColor(0);
                        g.fillRect(0, 0, 128, getHeight());

                        g.setColor(0xffffff);
                        g.drawString("THE END", 64, 40,
                                Graphics.HCENTER | Graphics.TOP);

                        drawFrame(g);
                        drawSoftKeyLabel(g, "BACK TO REAL WORLD", true);
                        inputLocked = false;
                        return;
                    }
                    break;
                }
            }
        }

        public void drawPauseScreen(Graphics g) {
            // Everything is drawn on the first frame only; later paints leave the pause picture
            // alone.
            if (frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "RESUME", false);

                    g.setColor(0);
                    g.fillRect(0, 53, 128, 12);
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    imageLoader.drawDigits(g, 50, 55, "PAUSE");

                    return;
                }

                case 1: {
                    // As in drawBattleOptions, setting lastScreen keeps the battle from restarting
                    // at subState 0.
                    screen = SCREEN_BATTLE;
                    lastScreen = SCREEN_BATTLE;
                    subState = 4;
                    return;
                }
            }
        }

        public void startMessage(int pMsgset) {
            // Message set n is text set 8 + n of textETC, so storySet 3 loads set 11.
            textReader.load("textETC", (8 + pMsgset));
            messagePage = 0;
            messageFrame = -1;
        }

        public void drawSaleResult(Graphics g, int pCode, int pPrice) {
            // pCode packs category and entry: 203 is category 1 (missile) and entry 3, while codes
            // in the 100s are guns and in the 300s armor.
            int category = pCode / 100 - 1;

            // lPrice becomes the price of the part fitted now, credited back as the trade-in.
            int lPrice = 0;
            int sel = pCode % 100;

            int y = 30;

            switch (category) {
                case 0: {
                    lPrice = gameState.gunPrice;
                    // Buying the fitted part again shows a notice and leaves coins and stats
                    // unchanged.
                    if (gameState.gunId == sel) {
                        drawSameEquipment(g);
                        return;
                    }
                    gameState.gunId = sel;

                    // partReader is still at the record drawWeaponUpgrade sought for the
                    // confirmation screen when readGun, readMissile or readArmor receives it.
                    gameState.readGun(partReader);

                    break;
                }
                case 1: {
                    lPrice = gameState.missilePrice;
                    if (gameState.missileId == sel) {
                        drawSameEquipment(g);
                        return;
                    }
                    gameState.missileId = sel;
                    gameState.readMissile(partReader);

                    break;
                }
                case 2: {
                    lPrice = gameState.armorPrice;
                    if (gameState.armorId == sel) {
                        drawSameEquipment(g);
                        return;
                    }
                    gameState.armorId = sel;

                    gameState.readArmor(partReader);

                    break;
                }
            }

            // Trade-in minus price: a fitted gun at 300 and a new one at 500 give coins -200.
            gameState.coins += (lPrice - pPrice);

            // The receipt runs once per purchase, because drawShop draws each step on its first
            // frame only.
            imageLoader.drawStripedRect(g, 9, 20, 111, 80, 7733, 0);
            g.setColor(430330);
            g.drawRect(9, 20, 111, 80);
            g.drawRect(9 + 2, 20 + 2, 111 - 4, 80 - 4);

            imageLoader.drawSmallDigits(g, 15, y, "PRICE:" + pPrice);

            y += 10;

            imageLoader.drawSmallDigits(g, 15, y, "PROCEEDS FROM");
            y += 10;
            imageLoader.drawSmallDigits(g, 15, y, "SALE:" + lPrice);
            y += 17;
            imageLoader.drawDigits(g, 17, y, "COMPLETED BUYING");
            y += 15;
            imageLoader.drawDigits(g, 15, y, "1=OK");
        }

        public void drawSameEquipment(Graphics g) {
            imageLoader.drawStripedRect(g, 9, 30, 111, 60, 7733, 0);
            g.setColor(430330);
            g.drawRect(9, 30, 111, 60);
            g.drawRect(9 + 2, 30 + 2, 111 - 4, 60 - 4);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            imageLoader.drawSmallDigits(g, 15, 40, "SAME EQUIPMENT AS");
            imageLoader.drawSmallDigits(g, 15, 55, "YOU ARE USING=");
            imageLoader.drawDigits(g, 15, 77, "1=OK");
        }

        public void drawBattleOptions(Graphics g) {
            // Every step draws on its first frame only.
            if (frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    drawFrame(g);
                    // Text set 17 holds the options page; the green double frame marks the area
                    // drawTextPanel fills on this screen.
                    textReader.load("textETC", 17);
                    showSoundState = true;
                    drawSoftKeyLabel(g, "OK", false);
                    subState = 1;
                    g.setColor(0xff00);
                    g.drawRect(0, 49, 125, 70);
                    g.drawRect(1, 50, 123, 68);
                    break;
                }

                // Writing SCREEN_TITLE_MENU into battleResult makes the battle end on its next
                // frame and go to screen 5.
                case 40: {
                    battleResult = SCREEN_TITLE_MENU;
                    // falls through to return to the battle
                }
                case 10: {
                    screen = SCREEN_BATTLE;
                    lastScreen = SCREEN_BATTLE;
                    subState = 4;
                    return;
                }

                case 20: {
                    // Flips sound, stops the player when it is off, and goes back to page 1, which
                    // the subState change redraws on the next paint.
                    soundOn = 1 - soundOn;
                    if (soundOn == 0) {
                        sound.player.stop();
                    }

                    subState = 1;
                    return;
                }

                case 30: {
                    // Flips vibration the same way.
                    vibrationOn = 1 - vibrationOn;
                    subState = 1;
                    return;
                }
                case 999: {
                    destroyApp(false);
                    notifyDestroyed();
                    return;
                }
            }

            // y 54 puts page 1 inside the frame drawn at step 0.
            showPanel(g, subState, 54);
        }

        public void drawMissionInfo(Graphics g) {
            int y = 5;

            // Left panel of the equipment screen: mission number, money, the image in slot 0
            // (loaded by drawIntro) and the three info choices.
            imageLoader.drawStripedRect(g, 2, 5, 98, 115 - 5, 8530, 0);

            // The number shown is turnCount + 1, because drawMissionClear raises turnCount after
            // each cleared mission.
            imageLoader.drawSmallDigits(g, 2 + 2, y, ("WEITER MISSION:" + (gameState.turnCount + 1)));
            y += 6;

            imageLoader.drawSmallDigits(g, 2 + 2, y, ("MONEY:" + gameState.coins));

            imageLoader.drawImageTopLeft(0, g, 2, 36);

            y += 36 + 49;

            imageLoader.drawSmallDigits(g, 2 + 2, y, "1:GUN INFO");
            y += 6;
            imageLoader.drawSmallDigits(g, 2 + 2, y, "2:MISSILE INFO");
            y += 6;
            imageLoader.drawSmallDigits(g, 2 + 2, y, "3:ARMOR INFO");

            y += 76;
        }

        public void drawIntro(Graphics g) {
            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        // setImage takes an entry of the open chunk file and an images slot, as
                        // the later draws and the freeing of slots 13 to 15 show. Frame 0 fills
                        // slot 43 from the logo file, slot 44 from the font image and slots 13 to
                        // 15, then opens "main_0" for the frames that follow.
                        logoX = -35;
                        logoY = 120 - 15;

                        imageLoader.openChunkFile("logo");
                        imageLoader.setImage(0, 43);

                        try {
                            imageLoader.images[44] = Image.createImage("/images/font.png");
                        } catch (Exception e) {
                        }

                        for (int i = 0; i < 3; ++i) {
                            imageLoader.setImage(i + 1, 13 + i);
                        }

                        imageLoader.closeChunkFile();
                        imageLoader.openChunkFile("main_0");

                        g.setColor(0xffffff);
                        g.fillRect(0, 0, 128, 128);

                        imageLoader.drawImageTopCenter(13, g, 64, 34);
                        imageLoader.drawImageTopCenter(14, g, 64, 34 + 44);
                    }

                    // Frames 0 to 6 each load one batch from "main_0" while the logo shows:
                    // entries 0-1 into slots 10-11, entries 2-5 into slots 0-3, and entries 6-12
                    // into slots 36-42.
                    if (frame < 6) {
                        if (frame <= 1) {
                            imageLoader.setImage(frame, 10 + frame);
                        }

                        if (frame <= 3) {
                            imageLoader.setImage(2 + frame, 0 + frame);
                        }

                        imageLoader.setImage(6 + frame, 36 + frame);
                    } else if (frame == 6) {
                        imageLoader.setImage(6 + frame, 36 + frame);
                        imageLoader.closeChunkFile();
                        g.setColor(0xff0000);
                        g.fillRect(0, 0, 128, 128);
                        imageLoader.drawImage(15, g, 64, 64);
                    }

                    // At frame 12 the logo images are freed and the start menu follows, so the
                    // intro takes 13 paints.
                    if (frame == 12) {
                        for (int i = 13; i < 16; ++i) {
                            imageLoader.images[i] = null;
                        }

                        System.gc();
                        screen = SCREEN_START_MENU;
                        return;
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }

        public void drawStartMenu(Graphics g) {
            switch (subState) {
                case 0: {
                    // Frames 0 to 10 slide slot 16 in from both sides: x is -100 + frame * 10 in
                    // the upper band and 100 - frame * 10 in the lower band, so both reach 0 at
                    // frame 10.
                    if (frame <= 10) {
                        if (frame == 0) {
                            // Frame 0 starts tune "02", loads menu entries 0-2 into slots 13-15
                            // and loading entry 2 into slot 16.
                            sound.playAndUnload("02", 0);
                            imageLoader.openChunkFile("menu");
                            for (int i = 0; i < 3; i++) {
                                imageLoader.setImage(i, 13 + i);
                            }
                            imageLoader.closeChunkFile();
                            imageLoader.openChunkFile("loading");
                            imageLoader.setImage(2, 16);
                            imageLoader.closeChunkFile();
                        }
                        drawFrame(g);
                        g.setColor(0);
                        g.fillRect(0, 97, 128, 23);
                        for (int i = 0; i < 3; i++) {
                            imageLoader.drawImageTopLeft(13 + i, g, 0, i * 30);
                        }
                        g.setClip(0, 60, 128, 33);
                        imageLoader.drawImageTopLeft(16, g, -100 + frame * 10, 60);
                        g.setClip(0, 93, 128, 22);
                        imageLoader.drawImageTopLeft(16, g, 100 - frame * 10, 60);
                    }
                    // Frame 11 replaces slot 16 and fills slots 16 to 19 with the menu item
                    // images; keyPressed accepts a key only from frame 12.
                    if (frame == 11) {
                        imageLoader.images[16] = null;
                        System.gc();
                        imageLoader.openChunkFile("loading");
                        imageLoader.setImage(0, 16);
                        imageLoader.setImage(1, 17);
                        imageLoader.setImage(3, 18);
                        imageLoader.setImage(4, 19);
                        imageLoader.closeChunkFile();
                        drawSoftKeyLabel(g, "PRESS ANY KEY", true);
                        return;
                    }
                    break;
                }
                case 1: {
                    if (frame == 0) {
                        drawFrame(g);
                        drawSoftKeyLabel(g, "OK", false);
                        menuDirty = true;
                        subState++;
                        return;
                    }
                    break;
                }
                case 2: {
                    if (menuDirty) {
                        // Item 0 draws slots 19 and 17 with a line at y 98, and item 1 draws slots
                        // 18 and 16 with a line at y 109, so each row has one image per selection.
                        switch (menuIndex) {
                            case 0: {
                                imageLoader.drawStripedRect(g, 0, 97, 128, 23, 7733, 0);
                                for (int i = 0; i < 3; i++) {
                                    imageLoader.drawImageTopLeft(13 + i, g, 0, i * 30);
                                }
                                g.setColor(2537724);
                                g.drawLine(0, 98, 128, 98);
                                imageLoader.drawImageTopLeft(19, g, 40, 94);
                                imageLoader.drawImageTopLeft(17, g, 40, 105);
                                menuDirty = false;
                                return;
                            }
                            case 1: {
                                imageLoader.drawStripedRect(g, 0, 97, 128, 23, 7733, 0);
                                for (int i = 0; i < 3; i++) {
                                    imageLoader.drawImageTopLeft(13 + i, g, 0, i * 30);
                                }
                                g.setColor(2537724);
                                g.drawLine(0, 109, 128, 109);
                                imageLoader.drawImageTopLeft(18, g, 40, 94);
                                imageLoader.drawImageTopLeft(16, g, 40, 105);
                                menuDirty = false;
                                return;
                            }
                        }
                    }
                    break;
                }
                case 3: {
                    // The box stays until the next key sends subState back to 2.
                    imageLoader.drawStripedRect(g, 30, 37, 69, 40, 8530, 0);
                    g.setColor(38143);
                    g.drawRect(29, 36, 70, 41);
                    imageLoader.drawSmallDigits(g, 32, 40, "THERE IS NO");
                    imageLoader.drawSmallDigits(g, 32, 50, "SAVED GAME=");
                    imageLoader.drawSmallDigits(g, 57, 68, "OK");
                    return;
                }
            }
        }

        public void drawTitleMenu(Graphics g) {
            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        // Loads menu entries 0 to 4 into slots 13 to 17 only when a screen has
                        // freed them.
                        if (menuImagesNeeded) {
                            imageLoader.openChunkFile("menu");

                            for (int i = 0; i < 5; i++) {
                                imageLoader.setImage(i, 13 + i);
                            }
                            imageLoader.closeChunkFile();

                            menuImagesNeeded = false;
                        }

                        drawFrame(g);

                        drawSoftKeyLabel(g, "SPIELEN", true);
                        drawSoftKeyLabel(g, "OK", false);
                    }

                    // Five 9-pixel bands at y 56, 68, 80, 92 and 104 slide slot 16 alternately
                    // from the left (-70 + frame * 15) and the right (105 - frame * 20); at frame
                    // 5 both give x 5, where step 1 draws the menu.
                    if (titleAnimation) {
                        imageLoader.drawStripedRect(g, 0, 97, 128, 23, 7733, 0);

                        for (int i = 0; i < 3; ++i) {
                            imageLoader.drawImageTopLeft(13 + i, g, 0, i * 30);
                        }

                        g.setClip(0, 56, 128, 9);

                        imageLoader.drawImageTopLeft(16, g, (-70 + frame * 15), 56);

                        g.setClip(0, 56 + 12, 128, 9);

                        imageLoader.drawImageTopLeft(16, g, (105 - frame * 20), 56);

                        g.setClip(0, 56 + 24, 128, 9);

                        imageLoader.drawImageTopLeft(16, g, (-70 + frame * 15), 56);

                        g.setClip(0, 56 + 36, 128, 9);

                        imageLoader.drawImageTopLeft(16, g, (105 - frame * 20), 56);

                        g.setClip(0, 56 + 48, 128, 9);

                        imageLoader.drawImageTopLeft(16, g, (-70 + frame * 15), 56);
                    }
                    else {
                        // Without the animation, the menu step follows on the next paint.
                        subState++;

                        menuDirty = true;
                    }

                    if (frame == 5) {
                        titleAnimation = false;
                        subState++;

                        menuDirty = true;
                        return;
                    }
                    break;
                }
                case 1: {
                    if (menuDirty) {
                        imageLoader.drawStripedRect(g, 0, 97, 128, 23, 7733, 0);

                        for (int i = 0; i < 3; ++i) {
                            imageLoader.drawImageTopLeft(13 + i, g, 0, i * 30);
                        }

                        // The selected row is drawn from slot 17, clipped to an 11-pixel band at
                        // 55 + menuIndex * 12; item 3 gives y 91.
                        imageLoader.drawImageTopLeft(16, g, 10 - 5, 56);
                        g.setClip(5 - 1, 56 - 1 + menuIndex * 12, 128, 11);
                        imageLoader.drawImageTopLeft(17, g, 5 - 1, 56 - 1 + menuIndex * 12);

                        menuDirty = false;
                        return;
                    }
                    break;
                }
            }
        }

        public void drawPartInfo(Graphics g, int pRank, boolean pShowMoney, int pBase) {
            int i = 33;
            int j = 4;
            // pRank packs category and entry like drawSaleResult's code: 305 is armor entry 5,
            // shown from tile 4 of the loaded list background.
            int lMode = pRank / 100 - 1;
            int sel = pRank % 100;

            imageLoader.drawStripedRect(g, 2, 5, 106, 110, 8530, 0);
            imageLoader.drawTiled(g, 2, 5, 50, 25, sel - 1, pBase);

            partReader.seekRecord(sel);
            String name = partReader.readTextToken();
            imageLoader.drawSmallDigits(g, 4, i, name);
            i += 8;
            g.setColor(37119);
            g.drawLine(4, i, 98, i);
            i += 4;
            // Missiles reuse the gun labels in row 0; armor uses row 1 and three stats, which
            // moves the price to values[3].
            switch (lMode) {
                case 0: {
                    availableMoney = gameState.gunPrice;
                    break;
                }
                case 1: {
                    lMode = 0;

                    availableMoney = gameState.missilePrice;
                    break;
                }
                case 2: {
                    lMode = 1;
                    availableMoney = gameState.armorPrice;
                    j = 3;

                    break;
                }
            }

            // availableMoney becomes coins plus the fitted part's price, the amount a purchase may
            // spend.
            availableMoney += gameState.coins;

            for (int k = 0; k < j; ++k) {
                String str2 = statLabels[lMode][k] + ":";

                imageLoader.drawSmallDigits(g, 4, i, str2 + partReader.values[k]);
                i += 7;
            }
            g.drawLine(4, i + 1, 98, i + 1);

            imageLoader.drawSmallDigits(g, 55, 10, "PRICE");
            // price keeps the last drawn part's price for the shop's balance check.
            imageLoader.drawSmallDigits(g, 55, 17, "" + partReader.values[j]);
            price = partReader.values[j];

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if (pShowMoney) {
                g.setColor(0xa000);
                g.drawString("Money: " + availableMoney, 4, 120 - 15 - 28, Graphics.LEFT | Graphics.TOP);
            }
        }

        public void drawShop(Graphics g) {
            // Each step draws on its first frame only, except subState 0, which runs the
            // transition.
            if (subState > 0 && frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                        drawFrame(g);

                        drawSoftKeyLabel(g, "ZUR;CK", true);

                        drawSoftKeyLabel(g, "OK", false);

                        try {
                            // Slot 13 gets the shop picture and slot 14 the list cursor; a missing
                            // image is printed and the screen goes on.
                            imageLoader.images[13] = Image.createImage("/images/0.png");
                            imageLoader.images[14] = Image.createImage("/images/cursor.png");
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                        textReader.load("textETC", 16);

                        partReader = new TextDataReader(imageLoader);
                    }

                    drawTransition(g);
                    return;
                }

                case 1: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawSoftKeyLabel(g, "OK", false);

                    imageLoader.loadBackground("sm");
                    imageLoader.drawStripedRect(g, 0, 1, 108, 120 - 1, 8530, 0);
                    imageLoader.drawGradientBar(g, 0, 0 - 1, 108, 0 + 4, 0xffffff, 0);
                    imageLoader.drawGradientBar(g, 0, 120 - 4, 108, 0 + 4, 0xffffff, 0);
                    imageLoader.drawBackground(g, 108, 0);

                    imageLoader.clearBackground();

                    // While turnCount is below 3 the shop shows page 2 instead of page 1; the
                    // panel call below draws the new subState in this same paint.
                    if (gameState.turnCount < 3) {
                        subState = 2;
                    }
                    break;
                }

                case 2: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "OK", false);
                    break;
                }

                // Steps 99, 199 and 299 load the part list of one category (text sets 2, 10 and 0)
                // with its tile background, and move to list page 100, 200 or 300 in the same
                // paint.
                case 99: {
                    subState += 1;
                    partReader.load("textETC", 2);
                    imageLoader.loadBackground("gunlist");
                    shopCategory = 0;
                    break;
                }

                // Reached from the purchase question. The price is values[4] for guns and missiles
                // and values[3] for armor, from the record the confirmation screen sought in
                // partReader, and availableMoney is the figure that screen computed.
                case 111:
                case 211: {
                    shopCursor = 1;

                    if (availableMoney >= partReader.values[4]) {
                        drawSaleResult(g, pendingPurchase, partReader.values[4]);
                    } else {
                        drawLackOfMoney(g, partReader.values[4]);
                    }

                    // y 130 lies below the screen, so what this call leaves behind is the recorded
                    // page plus the lineCount and backState the keys use.
                    showPanel(g, subState, 130);
                    return;
                }

                case 199: {
                    subState += 1;
                    partReader.load("textETC", 10);
                    imageLoader.loadBackground("msllist");
                    shopCategory = 1;

                    break;
                }

                case 299: {
                    subState += 1;
                    partReader.load("textETC", 0);
                    imageLoader.loadBackground("armlist");
                    shopCategory = 2;

                    break;
                }

                case 311: {
                    shopCursor = 1;

                    if (availableMoney >= partReader.values[3]) {
                        drawSaleResult(g, pendingPurchase, partReader.values[3]);
                    } else {
                        drawLackOfMoney(g, partReader.values[3]);
                    }

                    showPanel(g, subState, 130);
                    return;
                }

                case 999: {
                    screen = SCREEN_TITLE_MENU;
                    // partReader is dropped on leaving; the next visit creates a new one at frame
                    // 0.
                    partReader = null;
                    return;
                }

                default: {
                    // part entries 101-107, 201-207, 301-307 ask for a purchase confirmation
                    if (subState % 100 > 0 && subState % 100 < 8 && subState > 100) {
                        drawFrame(g);
                        drawSoftKeyLabel(g, "OK", false);
                        g.setClip(0, 0, 128, 49);
                        g.drawImage(imageLoader.images[13], 0, 0, Graphics.LEFT | Graphics.TOP);
                        // Shows the part under question over the top 49 rows of the shop picture,
                        // then the question box; the keys choose through page subState / 100 * 100
                        // + 10, so 305 uses page 310.
                        drawWeaponUpgrade(g, subState, true, shopCategory);
                        showPanel(g, subState / 100 * 100 + 10, 130);
                        g.setClip(0, 0, 128, 120);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        imageLoader.drawStripedRect(g, 11, 30, 106, 60, 7733, 0);
                        g.setColor(430330);
                        g.drawRect(11, 30, 106, 60);
                        g.drawRect(13, 32, 102, 56);
                        imageLoader.drawSmallDigits(g, 20, 40, "BUY THIS PART ?");
                        if (textReader.selectedEntry == 1) {
                            imageLoader.drawDigits(g, 30, 70, "1=YES");
                            imageLoader.drawSmallDigits(g, 76, 70, "2=NO");
                        } else {
                            imageLoader.drawSmallDigits(g, 30, 70, "1=YES");
                            imageLoader.drawDigits(g, 76, 70, "2=NO");
                        }
                        confirmVisible = true;
                        g.setColor(65280);
                        String prefix;
                        if (availableMoney - gameState.coins > price) {
                            prefix = "[+";
                        } else {
                            prefix = "[";
                        }
                        String balance = prefix + (availableMoney - gameState.coins - price) + "]";
                        // Remembers which part was asked about, for the sale step that follows.
                        pendingPurchase = subState;
                        return;
                    }
                    break;
                }
            }

            // Pages other than the three list pages are drawn as plain panels at y 5.
            if (subState != 100 && subState != 200 && subState != 300) {
                showPanel(g, subState, 5);
                return;
            }

            // A list page always previews the part under the cursor on its first frame.
            if (frame == 0) {
                shopRedraw = true;
            }

            drawFrame(g);
            drawSoftKeyLabel(g, "OK", false);
            drawSelectionImage(g, subState);
            showPageAt(g, subState, 53);
        }

        public void drawTransition(Graphics g) {
            if (frame == 0) {
                imageLoader.loadBackground("sm");
                inputLocked = true;
            }

            g.setClip(0, 0, 128, 120);

            // Two squares grow by 15 pixels per frame. At frame 1 the black one starts at (55, 55)
            // and is 29 by 34; at frame 4 it starts at (10, 10) and is 119 by 124. The blue one is
            // drawn 10 pixels further up and to the left.
            int curblocknum = frame * 15;

            g.setColor(0);
            g.fillRect(70 - curblocknum, 70 - curblocknum, curblocknum * 2 - 1, curblocknum * 2 + 4);
            g.setColor(0, 33, 82);
            g.fillRect(60 - curblocknum, 60 - curblocknum, curblocknum * 2 - 1, curblocknum * 2 + 4);

            // Frame 4 draws the screen's background, moves subState on so the caller's first page
            // follows, and releases input; callers must keep calling this on every frame of
            // subState 0.
            if (frame == 4) {
                imageLoader.drawStripedRect(g, 0, 1, 108, 120 - 1, 8530, 0);
                imageLoader.drawGradientBar(g, 0, 0 - 1, 108, 0 + 4, 0xffffff, 0);
                imageLoader.drawGradientBar(g, 0, 120 - 4, 108, 0 + 4, 0xffffff, 0);
                imageLoader.drawBackground(g, 108, 0);

                imageLoader.clearBackground();

                subState += 1;
                backState = -1;

                inputLocked = false;
            }
        }

        public void drawWeaponUpgrade(Graphics g, int pCode, boolean pShowMoney, int pBase) {
            int i = 13;
            int j = 4;
            // Only the entry number is taken from pCode; labels and money follow shopCategory,
            // since drawSelectionImage always passes codes in the 100s.
            int lMode = pCode / 100 - 1;
            int tmp = pCode % 100;

            imageLoader.drawTiled(g, 1, 11, 50, 25, tmp - 1, pBase);

            partReader.seekRecord(tmp);
            // The name token is read and dropped; the stats still come from the record sought
            // above.
            partReader.readTextToken();
            g.setColor(37119);

            switch (shopCategory) {
                case 0: {
                    availableMoney = gameState.gunPrice;
                    break;
                }

                case 1: {
                    availableMoney = gameState.missilePrice;
                    lMode = 0;
                    break;
                }

                case 2: {
                    availableMoney = gameState.armorPrice;
                    lMode = 1;
                    j = 3;
                    break;
                }
            }

            availableMoney += gameState.coins;

            for (int l = 0; l < j; l++) {
                String str2 = statLabels[lMode][l] + ":";

                // Stats are listed at x 55 from y 13, 8 pixels apart, with the price above them at
                // y 5.
                imageLoader.drawSmallDigits(g, 55, i, str2 + partReader.values[l]);
                i += 8;
            }
            imageLoader.drawSmallDigits(g, 55, 5, "PRICE:" + partReader.values[j]);
            price = partReader.values[j];

            g.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));

            if (pShowMoney) {
                imageLoader.drawSmallDigits(g, 15, 111, "MONEY:");
                imageLoader.drawSmallDigits(g, 15 + 35, 111, "" + availableMoney);
            }
        }

        public void drawMissionBriefing(Graphics g) {
            if (subState > 0 && frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        drawFrame(g);
                        drawSoftKeyLabel(g, "MISSION " + (gameState.turnCount + 1), true);
                        drawSoftKeyLabel(g, "WEITER", false);
                    }

                    drawTransition(g);
                    return;
                }

                case 1: {
                    // loadMission loads the mission file into textReader, so the briefing pages
                    // below are that file's records from 11 on.
                    loadMission(gameState.turnCount + 1);
                    g.setColor(0xff00);

                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    g.drawString(battle.missionTitle,
                            4, 6, Graphics.LEFT | Graphics.TOP);

                    g.drawLine(2, 18, 98, 18);

                    // The first page is 11, and the panel call below draws it in this same paint.
                    subState = 11;
                    break;
                }

                case 999: {
                    // Screen 8 goes on to the battle (25) and screen 9 back to the menu (5).
                    // briefedMission records that this mission's briefing has been seen.
                    if (screen == SCREEN_MISSION_BRIEF) {
                        screen = SCREEN_BATTLE;
                    } else {
                        screen = SCREEN_TITLE_MENU;
                    }

                    gameState.briefedMission = gameState.turnCount;
                    return;
                }
            }

            showPanel(g, subState, 23);

            // When the next record is missing, this was the last page. The soft keys change,
            // subState becomes 998 and lastSubState is set to match, so frame keeps counting and
            // the page stays on screen until a key moves to 999.
            if (!textReader.seekRecord(subState + 1)) {
                if (screen == SCREEN_MISSION_BRIEF) {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "MISSION " + (gameState.turnCount + 1), true);
                    drawSoftKeyLabel(g, "START", false);
                } else {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "MISSION " + (gameState.turnCount + 1), true);
                    drawSoftKeyLabel(g, "MENU", false);
                }

                subState = 998;
                lastSubState = subState;
            }
        }

        public void drawEquipment(Graphics g) {
            if (subState > 0 && frame > 0) {
                return;
            }

            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        // Text set 8 supplies the panel pages; panelPage and panelY are preset so
                        // a panel redraw before the first showPanel uses page 5 at y 115.
                        textReader.load("textETC", 8);
                        partReader = new TextDataReader(imageLoader);

                        panelY = 115;
                        panelPage = 5;
                    }

                    drawTransition(g);
                    return;
                }

                // Steps 1 to 4 build the overview over four paints: each step moves subState on,
                // paint then resets frame to 0, and the next step draws. After step 4 the panel
                // shows page 5.
                case 1: {
                    drawFrame(g);
                    drawSoftKeyLabel(g, "ZUR;CK", true);
                    drawMissionInfo(g);
                    subState += 1;
                    break;
                }

                case 2: {
                    g.setColor(37119);
                    g.drawLine(12, 36, 20, 28);
                    g.drawLine(49, 28, 20, 28);

                    imageLoader.loadBackground("gunlist");
                    // gunId, missileId and armorId hold the equipped entry numbers starting at 1, so the
                    // tile index is one less.
                    imageLoader.drawTiled(g, 49, 17, 50, 25, gameState.gunId - 1, 0);
                    subState += 1;
                    break;
                }

                case 3: {
                    g.setColor(65280);
                    g.drawLine(34, 36, 49, 51);
                    imageLoader.loadBackground("msllist");
                    imageLoader.drawTiled(g, 49, 43, 50, 25, gameState.missileId - 1, 1);
                    subState += 1;
                    break;
                }

                case 4: {
                    imageLoader.loadBackground("armlist");
                    imageLoader.drawTiled(g, 49, 69, 50, 25, gameState.armorId - 1, 2);
                    g.setColor(16776960);
                    g.drawLine(24, 56, 24, 82);
                    g.drawLine(24, 82, 49, 82);
                    subState += 1;
                    break;
                }

                // Steps 10, 20 and 30 show the fitted gun, missile or armor with its stats,
                // without the money line.
                case 10: {
                    partReader.load("textETC", 2);
                    imageLoader.loadBackground("gunlist");

                    drawPartInfo(g, 100 + gameState.gunId, false, 0);
                    break;
                }

                case 20: {
                    partReader.load("textETC", 10);
                    imageLoader.loadBackground("msllist");

                    drawPartInfo(g, 200 + gameState.missileId, false, 1);
                    break;
                }

                case 30: {
                    partReader.load("textETC", 0);
                    imageLoader.loadBackground("armlist");

                    drawPartInfo(g, 300 + gameState.armorId, false, 2);
                    break;
                }

                case 999: {
                    screen = SCREEN_TITLE_MENU;

                    partReader = null;
                    return;
                }
            }

            showPanel(g, subState, 115);
        }

        public void drawMissionClear(Graphics g) {
            switch (subState) {
                case 0: {
                    if (frame == 0) {
                        imageLoader.clearImages();

                        drawFrame(g);
                        drawSoftKeyLabel(g, "OK", false);
                    }

                    drawTransition(g);
                    return;
                }

                // Step 1 draws the result once and adds the bill to coins through drawBillSummary;
                // moving subState on in this paint keeps it from running twice.
                case 1: {
                    g.setColor(0xffffff);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

                    imageLoader.drawDigits(g, 4, 7, "MISSION " + (gameState.turnCount + 1) + " CLEAR");

                    g.drawLine(2, 16, 98, 16);

                    drawBillSummary(g);

                    // storySet above 2 names a message set to play. Otherwise the screen waits
                    // for a key and goes straight on.
                    if (battle.storySet > 2) {
                        startMessage(battle.storySet);
                        subState = 2;
                        return;
                    }

                    subState = 4;
                    return;
                }

                case 2:
                case 4: {
                    break;
                }

                case 3: {
                    // turnCount 35 here means the mission just cleared was mission 36, and the
                    // ending follows instead of the story.
                    if (gameState.turnCount == 35) {
                        screen = SCREEN_ENDING;
                        return;
                    }

                    // When the story runs out, subState 99 reaches the default branch on the next
                    // paint.
                    if (!drawStoryPage(g)) {
                        subState = 99;
                        return;
                    }
                    break;
                }

                default: {
                    // Reached from 5 or 99: counts the cleared mission and opens the next
                    // briefing.
                    gameState.turnCount += 1;

                    screen = SCREEN_MISSION_BRIEF;
                    return;
                }

            }
        }

        public void drawLackOfMoney(Graphics g, int cost) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            imageLoader.drawStripedRect(g, 9, 30, 111, 60, 7733, 0);
            g.setColor(430330);
            g.drawRect(9, 30, 111, 60);
            g.drawRect(9 + 2, 30 + 2, 111 - 4, 60 - 4);

            // Shows the shortfall: cost 500 with 320 available shows 180.
            imageLoader.drawSmallDigits(g, 15, 40, "LACK OF " + (cost - availableMoney));
            imageLoader.drawDigits(g, 15, 80, "1=OK");
        }

        public void drawStatusBar(Graphics g) {
            // Everything here stays within the top 30 rows, and each part redraws only when its
            // value changed since the last pass.
            g.setClip(0, 0, 128, 30);

            if (battle.ticks != lastTicks) {
                lastTicks = battle.ticks;

                g.setColor(2124031);
                g.fillRect(56, 0, 30, 15);

                // The area is cleared on any change; a count above zero is drawn green, or red
                // when it is below 30.
                if (lastTicks > 0) {
                    g.setColor(0xff00);
                    if (lastTicks < 30) {
                        g.setColor(0xff0000);
                    }

                    g.drawString(Integer.toString(battle.ticks), 72, 0, Graphics.HCENTER | Graphics.TOP);
                }
            }

            // A quarter of the bearing: 40 gives 10, and -45 gives -12 because the shift rounds
            // down.
            int i = battle.targetBearing >> 2;

            if (i != lastSteering) {
                lastSteering = i;

                int biasOffset = 5;
                int abs = Math.abs(i);
                // Beyond 15 the tip is clamped and the base narrows: i = -45 gives biasOffset 5 -
                // 3 = 2 and a tip offset of -15.
                if (abs > 15) {
                    biasOffset = 5 - (abs / 15);
                    if (i > 15) {
                        i = 15;
                    }

                    if (i < -15) {
                        i = -15;
                    }
                }

                int centerX = 72;
                int centerY = 18 + 6;
                int dstY = centerY;
                int dstX = centerX + i;

                g.setColor(2124031);
                g.fillRect(56, 18, 32, 13);
                // Green when waypoint is positive, red otherwise.
                g.setColor(battle.waypoint > 0 ? 0xff00 : 0xff0000);
                g.drawLine(centerX, centerY - biasOffset, centerX, centerY + biasOffset);
                g.drawLine(centerX, centerY - biasOffset, dstX, dstY);
                g.drawLine(centerX, centerY + biasOffset, dstX, dstY);
            }

            int barWidth = 32;
            // Bars are 32 pixels at full value: hp 30 of 120 gives 8, and a bar under 32 / 5 = 6
            // pixels turns red.
            int tempHP = (gameState.hp * barWidth) / gameState.maxHp;

            if (lastHpBar != tempHP) {
                lastHpBar = tempHP;

                g.setColor(0);
                g.fillRect(19, 7, barWidth, 2);
                g.setColor(tempHP < barWidth / 5 ? 0xff0000 : 65280);
                g.fillRect(19, 7, tempHP, 2);
            }

            // Rounds and missiles use the same 32-pixel scale and the same red threshold.
            int tempRounds = (gameState.rounds * barWidth) / gameState.maxRounds;

            if (tempRounds != lastAmmoBar) {
                lastAmmoBar = tempRounds;

                g.setColor(0);
                g.fillRect(19, 12, barWidth, 2);
                g.setColor(tempRounds < barWidth / 5 ? 0xff0000 : 65280);
                g.fillRect(19, 12, tempRounds, 2);
            }

            int tempMissiles = (gameState.missiles * barWidth) / gameState.maxMissiles;

            if (tempMissiles != lastMissileBar) {
                lastMissileBar = tempMissiles;

                g.setColor(0);
                g.fillRect(19, 17, barWidth, 2);
                g.setColor(tempMissiles < barWidth / 5 ? 0xff0000 : 65280);
                g.fillRect(19, 17, tempMissiles, 2);
            }

            // The second count is shown only when targetSet2 is positive, but a change in it
            // still redraws the label.
            if (battle.kills1 != lastCount1 || battle.kills2 != lastCount2) {
                String tempstr = "N:" + battle.kills1;

                if (battle.targetSet2 > 0) {
                    tempstr += " B:" + battle.kills2;
                }

                g.setColor(16748624);
                g.fillRect(5, 20, tempstr.length() * 6 + 1, 12);
                imageLoader.drawSmallDigits(g, 5 + 1, 20 + 2, tempstr);

                lastCount1 = battle.kills1;
                lastCount2 = battle.kills2;
            }
        }

        /**
         * Menu keys for text panels. '1'..'9' pick entry 1..9 directly. Arrows move
         * textReader.selectedEntry and wrap between 1 and lineCount. Other keys pick the current
         * selection.
         */
        public void handleMenuKey(int keyCode, int gameKey) {
            int value = -1;

            // Digit keys pick their entry directly: '3' gives 3, which selects values[2] of the
            // record the last panel drew.
            if (keyCode >= '1' && keyCode <= '9') {
                value = keyCode - '1' + 1;
            } else {

                switch (keyCode) {
                    case -1:
                    case -4: {
                        textReader.selectedEntry--;

                        frame = -1;
                        panelDirty = true;
                        break;
                    }
                    case -2:
                    case -3: {
                        textReader.selectedEntry++;

                        frame = -1;
                        panelDirty = true;
                        break;
                    }
                    default: {
                        value = textReader.selectedEntry;
                        break;
                    }
                }

                // Wraps with the lineCount of the last drawn page: moving up from entry 1 on a
                // page of 4 entries gives 4.
                if (textReader.selectedEntry <= 0) {
                    textReader.selectedEntry = textReader.lineCount;
                }

                if (textReader.selectedEntry > textReader.lineCount) {
                    textReader.selectedEntry = 1;
                }
            }

            if (value > 0) {
                // A zero or negative value means the entry leads nowhere and the key is ignored.
                if (textReader.values[value - 1] > 0) {
                    subState = textReader.values[value - 1];

                    frame = 0;
                }
            }
        }

        /**
         * Total = reward1 * kills1 + reward2 * kills2, minus repairPrice, gunAmmoPrice and
         * missileAmmoPrice times what is missing of hp, rounds and missiles, plus compensation. A
         * reward of 50 x 3, with 10 hp missing at 2 each and nothing else, gives 130.
         */
        public void drawBillSummary(Graphics g) {
            int i = 0;
            int j = 0;
            int j2 = 21;

            int k2 = 0;

            g.setColor(37119);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // Each target line appears only when the mission named that target; lines are 8 pixels
            // apart from y 21.
            if (battle.targetName1 != null) {
                j = battle.reward1 * battle.kills1;
                imageLoader.drawSmallDigits(g, 4, j2, battle.targetName1 + ":" + battle.reward1 + "X" + battle.kills1);
                j2 += 8;
                k2 += j;
            }

            if (battle.targetName2 != null) {
                j = battle.reward2 * battle.kills2;
                imageLoader.drawSmallDigits(g, 4, j2, battle.targetName2 + ":" + battle.reward2 + "X" + battle.kills2);
                j2 += 8;
                k2 += j;
            }

            // Fees are negative: 10 hp missing at repairPrice 2 gives -20.
            i = -gameState.repairPrice * (gameState.maxHp - gameState.hp);

            imageLoader.drawSmallDigits(g, 4, j2, "MAINTENANCE FEE:");
            j2 += 8;
            imageLoader.drawDigits(g, 4, j2, "" + i);
            j2 += 8;
            k2 += i;

            i = -gameState.gunAmmoPrice * (gameState.maxRounds - gameState.rounds);

            imageLoader.drawSmallDigits(g, 4, j2, "COST OF BULLETS:");
            j2 += 8;
            imageLoader.drawDigits(g, 4, j2, "" + i);
            j2 += 8;
            k2 += i;

            i = -gameState.missileAmmoPrice * (gameState.maxMissiles - gameState.missiles);

            imageLoader.drawSmallDigits(g, 4, j2, "COST OF MISSILE:");
            j2 += 8;
            imageLoader.drawDigits(g, 4, j2, "" + i);
            j2 += 8;
            k2 += i;

            imageLoader.drawSmallDigits(g, 4, j2, "COMPENSATION:");
            j2 += 8;

            imageLoader.drawDigits(g, 4, j2, "" + battle.compensation);
            j2 += 8;

            k2 += battle.compensation;

            g.drawLine(2, j2, 98, j2);
            j2 += 4;

            imageLoader.drawDigits(g, 4, j2, "TOTAL:" + k2);
            // Adds the total to coins on every call, so drawMissionClear calls it once per cleared
            // mission.
            gameState.coins += k2;
        }

        public void drawBattle(Graphics g) {
            switch (subState) {
                case 0: {
                    // Step 0 starts tune "01", resets GameState's current values, loads the
                    // mission, resets the battle, then shows LOADING.
                    drawFrame(g);
                    sound.playAndUnload("01", 1);
                    gameState.resetCurrent();
                    loadMission(gameState.turnCount + 1);
                    battle.reset();

                    g.setColor(0);
                    g.fillRect(0, 0, 128, 120);
                    loadingShown = true;
                    imageLoader.drawSmallDigits(g, 44, 55, "LOADING");
                    subState++;
                    return;
                }

                case 1: {
                    // Frames 0 to 6 load the seven images of target set 1 from chunk file "a" +
                    // targetSet1 into slots 13 to 19, so targetSet1 4 uses "a4". A set of 0 loads
                    // nothing but still waits until frame 6, and the dot marks the progress.
                    if (battle.targetSet1 != 0) {
                        if (frame == 0) {
                            imageLoader.openChunkFile("a" + battle.targetSet1);
                        }

                        imageLoader.setImage(frame, 13 + frame);

                        if (frame == 6) {
                            imageLoader.closeChunkFile();
                        }
                    }

                    if (frame == 6) {
                        subState += 1;
                        g.setColor(255, 144, 0);
                        g.fillArc(44, 65, 10, 10, 0, 360);
                        return;
                    }

                    break;
                }

                case 2: {
                    // The same for target set 2, into slots 20 to 26.
                    if (battle.targetSet2 != 0) {
                        if (frame == 0) {
                            imageLoader.openChunkFile("a" + battle.targetSet2);
                        }

                        imageLoader.setImage(frame, 20 + frame);

                        if (frame == 6) {
                            imageLoader.closeChunkFile();
                        }

                    }

                    if (frame == 6) {
                        subState += 1;
                        g.setColor(143, 183, 255);
                        g.fillArc(59, 65, 10, 10, 0, 360);
                        return;
                    }

                    break;
                }

                case 3: {
                    // Loads the battle background into slot 35.
                    imageLoader.loadImage("bg0", 35);
                    g.setColor(0xffffff);

                    g.fillArc(74, 65, 10, 10, 0, 360);

                    if (gameState.gunId == 7) {
                        battle.primaryColor = 255;
                        battle.secondaryColor = 0xffffff;
                    } else {
                        battle.primaryColor = 0xffffff;
                        // Gun 7 gets fixed colours. Any other gun adds 9252 per step below 7:
                        // gun 1 adds 55512.
                        battle.secondaryColor = 0xff0000 + (9252 * (7 - gameState.gunId));
                    }

                    subState += 1;
                    return;
                }

                case 4: {
                    if (frame == 0) {
                        // Frame 0 turns off the extra loop delay and draws the HUD frame and soft
                        // keys once; later frames redraw only the field and the changed HUD parts.
                        throttle = false;

                        drawHudFrame(g);
                        drawFrame(g);
                        drawSoftKeyLabel(g, "OPTIONEN", false);
                        drawSoftKeyLabel(g, "FIRE", true);
                    }

                    g.setClip(0, 0, 128, 120);
                    battle.render(g);

                    g.setClip(0, 0, 128, 30);
                    drawStatusBar(g);

                    // Any battleResult other than SCREEN_BATTLE ends the battle and becomes the
                    // next screen after the curtain. SCREEN_MISSION_CLEAR picks tune "04", any
                    // other value "05".
                    if (battleResult != SCREEN_BATTLE) {
                        battle.messagesMuted = true;
                        throttle = true;
                        subState = 5;

                        sound.playAndUnload(battleResult == SCREEN_MISSION_CLEAR ? "04" : "05", 1);
                        return;
                    }
                    break;
                }

                case 5: {
                    // The field keeps being drawn while black bars close from top and bottom, 4
                    // rows per frame; at frame 15 each covers 60 rows and they meet at y 60.
                    g.setClip(0, 0, 128, 120);
                    battle.render(g);
                    battle.spawnEnemies();

                    g.setClip(0, 0, 128, 120);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, (frame * 4));
                    g.fillRect(0, (120 - frame * 4), 128, (frame * 4));

                    if (frame == 15) {
                        subState = 6;
                        return;
                    }
                    break;
                }

                case 6: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 120);
                    // Frees the battle images before the result screen loads its own.
                    imageLoader.clearImages();
                    screen = battleResult;

                    return;
                }
            }
        }

        /**
         * Draws text page pPage at pTop. Entries look like "2.TEXT" with a single-digit number, 13
         * px apart. The entry equal to textReader.selectedEntry gets a highlight box, taller on the
         * pages that add a second line of text below it.
         */
        public void drawTextPanel(Graphics g, int pPage, int pTop) {
            // Shop list pages are drawn by drawListPage at y 53, whatever pTop is.
            if (screen == SCREEN_SHOP && (pPage == 100 || pPage == 200 || pPage == 300)) {
                drawListPage(g, pPage, 53);
                return;
            }
            int y = pTop;
            if (screen == SCREEN_BATTLE_OPTIONS) {
                imageLoader.drawStripedRect(g, 2, 51, 122, 67, 8530, 0);
            } else {
                imageLoader.drawStripedRect(g, 0, pTop, 108, 115 - pTop, 8530, 0);
            }
            g.setColor(40960);
            textReader.seekRecord(pPage);
            // lineCount and backState are rebuilt from the page's record on every draw, so
            // handleMenuKey wraps and goes back by the page now on screen.
            textReader.lineCount = 0;
            backState = textReader.currentValue;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String str;
            while ((str = textReader.readTextToken()) != null) {
                g.setColor(40960);
                // Only entries whose number is one digit followed by '.' count; other lines are
                // drawn without a number.
                int dot = str.indexOf(".");
                if (dot == 1) {
                    int number;
                    try {
                        number = Integer.parseInt(str.substring(0, dot));
                    } catch (Exception e) {
                        number = -1;
                    }
                    if (number > textReader.lineCount) {
                        textReader.lineCount = number;
                    }
                    if (number == textReader.selectedEntry) {
                        g.setColor(65280);
                        // Three page cases get a taller box that covers a second line drawn below
                        // the entry: the first two entries of settings page 51, the sound pages 31
                        // and 32, and entry 3 on shop page 1.
                        if (screen == SCREEN_SETTINGS && pPage == 51 && textReader.selectedEntry <= 2) {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            if (textReader.selectedEntry == 1) {
                                g.fillRect(3, y, g.getFont().stringWidth(str) + 20,
                                        g.getFont().getHeight() * 2 + 3);
                            } else {
                                g.fillRect(3, y, g.getFont().stringWidth(str) + 2,
                                        g.getFont().getHeight() * 2 + 3);
                            }
                            g.setColor(0);
                        } else if (screen == SCREEN_SETTINGS && (pPage == 31 || pPage == 32)) {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.fillRect(3, y, g.getFont().stringWidth(str) + 25,
                                    g.getFont().getHeight() * 2 + 3);
                            g.setColor(0);
                        } else if (screen == SCREEN_SHOP && pPage == 1 && textReader.selectedEntry == 3) {
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.fillRect(3, y, g.getFont().stringWidth(str) + 20,
                                    g.getFont().getHeight() * 2 + 3);
                            g.setColor(0);
                        } else {
                            g.fillRect(3, y, g.getFont().stringWidth(str) + 2,
                                    g.getFont().getHeight() + 2);
                            g.setColor(0);
                        }
                    }
                }
                if (screen == SCREEN_BATTLE_OPTIONS) {
                    g.drawString(str, 3, y + 1, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(str, 3, y + 1, Graphics.LEFT | Graphics.TOP);
                    // The second lines are drawn at fixed heights, so they line up only with the
                    // entry positions these pages have.
                    if (screen == SCREEN_SETTINGS && pPage == 51 && textReader.selectedEntry <= 2) {
                        g.setColor(0);
                        if (textReader.selectedEntry == 1) {
                            g.drawString("    'Wang Gun'", 3, 34, Graphics.LEFT | Graphics.TOP);
                        } else if (textReader.selectedEntry == 2) {
                            g.drawString("    Panzerung", 3, 60, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (screen == SCREEN_SETTINGS && pPage == 31) {
                        g.setColor(0);
                        g.drawString("    eingeschaltet", 3, 47, Graphics.LEFT | Graphics.TOP);
                    } else if (screen == SCREEN_SETTINGS && pPage == 32) {
                        g.setColor(0);
                        g.drawString("    ausgeschaltet", 3, 47, Graphics.LEFT | Graphics.TOP);
                    } else if (screen == SCREEN_SHOP && pPage == 1 && textReader.selectedEntry == 3) {
                        g.setColor(0);
                        g.drawString("    kaufen", 3, 71, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The sound state is drawn black when entry 2 is selected, so it shows on the
                // highlight, and green otherwise.
                if (showSoundState) {
                    if (textReader.selectedEntry == 2) {
                        g.setColor(0);
                    } else {
                        g.setColor(65280);
                    }
                    g.drawString(soundLabels[1 - soundOn], 48, 68, Graphics.LEFT | Graphics.TOP);
                }
                y += 13;
            }
            // Redraws the YES/NO choice so a cursor move on the purchase question updates it even
            // though only this panel is repainted.
            if (confirmVisible) {
                if (textReader.selectedEntry == 1) {
                    imageLoader.drawDigits(g, 30, 70, "1=YES");
                    imageLoader.drawSmallDigits(g, 76, 70, "2=NO");
                } else {
                    imageLoader.drawSmallDigits(g, 30, 70, "1=YES");
                    imageLoader.drawDigits(g, 76, 70, "2=NO");
                }
            }
            panelDirty = false;
        }

        public void paint(Graphics g) {
            if (painting) {
                return;
            }
            painting = true;
            // frame counts up here and restarts at 0 when either the screen or the subState
            // changed since the last paint.
            frame++;
            if (screen != lastScreen) {
                // A new screen starts at subState 0 with no backState, the extra delay back on and
                // no background loaded.
                frame = 0;
                subState = 0;
                lastSubState = 0;
                backState = -1;
                throttle = true;
                lastScreen = screen;
                imageLoader.clearBackground();
            } else if (subState != lastSubState) {
                frame = 0;
                lastSubState = subState;
            }
            // only the text panel needs redrawing after a cursor move
            if (panelDirty) {
                drawTextPanel(g, panelPage, panelY);
                painting = false;
                return;
            }
            switch (screen) {
                case SCREEN_INTRO:
                    drawIntro(g);
                    break;
                case SCREEN_MENU:
                    drawMenuScreen(g);
                    break;
                case SCREEN_NEW_GAME:
                    startNewGame(g);
                    break;
                case SCREEN_START_MENU:
                    drawStartMenu(g);
                    break;
                case SCREEN_TITLE_MENU:
                    drawTitleMenu(g);
                    break;
                case SCREEN_MISSION_CLEAR:
                    drawMissionClear(g);
                    break;
                case SCREEN_MISSION_FAILED:
                    drawMissionFailed(g);
                    break;
                case SCREEN_MISSION_BRIEF:
                    // briefedMission equals turnCount once this mission's briefing has been read, so a
                    // later visit goes straight to the battle.
                    if (gameState.briefedMission != gameState.turnCount) {
                        drawMissionBriefing(g);
                        break;
                    }
                    // screen changes within this paint, so the next paint starts the battle at
                    // subState 0.
                    screen = SCREEN_BATTLE;
                    break;
                case SCREEN_BRIEFING_REVIEW:
                    drawMissionBriefing(g);
                    break;
                case SCREEN_SHOP:
                    drawShop(g);
                    break;
                case SCREEN_EQUIPMENT:
                    drawEquipment(g);
                    break;
                case SCREEN_SETTINGS:
                    drawSettings(g);
                    break;
                case SCREEN_BATTLE_OPTIONS:
                    drawBattleOptions(g);
                    break;
                case SCREEN_PAUSE:
                    drawPauseScreen(g);
                    break;
                case SCREEN_BATTLE:
                    drawBattle(g);
                    break;
                case SCREEN_ENDING:
                    drawEnding(g);
                    break;
                default:
                    break;
            }
            painting = false;
        }

        public void drawSelectionImage(Graphics g, int i) {
            // Draws only after a shop key or on a list page's first frame; the part previewed is
            // entry 1 after an upward wrap, otherwise the cursor row, with row 8 showing entry 7.
            if (shopRedraw) {
                g.drawImage(imageLoader.images[13], 0, 0, 0x14);
                if (cursorWrapped) {
                    drawWeaponUpgrade(g, 100 + 1, true, shopCategory);
                    cursorWrapped = false;
                } else if (shopCursor <= 7) {
                    drawWeaponUpgrade(g, 100 + shopCursor, true, shopCategory);
                } else {
                    drawWeaponUpgrade(g, 100 + shopCursor - 1, true, shopCategory);
                }
            }
            shopRedraw = false;
        }

        /**
         * Resets the status-bar cache for the fresh HUD. The counts start at -1 so the counter
         * label is drawn on the first pass unless a count is -1, and the steering at 360, which no
         * bearing gives, so the pointer is drawn too.
         */
        public void drawHudFrame(Graphics g) {
            hudDirty = false;
            lastTicks = 0;
            lastSteering = 360;
            lastHpBar = 0;
            lastAmmoBar = 0;
            lastMissileBar = 0;
            lastCount1 = -1;
            lastCount2 = -1;
            g.setColor(2124031);
            g.fillRect(0, 0, 128, 30);
            // Fills the 30-row HUD band and draws slot 10, loaded by drawIntro, at the top left.
            imageLoader.drawImageTopLeft(10, g, 0, 0);
        }
    }
}
