/*
 * Animates a layer of snowflakes: init places flakes at random with one of three speeds, advance
 * moves them down by speed times elapsed, and render draws each visible flake shifted by scrollX
 * and wrapped horizontally. init must run before the other two, which index the arrays it creates.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Snow {
    Random random;
    Image image;
    int width;
    // flake positions as fixed-point fractions of the layer size
    Point[] flakes;
    int[] speeds;
    int scaledWidth;
    int scaledHeight;
    public Snow(Random r) {
        random = r;
    }
    public final void render(Graphics g, int x, int y, int scrollX) {
        g.setColor(0xffffff);
        for (byte n = 0; n < flakes.length; ++n) {
            if (flakes[n].y >= 0) {
                int pixX = FixedPoint.toInt(FixedPoint.mul(flakes[n].x, scaledWidth));
                pixX -= scrollX;
                // Wraps negative positions too: with width 128, -10 becomes (-10 % 128 + 128) %
                // 128 = 118.
                pixX = (pixX % width + width) % width;
                pixX += x;
                int pixY = FixedPoint.toInt(FixedPoint.mul(flakes[n].y, scaledHeight));
                pixY += y;
                g.drawImage(image, pixX, pixY, 0);
            }
        }
    }
    public final void init(Image img, byte count, int size, int layerWidth, int layerHeight) {
        image = img;
        width = layerWidth;
        scaledWidth = FixedPoint.toFixed(layerWidth);
        scaledHeight = FixedPoint.toFixed(layerHeight);
        flakes = new Point[count];
        speeds = new int[count];
        for (byte n = 0; n < count; ++n) {
            int Xpos = Math.abs(random.nextInt()) % 65536;
            // Starting y is zero or below and render skips negative y, so each flake appears after
            // its own random delay.
            flakes[n] = new Point(Xpos, -(Math.abs(random.nextInt()) % 65536));
            speeds[n] = size;
            switch (Math.abs(random.nextInt()) % 3) {
            case 0:
                speeds[n] = FixedPoint.mul(size, 49152);
                break;
            case 1:
                speeds[n] = FixedPoint.mul(size, 32768);
                break;
            default:
                break;
            }
        }
    }
    public final void advance(int elapsed) {
        for (byte n = 0; n < flakes.length; ++n) {
            flakes[n].y += FixedPoint.mul(speeds[n], elapsed);
            // A flake past the bottom goes back to a random negative y and falls again.
            if (flakes[n].y > 65536) {
                flakes[n].y = -(Math.abs(random.nextInt()) % 65536);
            }
        }
    }
}
