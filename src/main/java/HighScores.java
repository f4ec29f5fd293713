/*
 * Keeps a best-first table of names and scores, at most capacity entries. The table round-trips
 * through SaveData with save and load. paint draws it inside the box given to setBounds, at the x
 * positions given to setColumns. paint also computes headerY, which scroll reuses to know how many
 * rows fit, so scroll acts on the layout of the last paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScores {
    SantaGame canvas;
    int capacity;
    int textColor;
    String[] names;
    int[] scores;
    int nameWidth;
    int scroll;
    int[] columns;
    int x;
    int y;
    int width;
    int height;
    boolean showRank;
    int count;
    /**
     * A numbered value of -1 hides the rank column; any other value shows it.
     */
    public HighScores(SantaGame canvas, int capacity, int nameWidth, Font font, byte numbered) {
        textColor = 16777215;
        this.canvas = canvas;
        this.capacity = capacity;
        this.nameWidth = nameWidth;
        if (numbered == -1) {
            showRank = false;
        } else {
            showRank = true;
        }
    }
    /**
     * Finds the first slot whose score is lower, so ties go after existing equal scores, shifts
     * later entries down and writes the new pair there; when the table is full the last entry
     * drops off. Example: scores {50, 30} with capacity 2 and adding 40 gives {50, 40}; adding 30
     * instead finds no lower slot and returns false.
     */
    public final boolean addScore(String name, int score) {
        if (count == 0) {
            names = new String[1];
            names[0] = name;
            scores = new int[1];
            scores[0] = score;
            ++count;
            return true;
        }
        try {
            // Below capacity both arrays first grow by one zero or null slot at the end, which the
            // search below can then take.
            if (count < capacity) {
                oldScores = new int[count];
                System.arraycopy(scores, 0, oldScores, 0, scores.length);
                scores = new int[oldScores.length + 1];
                System.arraycopy(oldScores, 0, scores, 0, oldScores.length);
                oldNames = new String[count];
                System.arraycopy(names, 0, oldNames, 0, names.length);
                names = new String[oldNames.length + 1];
                System.arraycopy(oldNames, 0, names, 0, oldNames.length);
            }
            int rank;
            for (rank = 0; rank < scores.length && score <= scores[rank]; ++rank) {
            }

            if (rank >= scores.length) {
                return false;
            }
            for (int i = scores.length - 1; i > rank; --i) {
                names[i] = names[i - 1];
                scores[i] = scores[i - 1];
            }

            names[rank] = name;
            scores[rank] = score;
            count = count + 1 > capacity ? capacity : count + 1;
            return true;
        } catch (Exception error) {
            error.printStackTrace();
        }
        return true;
    }
    public final void paint(Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(textColor);
        headerY = y + 11 + 8;
        if (showRank) {
            g.drawString("#", columns[0], headerY, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(canvas.texts[21], columns[1], headerY, Graphics.TOP | Graphics.LEFT);
        g.drawString(canvas.texts[22], columns[2], headerY, Graphics.TOP | Graphics.LEFT);
        headerY += 16;
        g.drawLine(x, headerY - 4, x + width, headerY - 4);
        if (names == null || names.length == 0) {
            g.drawString("----------", x + (width >> 1), headerY + 10, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Rows are 11 pixels tall; as many as fit below the header are drawn, but never more
            // than there are scores.
            int visibleRows = (y + height - headerY) / 11 > scores.length ? scores.length : (y + height - headerY) / 11;
            for (row = 0; row < visibleRows; ++row) {
                rowOffset = 11 * row + 1;
                if (showRank) {
                    g.drawString("" + (1 + row + scroll), columns[0], headerY + rowOffset, Graphics.TOP | Graphics.LEFT);
                }

                g.drawString(names[row + scroll], columns[1], headerY + rowOffset, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + scores[row + scroll], columns[2], headerY + rowOffset, Graphics.TOP | Graphics.LEFT);
            }

            // The scrollbar appears only when the rows do not all fit. Example: y 0, height 100,
            // headerY 35 and 8 scores give 5 visible rows and a step of (100 - 11 - 35) / 3 = 18
            // pixels, so scroll 3 puts the thumb at 89.
            if ((y + height - headerY) / 11 < scores.length) {
                g.drawLine(x + width - 5, headerY, x + width - 5, y + height - 5 - 6);
                scrollBarY = headerY + (y + height - 5 - 6 - headerY) / (scores.length - (y + height - headerY) / 11) * scroll;
                if (scrollBarY + 5 > y + height - 5) {
                    scrollBarY = y + height - 5 - 4;
                }

                g.fillRect(x + width - 5 - 2, scrollBarY, 5, 5);
            }
        }

        g.setClip(0, 0, 128, 128);
    }
    int headerY;
    int row;
    int rowOffset;
    int scrollBarY;
    int[] oldScores;
    String[] oldNames;
    /**
     * Returns -1 for scores of zero or less and 1 while the table has free room. Otherwise it
     * returns the 0-based index of the first stored score that is lower, or -1 if none is.
     */
    public final int rankOf(int score) {
        if (score <= 0) {
            return -1;
        }
        if (count <= 0) {
            return 1;
        }
        if (count < capacity) {
            return 1;
        }
        for (int i = 0; i < scores.length; ++i) {
            if (scores[i] < score) {
                return i;
            }
        }

        return -1;
    }
    /**
     * A dir of 1 scrolls down and any other value scrolls up. The offset stays between 0 and the
     * number of rows that do not fit, for example 0 to 3 with 8 scores and 5 visible rows.
     */
    public final void scroll(int dir) {
        if (names == null || names.length <= 1) {
            return;
        }
        if ((y + height - headerY) / 11 > scores.length) {
            scroll = 0;
            return;
        }
        if (dir == 1) {
            ++scroll;
            if (scroll + (y + height - headerY) / 11 > scores.length) {
                scroll = scores.length - (y + height - headerY) / 11;
            }

            return;
        }
        --scroll;
        if (scroll < 0) {
            scroll = 0;
        }

    }
    /**
     * Reads what save wrote: the count, then for each entry a name of nameWidth characters with
     * its padding trimmed and a 4-byte score.
     */
    public final void load(SaveData sd) {
        count = sd.readInt();
        if (count == 0) {
            return;
        }
        names = new String[count];
        scores = new int[count];
        for (int i = 0; i < count; ++i) {
            names[i] = new String(sd.readString(nameWidth).trim());
            try {
                scores[i] = sd.readInt();
            } catch (Exception e) {
                System.out.println("" + e.getMessage() + "   " + e.toString());
                e.printStackTrace();
            }
        }
    }
    public final void save(SaveData sd) {
        sd.writeInt(count);
        for (int i = 0; i < count; ++i) {
            sd.writeFixedString(names[i], nameWidth);
            sd.writeInt(scores[i]);
        }
    }
    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    public final void setColumns(int[] cols) {
        columns = new int[cols.length];
        System.arraycopy(cols, 0, columns, 0, cols.length);
    }
}
