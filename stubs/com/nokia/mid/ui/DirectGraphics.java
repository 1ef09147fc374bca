package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: draws on a MIDP Graphics, blending by the colour's
 * alpha.
 */
public class DirectGraphics {

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /**
   * Fills the pixels whose centres lie inside the polygon (even-odd rule). They are drawn as an
   * image with alpha, which the emulator blends over what is drawn (its drawRGB does not blend).
   */
  public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
      int argbColor) {
    int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
    for (int i = 0; i < nPoints; i++) {
      left = Math.min(left, xPoints[xOffset + i]);
      right = Math.max(right, xPoints[xOffset + i]);
      top = Math.min(top, yPoints[yOffset + i]);
      bottom = Math.max(bottom, yPoints[yOffset + i]);
    }
    int width = right - left;
    int height = bottom - top;
    if (width <= 0 || height <= 0) {
      return;
    }
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      double py = top + y + 0.5;
      for (int x = 0; x < width; x++) {
        double px = left + x + 0.5;
        boolean inside = false;
        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
          double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
          double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
          if ((yi > py) != (yj > py) && px < xi + (py - yi) * (xj - xi) / (yj - yi)) {
            inside = !inside;
          }
        }
        if (inside) {
          pixels[y * width + x] = argbColor;
        }
      }
    }
    graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top,
        Graphics.LEFT | Graphics.TOP);
  }
}
