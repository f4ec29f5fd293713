/*
 * Checks the score table's ordering, capacity and ranking, and a save and reload through SaveData.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void keepsScoresInOrderUpToCapacityAndRanksNewOnes() {
        // A capacity of 3 entries and names of up to 7 characters.
        HighScores table = new HighScores(null, 3, 7, null, (byte) -1);
        assertEquals(1, table.rankOf(10));
        table.addScore("low", 100);
        table.addScore("top", 300);
        assertEquals(1, table.rankOf(50));
        table.addScore("mid", 200);
        // An equal score goes below the one already there, and the fourth entry pushes out 100.
        table.addScore("tie", 200);
        assertEquals(3, table.count);
        assertArrayEquals(new String[] {"top", "mid", "tie"}, table.names);
        assertArrayEquals(new int[] {300, 200, 200}, table.scores);
        // On the full table rankOf gives the zero-based place a score would take, or -1 when it
        // would not get in; tying the lowest score, 200, is not enough.
        assertEquals(-1, table.rankOf(0));
        assertEquals(-1, table.rankOf(200));
        assertEquals(1, table.rankOf(250));
        assertEquals(0, table.rankOf(301));
    }

    @Test
    public void saveAndLoadThroughSaveData() throws Exception {
        // The MIDlet is started before any SaveData is made, as Phone.save does too.
        Phone.midlet();
        HighScores table = new HighScores(null, 11, 7, null, (byte) -1);
        table.addScore("Al", 70);
        table.addScore("Bartholomew", 900);
        SaveData out = new SaveData("HighScoresTest");
        out.openForWrite();
        table.save(out);
        out.save();
        SaveData in = new SaveData("HighScoresTest");
        in.loadFromStore();
        HighScores loaded = new HighScores(null, 11, 7, null, (byte) -1);
        loaded.load(in);
        // Entries come back in score order, with the long name cut to seven characters.
        assertArrayEquals(new String[] {"Barthol", "Al"}, loaded.names);
        assertArrayEquals(new int[] {900, 70}, loaded.scores);
    }
}
