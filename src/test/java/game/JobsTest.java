/*
 * Drives the game MIDlet through a headless MicroEmulator, one JUnit test per job, pressing keys
 * and touching points as a player would. It then reads the game's private fields and the display's
 * pixels back to check the result. Each test gets a freshly booted Game from boot and ends it in
 * quit, so no menu position, score or save carries over between tests. The private helpers wrap
 * Game's reflective readers around the engine, board and player. Every wait goes through
 * Game.await, which fails after twenty seconds with the name of what was awaited.
 */
package game;

import static game.Game.field;
import static game.Game.num;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test for each job of ../shared/jobs.md, played through the running MIDlet. */
public class JobsTest {
    private static final int GREEN = 0x006600, YELLOW = 0xff6600; // the health box's fill colours

    /**
     * Replaced before every test; stop must end the MIDlet, because the next Game.start waits for
     * a current MIDlet other than the previous one.
     */
    private Game game;

    @Before
    public void boot() {
        game = Game.start();
    }

    @After
    public void quit() {
        game.stop();
    }

    private int menuIndex() {
        return num(game.engine, "menuIndex");
    }

    private int playerInt(String name) {
        return num(game.player(), name);
    }

    private int boardInt(String name) {
        return num(game.board(), name);
    }

    /**
     * The named engine field holds an object whose player field is the media Player; tests compare
     * it by identity with MidiPlayer's static currentClip to tell which sound is playing.
     */
    private Object clip(String name) {
        return field(field(game.engine, name), "player");
    }

