// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what this game
// uses. A FullCanvas is a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also defines soft-key constants and rejects commands; this stub does neither.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
