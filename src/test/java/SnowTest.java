/*
 * Checks that snowflakes start above the top, take one of three speeds, and start again above once
 * past the bottom.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class SnowTest {

    @Test
    public void flakesStartAboveFallAtThreeSpeedsAndStartAgainAbove() {
        // A fixed seed makes the flake speeds the same on every run.
        Snow snow = new Snow(new Random(1));
        snow.init(null, (byte) 60, 6553, 128, 128);
        int[] seen = new int[3];
        for (int n = 0; n < 60; n++) {
            assertTrue(snow.flakes[n].y <= 0);
            int speed = snow.speeds[n];
            // 6553 is the speed passed to init; 4914 and 3276 are three quarters and half of it.
            assertTrue(speed == 6553 || speed == 4914 || speed == 3276);
            seen[speed == 6553 ? 0 : speed == 4914 ? 1 : 2]++;
        }
        assertTrue(seen[0] > 0 && seen[1] > 0 && seen[2] > 0);
        int y = snow.flakes[0].y;
        snow.advance(6500);
        // Each advance moves a flake by its speed times the step, in 16.16.
        assertEquals(y + FixedPoint.mul(snow.speeds[0], 6500), snow.flakes[0].y);
        snow.flakes[0].y = 65500;
        snow.advance(6500);
        assertTrue(snow.flakes[0].y <= 0);
    }
}