    /** Counts the pixels of one colour in a box of the screen. */
    private int count(int rgb, int x0, int y0, int x1, int y1) {
        // The box is half-open, x0 to x1-1 and y0 to y1-1, and each pixel is a separate read of
        // the display image, so the prompt box 60..180 by 209..226 costs 120*17 = 2040 reads per
        // check.
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += game.pixel(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /** The health box's fill as it shows through the HUD panel (0x303038 at alpha 0xa0). */
    private void awaitHealth(int fill) {
        game.await("health box " + Integer.toHexString(fill), () -> {
            // Pixel 235,150 lies inside the health box; the loop checks blue, green and red in
            // turn and allows 3 of rounding per channel.
            int seen = game.pixel(235, 150);
            for (int shift = 0; shift < 24; shift += 8) {
                // The fill and panel are weighted 95 and 160, which sum to 255. For GREEN, green
                // is (102*95 + 48*160)/255 = 17370/255 = 68, blue is 56*160/255 = 35 and red is
                // 48*160/255 = 30.
                int want = ((fill >> shift & 255) * 95 + (0x303038 >> shift & 255) * 160) / 255;
                if (Math.abs((seen >> shift & 255) - want) > 3) {
                    return false;
                }
            }
            return true;
        });
    }

    private void awaitSeen() {
        // Walking right stops as soon as the guard's anim reads 7, and release then waits for the
        // frame that takes the key-up.
        game.walkRight(() -> game.await("the guard to see the agent", () -> game.guardInt("anim") == 7));
    }

    @Test
    public void startShowsTheTitleWithABlinkingPromptAndLoopsTheTitleMusic() throws Exception {
        assertEquals(-100, num(game.app, "state")); // logo and slide done
        game.await("the title background", () -> game.pixel(10, 10) == 0x102040);
        // The prompt's white pixels must appear while frame is below 4 and vanish at 4 or more, so
        // both halves of the blink are seen.
        game.await("the prompt to show", () -> num(game.engine, "frame") < 4 && count(0xffffff, 60, 209, 180, 226) > 0);
        game.await("the prompt to hide", () -> num(game.engine, "frame") >= 4 && count(0xffffff, 60, 209, 180, 226) == 0);
        Player clip = (Player) game.statik("unnamed.MidiPlayer", "currentClip");
        assertSame(clip("titleMusic"), clip);
        assertEquals(Player.STARTED, clip.getState());
        // Pausing and resuming through MIDletAccess must keep the same canvas object rather than
        // build a new one.
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
        access.pauseApp();
        access.startApp(); // resumed: the same canvas goes on
        assertSame(game.app, field(game.midlet, "canvas"));
    }

    @Test
    public void mainMenuMovesWithKeysAndTouchAndContinueIsGreyWithoutASave() {
        game.toMenu();
        // From row 0, RIGHT and 6 each step forward once, reaching 2; a touch near the left edge
        // then steps back once.
        game.press(Game.RIGHT);
        game.press(54);
        assertEquals(2, menuIndex());
        game.touch(20, 220);
        assertEquals(1, menuIndex());
        // LEFT and 4 take row 1 to 0 and then wrap to 4, so the menu has five rows; a touch near
        // the right edge wraps 4 forward to 0.
        game.press(Game.LEFT);
        game.press(52);
        assertEquals(4, menuIndex()); // wraps round
        game.touch(220, 220);
        assertEquals(0, menuIndex());
        game.press(Game.RIGHT);
        // RIGHT selects row 1, which a fresh store leaves greyed; touching it must leave the game
        // on the main menu half a second later.
        game.await("a grey 继续游戏", () -> count(10000278 & 0xffffff, 60, 209, 180, 226) > 0);
        game.touch(120, 220);
        Game.pause(500);
        assertEquals(1, game.state());
    }

    @Test
    public void helpPagesThroughItsTextAndGoesBack() {
        game.toMenu();
        game.press(Game.RIGHT);
        game.press(Game.RIGHT);
        game.press(53);
        game.await("the help pages", () -> game.state() == 4);
        // 6 turns to page 1, RIGHT on the last page keeps it there, a touch at 12,158 goes back to
        // page 0, and the corner touch at 5,310 leaves.
        assertEquals(2, num(game.app, "pageCount"));
        game.press(54);
        assertEquals(1, num(game.app, "pageIndex"));
        game.press(Game.RIGHT);
        assertEquals(1, num(game.app, "pageIndex"));
        game.touch(12, 158);
        assertEquals(0, num(game.app, "pageIndex"));
        game.touch(5, 310);
        game.await("the main menu", () -> game.state() == 1);
    }

    @Test
    public void aboutShowsItsEightLinesAndGoesBack() {
        game.toMenu();
        for (int i = 0; i < 3; i++) {
            game.press(Game.RIGHT);
        }
        game.press(Game.SOFT_RIGHT);
        game.await("the about page", () -> game.state() == 3);
        // Each byte is the length of one of the eight lines, so their sum must equal the length of
        // the whole about text.
        byte[] lengths = (byte[]) field(game.app, "lineLengths");
        int total = 0;
        for (byte length : lengths) {
            total += length;
        }
        assertEquals(8, lengths.length);
        assertEquals(((String) field(game.app, "aboutText")).length(), total);
        game.await("the about page drawn", () -> game.pixel(120, 300) == 0x3e0606);
        game.press(Game.SOFT_LEFT);
        game.await("the main menu", () -> game.state() == 1);
    }

    @Test
    public void newGamePlaysTheIntroThenLevelOneFromItsStart() {
        game.toMenu();
        // -5 confirms row 0, the new game.
        game.press(-5);
        game.awaitDialogue(11);
        assertEquals(1, num(game.engine, "speakerDigits") >> 4 & 15); // 莫林将军 speaks line 1
        game.press(53);
        assertEquals(1, num(game.engine, "linePage")); // line 1's second page
        game.press(53);
        assertEquals(1, num(game.engine, "lineIndex"));
        game.press(Game.SOFT_LEFT);
        game.awaitPlay();
        assertEquals(1, boardInt("level"));
        assertEquals(0, boardInt("checkpoint"));
        // The start is tile 2, 5 in 16 px tiles, that is 32, 80.
        assertEquals(2 * 16, playerInt("posX"));
        assertEquals(5 * 16, playerInt("posY"));
    }

    @Test
    public void theAgentWalksTurnsShootsUsesAndTheViewFollows() {
        game.newGame();
        Object map = field(game.board(), "playfield");
        // The view's left edge in pixels is the whole tiles scrolled times 16 less the fine
        // offset; for example, scrollX 3 and offsetX 4 give 44.
        int view = num(map, "scrollX") * 16 - num(map, "offsetX");
        game.walkRight(() -> game.await("walking right", () -> playerInt("state") == 7 && playerInt("posX") >= 60));
        game.await("the agent to stop", () -> playerInt("state") == 3);
        assertNotEquals(view, num(map, "scrollX") * 16 - num(map, "offsetX"));
        int x = playerInt("posX");
        // The touch stays down while the wait runs, so the agent keeps walking left until it has
        // moved.
        game.touchDown(35, 244); // the touch grid's 4
        game.await("walking left", () -> playerInt("facing") == 2 && playerInt("posX") < x);
        game.touchUp(35, 244);
        game.shoot();
        assertEquals(1, boardInt("shotsFired"));
        // 56 is held rather than pressed, so the use state can be seen before the key-up.
        game.hold(56);
        game.await("the use state", () -> playerInt("state") == 1);
        game.release(56);
    }

    @Test
    public void lookAndAimSwapsTheButtonsAndArrowsMoveTheView() {
        game.newGame();
        // While aiming, the arrows and the touch pad move the view, not the agent.
        game.press(Game.SOFT_LEFT);
        assertEquals(1, boardInt("aiming"));
        Object map = field(game.board(), "playfield");
        int x = playerInt("posX");
        int screenX = (Integer) Game.call(map, "toScreenX", x);
        game.hold(Game.RIGHT);
        // Moving the view right shifts the agent's screen x left, so 8 px less shows that the view
        // moved.
        game.await("the view to move", () -> (Integer) Game.call(map, "toScreenX", x) < screenX - 8);
        game.release(Game.RIGHT);
        game.touchDown(35, 244); // the four-way pad's left
        game.await("the view to move back", () -> (Integer) Game.call(map, "toScreenX", x) >= screenX);
        game.touchUp(35, 244);
        game.press(54);
        assertEquals(x, playerInt("posX")); // digits do not move the agent while aiming
        // The touch at 211,199 hits the swapped soft button and turns aiming off.
        game.touch(211, 199);
        assertEquals(0, boardInt("aiming"));
    }

    @Test
    public void hudShowsTheClockHealthAlarmAndIcons() {
        game.newGame();
        game.await("the clock drawn", () -> count(0x00ff00, 70, 134, 130, 152) > 0);
        awaitHealth(GREEN);
        // The first SOFT_LEFT shows the aim badge; the second turns aiming off again before the
        // walk.
        game.press(Game.SOFT_LEFT);
        game.await("the aim badge", () -> game.pixel(230, 200) == 0x00d0ff);
        game.press(Game.SOFT_LEFT);
        game.walkPastStoryTo(128);
        awaitSeen();
        game.await("the alarm icons", () -> game.pixel(191, 145) == 0xff2020);
        game.await("the alarm icons to alternate", () -> game.pixel(191, 145) == 0xff9000);
        // One hit must change the box's fill from GREEN to YELLOW.
        game.await("a hit", () -> boardInt("hitsTaken") == 1);
        awaitHealth(YELLOW);
    }

    @Test
    public void levelEventsFireCheckpointStoryDoorAndAlarm() {
        game.newGame();
        game.walkRight(() -> game.awaitDialogue(12));
        // Skipping by touch instead of by key must also return the game to play.
        game.touch(120, 300); // the skip bar
        game.awaitPlay();
        game.walkRightTo(120);
        assertEquals(1, boardInt("checkpoint"));
        game.shoot(); // knocks the guard out
        Object map = field(game.board(), "playfield");
        // Tile 27,5 holds 2 until the agent reaches x 392; after that it and the tile below both
        // read 0.
        assertEquals(2, Game.call(map, "getTile", 27, 5));
        game.walkRightTo(392);
        assertEquals(0, Game.call(map, "getTile", 27, 5));
        assertEquals(0, Game.call(map, "getTile", 27, 6));
        assertEquals(1, boardInt("detections"));
        assertTrue(boardInt("flashFlags") > 0);
    }

    @Test
    public void theGuardPatrolsSeesShootsIsKnockedOutAndKilled() {
        game.newGame();
        Object sheet = field(game.board(), "sprites");
        assertEquals(16, Game.call(sheet, "getFrameWidth", 10)); // the guard standing, 16x32
        assertEquals(32, Game.call(sheet, "getFrameHeight", 10));
        game.walkPastStoryTo(128);
        // The guard's x is sampled once, and any later change proves it patrols.
        int x = game.guardInt("posX");
        game.await("the guard to patrol", () -> game.guardInt("posX") != x);
        awaitSeen();
        game.await("a detection", () -> boardInt("detections") == 1);
        game.await("the hit state", () -> playerInt("state") == 16);
        assertEquals(1, boardInt("hitsTaken"));
        game.await("the agent to recover", () -> playerInt("state") == 3);
        game.shoot();
        assertEquals(1, boardInt("knockouts"));
        assertEquals(6, game.guardInt("anim"));
        // The agent stands 8 px short of the knocked-out guard so that 56 acts on it.
        game.walkRightTo(game.guardInt("posX") - 8);
        game.press(56);
        assertEquals(1, boardInt("kills"));
    }

    @Test
    public void deathRetriesFromTheCheckpointOrGivesUp() {
        game.newGame();
        game.walkPastStoryTo(128);
        awaitSeen();
        game.await("the death state", () -> playerInt("state") == 17);
        game.await("the growing circles", () -> game.state() == 19);
        game.awaitDialogue(10);
        // Two SOFT_RIGHT presses on dialogue 10 return to play at checkpoint 1, x 7*16 = 112, with
        // one attempt counted.
        game.press(Game.SOFT_RIGHT);
        game.press(Game.SOFT_RIGHT);
        game.awaitPlay();
        assertEquals(1, boardInt("attempts"));
        assertEquals(7 * 16, playerInt("posX"));
        awaitSeen();
        game.awaitDialogue(10);
        // SOFT_LEFT and then 53 give up instead, returning to the main menu.
        game.press(Game.SOFT_LEFT);
        game.press(53);
        game.await("the main menu", () -> game.state() == 1);
    }

    @Test
    public void levelsCompleteWithStatsAndBestScoreThroughToTheEnding() {
        game.newGame();
        game.walkPastStoryTo(128);
        game.shoot();
        game.walkRight(() -> game.await("the stats screen", () -> game.state() == 5));
        assertEquals(2, boardInt("healthLeft")); // the 64 px drop cost one of three
        // For example, 0 attempts, 1 shot, 0 kills, 1 knockout, 0 detections and 30000 ms give
        // 20000 - 50 - 10 + 2000 - 300 = 21640; the 2 * 1000 matches the healthLeft of 2 checked
        // above.
        int score = 20000 - boardInt("attempts") * 2000 - boardInt("shotsFired") * 50 - boardInt("kills") * 200
                - boardInt("knockouts") * 10 - boardInt("detections") * 500 + 2 * 1000 - boardInt("elapsedMs") / 100;
        assertEquals(score, boardInt("score"));
        assertEquals(1, boardInt("newRecord"));
        // The best score is read back from saveData under the same key, with index 1.
        assertEquals(score, Game.call(field(game.engine, "saveData"), "getValue", 0x40050002, 1));
        // From each stats screen, SOFT_RIGHT starts the next level. After level 4, SOFT_LEFT
        // leaves the game in state 5 and SOFT_RIGHT starts ending dialogue 8.
        for (int level = 2; level <= 4; level++) {
            game.press(Game.SOFT_RIGHT);
            game.awaitPlay();
            assertEquals(level, boardInt("level"));
            game.shoot(); // the guard of level 3
            game.walkRight(() -> game.await("the stats screen", () -> game.state() == 5));
        }
        game.press(Game.SOFT_LEFT);
        assertEquals(5, game.state());
        game.press(Game.SOFT_RIGHT);
        game.awaitDialogue(8);
        // The ending's lines are pressed through until the game leaves dialogue state 21.
        while (game.state() == 21) {
            game.press(53);
        }
        game.await("the main menu", () -> game.state() == 1);
    }

    @Test
    public void pauseMenuResumesSavesMutesAndQuits() {
        game.newGame();
        game.press(Game.SOFT_RIGHT);
        game.awaitDialogue(9);
        game.press(Game.SOFT_LEFT); // 返回游戏
        game.press(53);
        game.awaitPlay();
        game.openPauseMenu();
        // Muting sets the static volume to 0, so the later shot must not become the current clip.
        game.touch(120, 168); // 音效
        assertEquals(0, game.statik("unnamed.MidiPlayer", "volume"));
        game.touch(120, 144); // 保存进度
        assertEquals(1, num(game.engine, "savedLevel"));
        assertEquals((byte) 1, Game.call(field(game.engine, "saveData"), "getByte", 0x10010000));
        game.awaitDialogue(9);
        assertEquals(3, num(game.engine, "lineIndex"));
        game.press(53);
        game.awaitPlay();
        game.shoot();
        assertNotSame(clip("shotSound"), game.statik("unnamed.MidiPlayer", "currentClip"));
        game.openPauseMenu();
        game.press(53); // the first row, 继续游戏
        game.awaitDialogue(9);
        game.press(53);
        game.awaitPlay();
        game.openPauseMenu();
        game.touch(120, 192); // 退出游戏
        game.awaitDialogue(9);
        game.press(53);
        game.await("the main menu", () -> game.state() == 1);
    }

    @Test
    public void continueStartsTheSavedLevelAtItsCheckpoint() {
        game.newGame();
        // Stopping at x 120 is past the first checkpoint, so the save made here holds checkpoint
        // 1.
        game.walkPastStoryTo(120);
        game.openPauseMenu();
        game.touch(120, 144);
        game.press(53);
        game.awaitPlay();
        game.openPauseMenu();
        game.touch(120, 192);
        game.press(53);
        game.await("the main menu", () -> game.state() == 1);
        // After the save, RIGHT and 53 choose the continue row, which now starts play.
        game.press(Game.RIGHT);
        game.press(53);
        game.awaitPlay();
        assertEquals(1, boardInt("level"));
        assertEquals(1, boardInt("checkpoint"));
        assertEquals(7 * 16, playerInt("posX"));
    }

    @Test
    public void exitEndsTheMidlet() {
        game.toMenu();
        // LEFT wraps from row 0 to row 4.
        game.press(Game.LEFT);
        game.hold(53); // no frame follows to take the release
        game.await("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void soundClipsLoadAndPlayOrFailQuietly() {
        // All five clips are already loaded at boot, before any play starts.
        for (String name : new String[] {"titleMusic", "levelDoneSound", "trapSound", "shotSound", "storySound"}) {
            assertNotNull(name, clip(name));
        }
        game.newGame();
        game.shoot();
        assertSame(clip("shotSound"), game.statik("unnamed.MidiPlayer", "currentClip"));
        // Reaching the story dialogue must switch the current clip to storySound.
        game.walkRight(() -> game.awaitDialogue(12));
        assertSame(clip("storySound"), game.statik("unnamed.MidiPlayer", "currentClip"));
    }
}
