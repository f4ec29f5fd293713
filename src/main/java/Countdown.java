final class Countdown {
    public boolean active;
    public int x = 0;
    public int y = 0;
    public int type;
    private int step;
    private int threshold;
    public int column;
    public int done;
    public int phase;
    public long time;
    public Countdown(int threshold, int step) {
        type = 0;
        column = 0;
        done = 0;
        phase = 0;
        active = false;
        time = 0L;
        this.threshold = threshold;
        this.step = step;
    }
    /**
     * Adds step to y until it reaches threshold; returns 1 only on that call, recording now
     * in time, and 0 afterwards.
     */
    public final int update(long now) {
        if (done == 0) {
            y += step;
            if (y >= threshold) {
                time = now;
                done = 1;
                return 1;
            }
        }
        return 0;
    }
}
