package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's full-screen canvas, which no registry serves: a MIDP 2.0 Canvas that
 * switches itself to full-screen mode, so the game gets the whole display and the raw soft-key
 * codes.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
