/*
 * Builds a string of up to maxLength characters from keypad presses. Pressing the same digit key
 * again while a character is pending replaces it with the next character of that key. draw must be
 * called each frame, since it both blinks the cursor and counts down the 7-call timeout that ends
 * the pending character.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MultiTapInput {
    boolean upper;
    boolean keyHeld;
    int lastKey;
    int cycleIndex;
    long timeout;
    char[][] keyChars;
    int maxLength;
    String text;
    byte blinkTick;
    public MultiTapInput(int maxLength) {
        upper = false;
        keyHeld = false;
        // characters cycled through by repeated presses of keypad keys 0-9
        keyChars = new char[][]{{' ', '0'}, {'.', ',', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
        this.maxLength = maxLength;
        text = "";
    }
    public final void backspace() {
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }
    }
    public final void draw(Graphics g, int x, int y, int c) {
        g.setColor(c);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        int w = g.getFont().stringWidth(text);
        if (text.length() < maxLength) {
            // The cursor shows on 2 of every 5 calls and is hidden while a character is pending,
            // unless the text is still empty.
            if ((!keyHeld || w == 0) && blinkTick < 2) {
                g.setColor(0);
                g.drawString("|", x + w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        blinkTick++;
        if (blinkTick == 5) {
            blinkTick = 0;
        }
        if (keyHeld) {
            timeout--;
            if (timeout == 0L) {
                upper = false;
                keyHeld = false;
                cycleIndex = 0;
            }
        }
    }
    public final void handleKey(int key) {
        // '#' or '*' toggles upper case
        if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) {
            if (upper) {
                upper = false;
            } else {
                upper = true;
            }
        }
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            if (keyHeld) {
                if (lastKey == key) {
                    // Pressing 2 three times gives a, b, then c, the fourth press gives '2' and
                    // the fifth wraps back to a; backspace removes the previous choice before the
                    // new one is appended.
                    cycleIndex++;
                    if (cycleIndex == keyChars[key - Canvas.KEY_NUM0].length) {
                        cycleIndex = 0;
                    }

                    backspace();
                } else {
                    cycleIndex = 0;
                    upper = false;
                }
            }
            // At maximum length nothing is added, so no pending character is left to cycle.
            keyHeld = text.length() < maxLength;
            timeout = 7L;
            lastKey = key;
            if (text.length() < maxLength) {
                // Upper case applies only to letters; subtracting the space code 32 maps 'a' (97)
                // to 'A' (65).
                if (upper && keyChars[key - Canvas.KEY_NUM0][cycleIndex] >= 'a' && keyChars[key - Canvas.KEY_NUM0][cycleIndex] <= 'z') {
                    text = text + (char)(keyChars[key - Canvas.KEY_NUM0][cycleIndex] - ' ');
                } else {
                    text = text + keyChars[key - Canvas.KEY_NUM0][cycleIndex];
                }
            }
        }
    }
}
