/*
 * Holds a queue of Countdown items accepted by deliver, stacked upward from baseY at column slot.
 * update drops the oldest item once more than 50 time units have passed since it was delivered.
 */
import java.util.Enumeration;
import java.util.Vector;

final class ItemPool {
    public int group;
    public int slot;
    public int baseY;
    public Vector items;
    private int spacing;
    ItemPool(int group, int spacing) {
        items = new Vector();
        this.group = group;
        this.spacing = spacing;
    }
    public final int deliver(Countdown item, long now) {
        // Only items whose type equals group or reach 4 are taken; 0 means rejected, otherwise the
        // new pool size.
        if (item.type != group && item.type < 4) {
            return 0;
        }
        item.active = true;
        item.time = now;
        items.addElement(item);
        relayout();
        return items.size();
    }
    public final void relayout() {
        int index = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements(); ++index) {
            Countdown item = (Countdown)e.nextElement();
            item.x = slot;
            // Each item sits half a spacing above the previous one: with baseY 100 and spacing 20,
            // items land at y 90, 80, 70.
            item.y = baseY - (spacing >> 1) - index * (spacing >> 1);
        }
    }
    public final void clear() {
        items.removeAllElements();
        System.gc();
    }
    public final void update(long now) {
        if (!items.isEmpty()) {
            Countdown first = (Countdown)items.elementAt(0);
            // Only the oldest item is checked, so each call removes at most one.
            if (now - first.time > 50L) {
                items.removeElement(first);
                relayout();
                System.gc();
            }
        }
    }
}
