/*
 * Checks a falling gift's countdown and a house's stack of delivered gifts, calling update and
 * deliver with explicit tick numbers instead of running a game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GiftsTest {

    /**
     * Every gift here is built with 86 and 2 and differs only in its type.
     */
    private static Countdown gift(int type) {
        Countdown gift = new Countdown(86, 2);
        gift.type = type;
        return gift;
    }

    @Test
    public void aGiftLandsOnceItHasFallenItsDistance() {
        Countdown gift = gift(0);
        for (int tick = 0; tick < 42; tick++) {
            assertEquals(0, gift.update(tick));
        }
        // With those values the test expects 0 from ticks 0 to 41, then a single 1 at tick 42 with
        // y at 86 and time holding the landing tick; after that update returns 0 and time stays
        // 42.
        assertEquals(1, gift.update(42));
        assertEquals(86, gift.y);
        assertEquals(42, gift.time);
        assertEquals(0, gift.update(43));
        assertEquals(42, gift.time);
    }

    @Test
    public void aHouseTakesItsOwnTypeOrTheFifthAndLetsTheOldestGoAfter50Ticks() {
        ItemPool house = new ItemPool(2, 12);
        house.slot = 168;
        house.baseY = 72;
        assertEquals(0, house.deliver(gift(1), 0));
        assertEquals(1, house.deliver(gift(2), 0));
        Countdown any = gift(5);
        assertEquals(2, house.deliver(any, 10));
        assertEquals(168, any.x);
        // Delivered gifts stack 6 pixels apart, so the third sits at 72 - 12 = 60.
        assertEquals(72 - 6 - 6, any.y);
        house.update(50);
        assertEquals(2, house.items.size());
        house.update(51);
        assertEquals(1, house.items.size());
        // Once a gift has left at tick 51, the type-5 gift sits one step lower, at 66.
        assertEquals(72 - 6, any.y);
        house.update(60);
        assertEquals(1, house.items.size());
    }
}
