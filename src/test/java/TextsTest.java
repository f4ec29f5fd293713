/*
 * Checks word wrapping and the loading of text tables into SantaGame.texts; each test builds its
 * own game on the started MIDlet without stepping it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TextsTest {

    @Test
    public void wrapsAtSpacesWithinTheWidthBreaksAtCaretsAndSplitsALongWordAtTilde() throws Exception {
        SantaGame game = new SantaGame(Phone.midlet());
        // The width is 128 pixels; '^' forces a line break and '~' marks where a long word may
        // split.
        game.wrapText(128, "one^two three four five six seven eight nine ten eleven twelve^"
                + "Weihnachtsmann~schlittenfahrtsgeschenk");
        assertEquals("one", game.lines.elementAt(0));
        for (int i = 0; i < game.lineCount; i++) {
            String line = (String) game.lines.elementAt(i);
            // Every line stays within 119 pixels of the 128 given.
            assertTrue(line, game.font.stringWidth(line) <= 119);
        }
        assertEquals("two three four five six seven eight nine ten eleven twelve",
                join(game, 1, game.lineCount - 3));
        // The first half of the split word ends with a hyphen.
        assertEquals("Weihnachtsmann-", game.lines.elementAt(game.lineCount - 2));
        assertEquals("schlittenfahrtsgeschenk", game.lines.elementAt(game.lineCount - 1));
    }

    private static String join(SantaGame game, int from, int to) {
        String text = (String) game.lines.elementAt(from);
        for (int i = from + 1; i < to; i++) {
            text += " " + game.lines.elementAt(i);
        }
        return text;
    }

    @Test
    public void loadingTheTextTableGrowsItAndKeepsTextsNotSent() throws Exception {
        SantaGame game = new SantaGame(Phone.midlet());
        game.loadTexts(table(new int[] {0, 2}, new String[] {"zero", "two"}));
        // The second table holds only index 1, so it fills that slot and leaves texts 0 and 2 as
        // they were; the array length is the highest index plus one.
        game.loadTexts(table(new int[] {1}, new String[] {"one"}));
        assertEquals(3, game.texts.length);
        assertEquals("zero one two", game.texts[0] + " " + game.texts[1] + " " + game.texts[2]);
    }

    /**
     * The stream holds the entry count and the highest index, then an index and a UTF string for
     * each entry.
     */
    private static DataInputStream table(int[] indexes, String[] texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(indexes.length);
        out.writeInt(indexes[indexes.length - 1]);
        for (int i = 0; i < indexes.length; i++) {
            out.writeInt(indexes[i]);
            out.writeUTF(texts[i]);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
}
