/**
 * Mutable pair of int coordinates; the empty constructor leaves both zero.
 */
public final class Point {
    int x;
    int y;
    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
    public Point() {
    }
}
