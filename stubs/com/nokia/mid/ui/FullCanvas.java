package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that runs in
 * full-screen mode from the start. Not for shipping to devices, which bring their own.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Unlike Nokia's FullCanvas, this stub accepts commands rather than throwing
	 * IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
