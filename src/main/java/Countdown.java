final class Countdown {
    public boolean active;
    public int index = 0;
    public int elapsed = 0;
    public int hits;
    private int step;
    private int threshold;
    public int mark;
    public int done;
    public int phase;
    public long time;
    public Countdown(int threshold, int step) {
        hits = 0;
        mark = 0;
        done = 0;
        phase = 0;
        active = false;
        time = 0L;
        this.threshold = 0;
        this.step = 0;
        this.threshold = threshold;
        this.step = step;
    }
    /**
     * Adds step to elapsed until it reaches threshold; returns 1 only on that call, recording now
     * in time, and 0 afterwards.
     */
    public final int update(long now) {
        if (done == 0) {
            elapsed += step;
            if (elapsed >= threshold) {
                time = now;
                done = 1;
                return 1;
            }
        }
        return 0;
    }
}
