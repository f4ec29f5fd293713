/*
 * Checks multi-tap text entry: repeated presses of a key cycle its letters, and another key or
 * enough drawn frames commit the letter.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MultiTapInputTest {

    @Test
    public void repeatedKeyCyclesAndAnotherKeyOrTheTimeoutCommits() throws Exception {
        Phone.midlet();
        Graphics g = Image.createImage(128, 128).getGraphics();
        MultiTapInput input = new MultiTapInput(7);
        // Five presses of '2' wrap back round to a.
        for (int i = 0; i < 5; i++) {
            input.handleKey('2');
        }
        assertEquals("a", input.text);
        input.handleKey('3');
        input.handleKey('3');
        assertEquals("ae", input.text);
        // Seven draw calls pass the timeout, so the next '3' starts a new letter instead of
        // cycling e.
        for (int i = 0; i < 7; i++) {
            input.draw(g, 0, 0, 0);
        }
        input.handleKey('3');
        assertEquals("aed", input.text);
    }

    @Test
    public void hashOrStarSwitchesCaseUntilAnotherKeyAndTheLengthIsCapped() {
        MultiTapInput input = new MultiTapInput(3);
        input.handleKey('#');
        input.handleKey('4');
        input.handleKey('5');
        assertEquals("Gj", input.text);
        // '*' switches the case like '#' does, for the next letter only.
        input.handleKey('*');
        input.handleKey('5');
        input.handleKey('6');
        input.handleKey('7');
        // With three letters already entered, neither '7' press adds anything.
        input.handleKey('7');
        assertEquals("GKm", input.text);
        input.backspace();
        assertEquals("GK", input.text);
    }
}
