/*
 * Plays the game end to end through Phone, mostly by stepping a fresh SantaGame frame by frame and
 * reading its private fields by name. Tests run in name order, so lastJob10, which ends the
 * MIDlet, comes after job12. The helpers build on each other: play opens a level, pickUp and
 * walkTo move Santa through holdUntil, hold measures the points gained, and stepUntil bounds every
 * wait at 600 frames. The first and last tests instead poll the canvas of the started MIDlet,
 * which its own thread runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of ../shared/jobs.md; job 1 and job 10 run the started MIDlet's own thread. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Runs after every test, so the MIDI players of the games made there are closed before the
     * next test.
     */
    @After
    public void closeSounds() {
        Phone.closeSounds();
    }

    @Test
    public void job01StartShowsTitleWithSnowAndTheme() throws Exception {
        GameMIDlet midlet = Phone.midlet();
        SantaGame game = GameMIDlet.canvas2;
        assertTrue(Display.getDisplay(midlet).getCurrent() == game);
        // Polls every 100 ms, for up to ten seconds, until all seven players exist and the first
        // one is playing.
        waitFor(() -> game.sound != null && game.sound.players.size() == 7 && player(game, 0).getState() == Player.STARTED);
        assertEquals(4, Phone.number(game, "state"));
        assertEquals("Merry Christmas!", game.texts[0]);
        int y = game.snow.flakes[0].y;
        // A flake that moves shows that the MIDlet's own thread is running frames.
        waitFor(() -> game.snow.flakes[0].y != y);
    }

    @Test
    public void job02MenuMovesWrapsOpensAndGoesBack() throws Exception {
        // A fresh game stepped to its title screen, not the MIDlet's own canvas.
        SantaGame game = Phone.game();
        Phone.press(game, Phone.RIGHT);
        MenuRenderer menu = (MenuRenderer) Phone.get(game, "menu");
        assertEquals(5, Phone.number(game, "state"));
        assertEquals(game.texts[2], menu.selected.label);
        assertEquals(6, menu.selected.parent.children.size());
        // UP from the first entry wraps to the last one, texts[7].
        Phone.press(game, Phone.UP);
        assertEquals(game.texts[7], menu.selected.label);
        // Four DOWNs and then SELECT open the entry whose code the test expects to be 14.
        Phone.press(game, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(14, menu.selected.code);
        // SOFT_LEFT goes back up a level, selecting the parent entry labelled texts[5].
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(game.texts[5], menu.selected.label);
    }

    @Test
    public void job03PlayPicksUpDeliversAndMeetsTheQuota() throws Exception {
        // Level 0 starts with a quota of 3 and an end time of 600 ticks.
        SantaGame game = play(Phone.game());
        assertEquals(3, Phone.number(game, "quota"));
        assertEquals(600, Phone.number(game, "levelEndTime"));
        Countdown gift = pickUp(game);
        // Picking up a gift starts the player at index 6.
        assertEquals(Player.STARTED, player(game, 6).getState());
        walkTo(game, houseOf(gift));
        // Emptying the stack at the gift's own house gains 10 points and counts one delivery.
        assertEquals(10, hold(game, Phone.UP, 0));
        assertEquals(1, Phone.number(game, "collected"));
        Vector houses = (Vector) Phone.get(game, "slots");
        assertTrue(((ItemPool) houses.elementAt(house(gift))).items.contains(gift));
        // Keeps delivering gifts until the quota ends level 0.
        while (Phone.number(game, "level") == 0) {
            walkTo(game, houseOf(pickUp(game)));
            int left = Phone.number(game, "levelEndTime") - Phone.number(game, "tick");
            int collected = Phone.number(game, "collected");
            int gained = hold(game, Phone.UP, 0);
            if (Phone.number(game, "level") == 1) {
                // The count is taken as carried past the old quota of 3: for example, 2 before and
                // 0 after gives 1 delivered, and with 455 ticks left the expected gain is 10 * 1 +
                // 2 * (455 / 10) = 100.
                int delivered = Phone.number(game, "collected") + 3 - collected;
                assertEquals(10 * delivered + 2 * (left / 10), gained);
            }
        }
        assertEquals(6, Phone.number(game, "quota"));
        // The next level doubles the quota and restarts the clock from the current tick.
        assertTrue(Phone.number(game, "levelEndTime") - Phone.number(game, "tick") > 590);
        assertEquals(Player.STARTED, player(game, 3).getState());
    }

    @Test
    public void job04CaughtSphereScoresTheStreakAndAMissEndsIt() throws Exception {
        SantaGame game = play(Phone.game());
        // sphereX reads -10 while no sphere is falling.
        stepUntil(game, () -> Phone.number(game, "sphereX") != -10);
        walkTo(game, Phone.number(game, "sphereX"));
        stepUntil(game, () -> Phone.number(game, "sphereX") == -10);
        // One catch scores 100 and starts a streak of 1.
        assertEquals(100, Phone.number(game, "score"));
        assertEquals(1, Phone.number(game, "streak"));
        assertEquals(Player.STARTED, player(game, 2).getState());
        stepUntil(game, () -> Phone.number(game, "sphereX") != -10);
        // Walks to whichever screen edge lies away from the sphere, so that it is missed.
        walkTo(game, Phone.number(game, "santaX") < Phone.number(game, "sphereX") ? 0 : 256);
        stepUntil(game, () -> Phone.number(game, "sphereX") == -10);
        assertEquals(0, Phone.number(game, "streak"));
    }

    @Test
    public void job05PauseResumesOrQuitsToTheMenu() throws Exception {
        SantaGame game = play(Phone.game());
        // These key sequences go from play (state 6) to state 7, back to 6, then to 10, back to 7
        // and finally to 5; each state is checked by number only.
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(7, Phone.number(game, "state"));
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(6, Phone.number(game, "state"));
        Phone.press(game, Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        assertEquals(10, Phone.number(game, "state"));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(7, Phone.number(game, "state"));
        Phone.press(game, Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertEquals(5, Phone.number(game, "state"));
    }

    @Test
    public void job06TimeUpThenNameEntrySavesTheScore() throws Exception {
        // A save of version 13 is taken, with no scores in it, so any score earns a place.
        Phone.save(13);
        SantaGame game = play(Phone.game());
        pickUp(game);
        timeUp(game);
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(11, Phone.number(game, "state"));
        // Pressing '2' twice gives b, and eight frames let the multi-tap timeout commit it.
        Phone.press(game, '2', '2');
        Phone.step(game, 8);
        // '#' and '3' add a letter that SOFT_LEFT then removes, '4' adds g in lower case, and
        // SOFT_RIGHT confirms the name.
        Phone.press(game, '#', '3', Phone.SOFT_LEFT, '4', Phone.SOFT_RIGHT);
        assertEquals(12, Phone.number(game, "state"));
        // A fresh game loads the saved table, which shows that the score was written.
        assertEquals("bg", ((HighScores) Phone.get(Phone.game(), "scoreBoard")).names[0]);
        Phone.press(game, Phone.SOFT_LEFT);
        assertEquals(5, Phone.number(game, "state"));
    }

    @Test
    public void job06ScoreOutsideTheTableGoesBackToTheMenu() throws Exception {
        // Any version but 13 counts as no save, so the table is seeded and a score of 0 gets no
        // place in it.
        Phone.save(0);
        SantaGame game = timeUp(play(Phone.game()));
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(5, Phone.number(game, "state"));
    }

    @Test
    public void job07HighScoresScroll() throws Exception {
        Phone.save(0);
        SantaGame game = Phone.game();
        // From the title, RIGHT, two DOWNs and SELECT open the high-score table.
        Phone.press(game, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        HighScores table = (HighScores) Phone.get(game, "scoreBoard");
        Phone.press(game, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Six DOWNs leave the scroll at 5, so it stops there instead of going further.
        assertEquals(5, table.scroll);
        Phone.press(game, Phone.UP);
        assertEquals(4, table.scroll);
    }

    @Test
    public void job08SoundSwitchStopsAndStartsTheThemeAndSaves() throws Exception {
        Phone.save(0);
        SantaGame game = Phone.game();
        // The second SELECT flips the sound switch off.
        Phone.press(game, Phone.RIGHT, Phone.DOWN, Phone.SELECT, Phone.SELECT);
        assertEquals(0, game.soundOn);
        assertNotEquals(Player.STARTED, player(game, 0).getState());
        // A new game reads soundOn 0 back from the save.
        assertEquals(0, Phone.game().soundOn);
        Phone.press(game, Phone.SELECT);
        assertEquals(Player.STARTED, player(game, 0).getState());
    }

    @Test
    public void job09HelpWrapsAndAboutStaysInPlace() throws Exception {
        SantaGame game = Phone.game();
        // Three UPs from the first entry reach the help page, and the final UP wraps from the top
        // to the last full page.
        Phone.press(game, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT, Phone.UP);
        assertTrue(game.lineCount > game.visibleLines);
        assertEquals(game.lineCount - game.visibleLines, game.scrollIndex);
        // At the last page, DOWN wraps back to the top.
        Phone.press(game, Phone.DOWN);
        assertEquals(0, game.scrollIndex);
        // Going back, then DOWN and SELECT, opens the about page; all of its lines fit, so UP
        // leaves it at 0.
        Phone.press(game, Phone.SOFT_LEFT, Phone.DOWN, Phone.SELECT, Phone.UP);
        assertTrue(game.lineCount <= game.visibleLines);
        assertEquals(0, game.scrollIndex);
    }

    @Test
    public void job11SavedDataComesBackAndTheFirstStartSeedsTheTable() throws Exception {
        // With no save, the first game seeds the table with 11 entries and Santa on top.
        Phone.save(0);
        SantaGame first = Phone.game();
        HighScores table = (HighScores) Phone.get(first, "scoreBoard");
        assertEquals(11, table.count);
        assertEquals("Santa", table.names[0]);
        // Toggling the sound writes a save, which a new game reads back with the seeded table
        // intact.
        Phone.press(first, Phone.RIGHT, Phone.DOWN, Phone.SELECT, Phone.SELECT);
        HighScores saved = (HighScores) Phone.get(Phone.game(), "scoreBoard");
        assertEquals(11, saved.count);
        assertEquals("Dasher", saved.names[10]);
        assertEquals(500, saved.scores[10]);
    }

    @Test
    public void job12EachSoundPlaysToItsEnd() throws Exception {
        SantaGame game = Phone.game();
        final Vector ended = new Vector();
        // Players 1 to 6 in turn; player 0 is the theme that job08 checks.
        for (int i = 1; i < 7; i++) {
            player(game, i).addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player player, String event, Object data) {
                    if (event.equals(PlayerListener.END_OF_MEDIA)) {
                        ended.addElement(player);
                    }
                }
            });
            game.sound.playSound(i, 1);
            assertEquals(Player.STARTED, player(game, i).getState());
            // Waits up to five seconds for the listener to record END_OF_MEDIA.
            for (int wait = 0; wait < 50 && !ended.contains(player(game, i)); wait++) {
                Thread.sleep(100);
            }
            assertTrue(ended.contains(player(game, i)));
        }
    }

    /** Runs last: once the MIDlet has ended, the emulator loads none of its resources. */
    @Test
    public void lastJob10ExitAsksAndEndsTheMIDlet() throws Exception {
        // Phone.midlet returns the MIDlet that is already running, and the thread that runs it
        // takes the keys sent through key().
        GameMIDlet midlet = Phone.midlet();
        SantaGame game = GameMIDlet.canvas2;
        waitFor(() -> game.sound != null && game.sound.players.size() == 7);
        MenuRenderer menu = (MenuRenderer) Phone.get(game, "menu");
        // RIGHT, UP and SELECT reach the entry with code 16; SOFT_RIGHT then selects code 6, and
        // SELECT with SOFT_LEFT ends the MIDlet and clears canvas2.
        key(game, Phone.RIGHT, Phone.UP, Phone.SELECT);
        assertEquals(16, menu.selected.code);
        key(game, Phone.SOFT_RIGHT);
        assertEquals(6, menu.selected.code);
        key(game, Phone.SELECT, Phone.SOFT_LEFT);
        assertNull(GameMIDlet.canvas2);
        assertTrue(!midlet.running);
    }

    private static Player player(SantaGame game, int index) {
        return (Player) game.sound.players.elementAt(index);
    }

    private static SantaGame play(SantaGame game) throws Exception {
        // RIGHT and then SELECT from the title start play, expected as state 6.
        Phone.press(game, Phone.RIGHT, Phone.SELECT);
        assertEquals(6, Phone.number(game, "state"));
        return game;
    }

    private static SantaGame timeUp(SantaGame game) throws Exception {
        // State 8 must come within 600 frames, which is one level's length.
        stepUntil(game, () -> Phone.number(game, "state") == 8);
        return game;
    }

    /** Steps the game until the condition holds, for a level's 600 frames at most. */
    private static void stepUntil(SantaGame game, Callable<Boolean> condition) throws Exception {
        // Checking the condition again after the loop fails the test when the 600 frames run out.
        for (int frame = 0; frame < 600 && !condition.call(); frame++) {
            Phone.step(game, 1);
        }
        assertTrue(condition.call());
    }

    /** Holds left or right until Santa stands within 2 pixels of x (he moves 5 a frame). */
    private static void walkTo(SantaGame game, int x) throws Exception {
        int key = Phone.number(game, "santaX") < x ? Phone.RIGHT : Phone.LEFT;
        holdUntil(game, key, () -> Math.abs(Phone.number(game, "santaX") - x) <= 2);
    }

    /**
     * Holds a key until the stack above Santa has the given size, and returns the points gained.
     * It waits first while a sphere falls at Santa's place, so that no catch adds to them.
     */
    private static int hold(SantaGame game, int key, int stack) throws Exception {
        stepUntil(game, () -> Phone.number(game, "sphereX") == -10
                || Math.abs(Phone.number(game, "sphereX") - Phone.number(game, "santaX")) >= 5);
        int score = Phone.number(game, "score");
        Vector caught = (Vector) Phone.get(game, "caughtGifts");
        holdUntil(game, key, () -> caught.size() == stack);
        return Phone.number(game, "score") - score;
    }

    private static void holdUntil(SantaGame game, int key, Callable<Boolean> condition) throws Exception {
        game.keyPressed(key);
        stepUntil(game, condition);
        // Releasing the key and stepping one more frame keep it from staying down into the next
        // action.
        game.keyReleased(key);
        Phone.step(game, 1);
    }

    /** Waits for a gift to land, walks to the nearest of those just landed and picks it up. */
    private static Countdown pickUp(SantaGame game) throws Exception {
        Vector falling = (Vector) Phone.get(game, "fallingGifts");
        // A one-element array lets the lambda keep the gift it finds.
        Countdown[] nearest = new Countdown[1];
        stepUntil(game, () -> {
            int santaX = Phone.number(game, "santaX");
            for (Object each : falling) {
                Countdown gift = (Countdown) each;
                // Only gifts that have landed (done is 1) within the last 15 ticks count, and the
                // one nearest to Santa wins.
                if (gift.done == 1 && Phone.number(game, "tick") - gift.time < 15
                        && (nearest[0] == null || Math.abs(gift.x - santaX) < Math.abs(nearest[0].x - santaX))) {
                    nearest[0] = gift;
                }
            }
            return nearest[0] != null;
        });
        walkTo(game, nearest[0].x);
        // Holding DOWN until one gift is stacked should gain 5 points.
        assertEquals(5, hold(game, Phone.DOWN, 1));
        return nearest[0];
    }

    /** The house a gift goes to: its type's, or the first for the fifth type. */
    private static int house(Countdown gift) {
        return gift.type < 4 ? gift.type : 0;
    }

    private static int houseOf(Countdown gift) {
        // The house's x, taken from the first value of its slotPositions row.
        return SantaGame.slotPositions[house(gift)][0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 100 waits of 100 ms give the condition up to ten seconds.
        for (int wait = 0; wait < 100 && !condition.call(); wait++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** Keys to the game that its own thread runs, a few frames apart. */
    private static void key(SantaGame game, int... keys) throws Exception {
        for (int key : keys) {
            game.keyPressed(key);
            game.keyReleased(key);
            Thread.sleep(400);
        }
    }
}
