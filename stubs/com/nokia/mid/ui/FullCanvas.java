// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a Canvas that takes the whole
// screen, with no title or soft-key bar of the phone's own.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
