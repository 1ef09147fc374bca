package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API: a Canvas that takes the whole screen, with the key codes
 * the emulator sends for the arrows and the two soft keys.
 */
public abstract class FullCanvas extends Canvas {

  public static final int KEY_UP_ARROW = -1;
  public static final int KEY_DOWN_ARROW = -2;
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
