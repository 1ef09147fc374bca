/*
 * Loads one image from a resource path when created and draws it centred on a full-screen canvas,
 * and releaseResources drops the references once the splash is done.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas {

  private String imagePath = null;
  private Image image = null;
  private int screenWidth;
  private int screenHeight;
  private DentistMIDlet midlet = null;

  SplashCanvas(DentistMIDlet midlet, String imagePath) {
    // Read once here, so paint centres on the size at construction.
    screenWidth = getWidth();
    screenHeight = getHeight();

    this.midlet = midlet;
    this.imagePath = imagePath;

    try {
      if (image == null) {
        image = Image.createImage(imagePath);
      }
    }
    catch (Exception e) {
      // On failure image stays null and paint draws nothing.
      System.out.println("[CANVAS] Error loading image: " + imagePath);
      System.out.println(e);
    }
  }

  protected void paint(Graphics gc) {
    if (image != null) {
      gc.drawImage(image, screenWidth / 2, screenHeight / 2,
                   Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public void releaseResources() {
    this.imagePath = null;
    this.image = null;
    this.midlet = null;
  }
}
