/*
 * Loads, caches and draws the game's images onto the Graphics that DentistCanvas hands over
 * through setGraphics in each paint. Shared images such as the background, chair, boxes, power
 * bar, words, numbers and tools load once, in the constructor. Character, teeth, tear, eye and
 * tooth images are replaced per level by loadCharacter, and the main and last screens by
 * showMainScreen and showLastScreen; each of these releases the other sets first and requests
 * garbage collection. Sprite sheets are cut into equal-width tiles by loadTiles and loadTile, and
 * most draw methods check their images for null first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphical object that handles images drawing.
 */

public class SceneRenderer {

  /**
   * Screen size is read once, at construction; centred drawing uses width >> 1 and height >> 1.
   */
  private int width;
  private int height;

  private DentistCanvas canvas;
  /**
   * Set by setGraphics before drawing; every draw method uses it.
   */
  private Graphics graphics = null;
  
  /**
   * Positions are {x, y} pairs in pixels.
   */
  private final int[] chairPos = {26, 25};
  private final int[] characterPos = {14, 25};

  private final int[] powerBarPos = {112, 25};
  private final int[] boxPos = {0, 25};
  private final int[] timerPos = {75, 10};
  private final int[] hudPos = {2, 4};
  private Image mainImage = null;
  private Image backgroundImage = null;
  private Image chairImage = null;
  private Image[] boxImages = null;
  private Image[] toolImages = null;
  private Image powerBarImage = null;
  private Image blankImage = null;
  private Image characterImage = null;
  private Image[] eyesImages = null;
  private Image[] tearImages = null;
  private Image[] teethImages = null;
  private Image toothImage = null;  
  private Image[] numberImages = null;
  private Image[] wordImages = null;
  private Image lastImage = null;
  
  SceneRenderer(DentistCanvas canvas) {
    this.canvas = canvas;
    width = this.canvas.getWidth();
    height = this.canvas.getHeight();

    loadBackground();
  }

  public void clearScreen() {
    graphics.setColor(0xffffff);	
    graphics.fillRect(0, 0, width, height);
  }
  public void setGraphics(Graphics g) {
    graphics = g;
  }

  /**
   * The character and last-screen images are released before the main image is loaded, and the
   * main image is loaded only if it is not already cached.
   */
  public void showMainScreen() {
    unloadCharacter();
    unloadLastScreen();
  	if (mainImage == null) {
      mainImage = loadImage("/main.png");
    }
  }
  public void unloadMainScreen() {
    mainImage = null;
    System.gc();
  }
  
  public void showLastScreen() {
    unloadCharacter();
    unloadMainScreen();
	if (lastImage == null) {
      lastImage = loadImage("/last.png");
    }
  }
  
  public void unloadLastScreen() {
	lastImage = null;
	System.gc();  
  }
  
  /**
   * Each set loads only while null, so repeated calls reuse it; tile counts must match the sheets:
   * boxes 2, words 8, numbers 5, tools 3.
   */
  public void loadBackground() {
    
    if (backgroundImage == null) {
      backgroundImage = loadImage("/background.png");
    }
    if (chairImage == null) {
      chairImage = loadImage("/chair.png");
    }
    if (boxImages == null) {
      boxImages = loadTiles("/box.png", 2);
    }
    if (powerBarImage == null) {
      powerBarImage = loadImage("/power_bar.png");
    }
    if (wordImages == null) {
      wordImages = loadTiles("/word.png", 8);
    }
    if (numberImages == null) {
      numberImages = loadTiles("/number.png", 5);
    }
    if (toolImages == null)  {
      toolImages = loadTiles("/tool.png", 3);
    }
      
  }
  
  /**
   * Everything character-related is dropped before loading. Stage 0 takes the first half of the
   * character sheet plus tooth<damageLevel>.png when damageLevel > 0; stage 1 takes the second
   * half with tears, eyes and damageLevel teeth images. The variant argument selects the file set.
   */
  public void loadCharacter(int level, int variant, int damageLevel, int stage) {
    
	// The main screen, the last screen and the previous character are all dropped before the new
	// images load.
	unloadMainScreen();
	unloadLastScreen();
	
	unloadCharacter();
    
	
    switch (stage) {
      case 0:
        characterImage = loadTile("/character" + variant + ".png", 2, stage);
        if (damageLevel > 0) {
          toothImage = loadImage("/tooth" + damageLevel + ".png"); 
        }
        break;
      case 1:
        characterImage = loadTile("/character" + variant + ".png", 2, stage);
        tearImages = loadTiles("/tear" + variant + ".png", 2);
        eyesImages = loadTiles("/eyes" + variant + ".png", 3);         
        teethImages = loadTeeth(level, damageLevel);
        break;
    }
        
    System.gc();
    // Prints the free heap left after collection.
    System.out.println(Runtime.getRuntime().freeMemory());
  
  }
  
  public void unloadCharacter() {
    characterImage = null;
    tearImages = null;
    eyesImages = null;
    teethImages = null;
    toothImage = null;
    System.gc();
  }
  
  public void drawLastScreen() {
	if (lastImage != null) {  
	  graphics.drawImage(lastImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	} else {
      clearScreen();
	}
  }
  
  public void drawMainScreen() {
    if (mainImage != null) {  
      graphics.drawImage(mainImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
    } else {
      clearScreen();
    }
  }
  
  public void drawBackground() {
	
    if (backgroundImage != null) {
      // The image is drawn at every x from 0 to width - 1, each copy over the last. Where pixels
      // are opaque, each screen column ends up showing the image's first column, since the copy
      // starting there is the last one drawn over it.
      for (int i = 0; i < width; i += 1) {
        graphics.drawImage(backgroundImage, i, 0, Graphics.LEFT | Graphics.TOP);
      }
    }
    
    if (chairImage != null) {
      // The chair is stamped the same way at 110 offsets starting at x 26.
      int count = 110;
      for (int i = 0; i < count; i += 1) {
        graphics.drawImage(chairImage, i + chairPos[0], chairPos[1], Graphics.LEFT | Graphics.TOP);
      }
    }
    
  }

  public void drawNumber(int level) {
	  
	if (wordImages == null || numberImages == null) {
	  return;
	}
	// The number is placed relative to the word tile's width; numberImages[level - 1] covers
	// levels 1 to 5.
	int offset = wordImages[5].getWidth();  
    graphics.drawImage(wordImages[5], hudPos[0] - 8, hudPos[1] - 8 + 1, Graphics.LEFT | Graphics.TOP);    	  
    graphics.drawImage(numberImages[level - 1], hudPos[0] + offset - 15, hudPos[1], Graphics.LEFT | Graphics.TOP);
  }

  public void drawBlackout() {
	 DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
	 // 0xaa888888 is an ARGB colour, grey with alpha 0xaa, filled over the whole screen as a
	 // four-corner polygon.
	 dg.fillPolygon(new int[]{0, 0, width, width}, 0, new int[]{0, height, height, 0}, 0 , 4, 0xaa888888);
  }
    
  /**
   * answer is the tool the current step expects. With the cursor on it, word tile 6 and number tile
   * 4 show; otherwise word tile 7 and the expected tool. From 21 mistakes a warning word is drawn,
   * a second one from 25.
   */
  public void drawFace(int level, int mistakes, int answer, int cursor) {
	if (answer == cursor) {
	  if (wordImages[6] != null && numberImages[4] != null) {
  	    graphics.drawImage(wordImages[6], hudPos[0] - 8, hudPos[1] - 8 + 1, Graphics.LEFT | Graphics.TOP);
	  }
      graphics.drawImage(numberImages[4], hudPos[0] + 53 , hudPos[1], Graphics.LEFT | Graphics.TOP);
	} 
	else {
   	  if (wordImages != null && wordImages[7] != null) {
 	    graphics.drawImage(wordImages[7], hudPos[0] - 8, hudPos[1] - 8 + 1, Graphics.LEFT | Graphics.TOP);
   	  }
      // answer indexes toolImages 0..2; -1 draws no tool.
      if (answer != -1 && toolImages != null && toolImages[answer] != null) {
        graphics.drawImage(toolImages[answer], hudPos[0] + 53, hudPos[1] - 4, Graphics.LEFT | Graphics.TOP);    	  
      }
	}
    if (mistakes >= 25) {
      if (wordImages != null && wordImages[1] != null) {
	    graphics.drawImage(wordImages[1], (width >> 1), (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    else if (mistakes >= 21) {
      if (wordImages != null && wordImages[0] != null) {
        graphics.drawImage(wordImages[0], (width >> 1), (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
      }
    }      
  }

  /**
   * blink 1 bobs the character, facePhase (the mistake count) picks eyes and tears, and tooth
   * indexes teethImages, with -1 for none.
   */
  public void drawCharacter(int blink, int facePhase, int tooth) {
    int left = characterPos[0];
    int top = characterPos[1];
    
    int tear = -1;
    int eye = 0;

    if (blink == 1) {
      // The character is lowered by 5 px for 400 ms out of every 800.
      if ((System.currentTimeMillis() % 800) < 400) { 
        top = characterPos[1] + 5;
      }
      else {
        top = characterPos[1];
      }
    }

    // Above 21 the face uses eyes 2 with tears alternating every 600 ms; from 15 to 21 eyes 1 with
    // tear 0; from 8 to 14 eyes 1 and no tear; up to 7 eyes 0. For example, 18 mistakes give eyes
    // 1 and tear 0.
    if (facePhase > 21) {
      eye = 2;
      if ((System.currentTimeMillis() % 1200) < 600) { 
        tear = 1;
      }
      else {
    	tear = 0;
      }  	
    }
    else if (facePhase > 14) {
      eye = 1;
      tear = 0;
    }
    else if (facePhase > 7) {
      eye = 1;
      tear = -1;
    }
    
    if (characterImage != null) {
      graphics.drawImage(characterImage, left, top, Graphics.LEFT | Graphics.TOP);
    }
    
    // The tooth index is checked against the loaded count, which loadTeeth sets per level.
    if (tooth != -1 && teethImages != null && tooth < teethImages.length && teethImages[tooth] != null) {
      graphics.drawImage(teethImages[tooth], left + 19, top + 38, Graphics.LEFT | Graphics.TOP);
    }
    
    if (tear != -1 && tearImages != null && tearImages[tear] != null) {
      graphics.drawImage(tearImages[tear], left + 29, top + 31, Graphics.LEFT | Graphics.TOP);
    }
   
    // Eyes are drawn last, over the tooth and tear layers.
    if (eye != -1 && eyesImages != null && eyesImages[eye] != null) {
      graphics.drawImage(eyesImages[eye], left + 20, top + 21, Graphics.LEFT | Graphics.TOP);
    }
    
  }
  
  /**
   * cursor picks the highlighted box (tile 0), so -1 highlights none; value is the number of meter
   * bars.
   */
  public void drawPowerBar(int cursor, int value) {
	for (int i = 0; i < 3; i += 1) {
      if (boxImages != null) {
  	    if (i == cursor) {
          graphics.drawImage(boxImages[0], boxPos[0] - 1, boxPos[1] + i * 34, Graphics.LEFT | Graphics.TOP);
  	    } else {
          graphics.drawImage(boxImages[1], boxPos[0] - 1, boxPos[1] + i * 34, Graphics.LEFT | Graphics.TOP);
  	    }
      }
	}
    for (int i = 0; i < 3; i += 1) {
      if (toolImages != null && toolImages[i] != null) {
  	    graphics.drawImage(toolImages[i], boxPos[0] + 4, boxPos[1] + 5 + i * 35, Graphics.LEFT | Graphics.TOP);
      }
    }
    
    if (powerBarImage != null) {
  	  graphics.drawImage(powerBarImage, powerBarPos[0], powerBarPos[1], Graphics.LEFT | Graphics.TOP);
    }
    
    // Bars are 2 px high and rise 3 px apart from y powerBarPos[1] + 96, coloured by index band: 0
    // to 6 0x99cc00, 7 to 13 0xffff00, 14 to 20 0xff9900, 21 to 31 0xff0000. A value of 10 gives
    // seven bars of the first colour and three of the second, the top one at y 94.
    for (int i = 0; i < value; i += 1) {
      if (i >= 0 && i < 7) {
    	graphics.setColor(0x99cc00);
      }
      else if (i >=7 && i < 14) {
        graphics.setColor(0xffff00);
      }
      else if (i >= 14 && i < 21) {
  	    graphics.setColor(0xff9900);
      }    	    
      else if (i >= 21 && i < 32) {
   	    graphics.setColor(0xff0000);
      }
      if (i >= 0 && i < 32) {
        graphics.fillRect(powerBarPos[0] + 5, powerBarPos[1] + 96 - 3 * i, 6, 2);
      }
    }
  }
    
  /**
   * Seconds are truncated, so 29600 ms shows as 29.
   */
  public void drawTime(long time) {
    String timeLeft = Long.toString(time / 1000);
    Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(f);
    graphics.setColor(0x787896);
    graphics.drawString("Time: " + timeLeft + "s", timerPos[0], timerPos[1], Graphics.LEFT | Graphics.TOP);
  }

  public void drawTooth() {
    if (toothImage != null) {
      graphics.drawImage(toothImage, (width >> 1), (height >> 1), Graphics.VCENTER | Graphics.HCENTER);
    }
  }
  public void drawWordGood() {
	if (wordImages != null && wordImages[3] != null) {
      graphics.drawImage(wordImages[3], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}
  }
  public void drawWordGreat() {
	if (wordImages != null && wordImages[4] != null) {
      graphics.drawImage(wordImages[4], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}
  }
  public void drawWordTry() {
	if (wordImages != null && wordImages[2] != null) {
      graphics.drawImage(wordImages[2], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}
  }

  /**
   * Files numbered 1..tileCount fill indices 0..tileCount - 1, so level 3 with 4 teeth loads
   * teeth3_1.png to teeth3_4.png.
   */
  private Image[] loadTeeth(int level, int tileCount) {
    Image[] images = new Image[tileCount];
    for (int i = 1; i <= tileCount; i += 1) {
      images[i - 1] = loadImage("/teeth" + level + "_" + i + ".png");
	}   
    return images;
  }
  /**
   * Returns null when the resource cannot be read, after printing the file name and the error.
   */
  private Image loadImage(String fileName) {
    Image image = null;
    try {
      image = Image.createImage(fileName);
    }
    catch (IOException ioe) {
      System.out.println("Cannot read file: " + fileName);
      System.out.println(ioe.toString());
    }
    return image;
  }
  /**
   * Cuts the sheet into count equal columns on transparent images; for a 60 px sheet and count 3,
   * tiles are 20 px wide, and tile 2 is drawn at x -40 so its column lands at 0. Integer division
   * drops any leftover columns.
   */
  private Image[] loadTiles(String fileName, int count) {
    Image image = loadImage(fileName);
    Image dest = null;
    int width = image.getWidth() / count;
    int height = image.getHeight();
    Image[] images = new Image[count];
    for (int i = 0; i < count; i += 1) {
      dest = DirectUtils.createImage(width, height, 0x00000000);
      dest.getGraphics().drawImage(image, -i * width, 0 , Graphics.LEFT | Graphics.TOP);
      images[i] = dest;
    }
    return images;
  }
  /**
   * Same cut as loadTiles, but only tile index is kept; loadCharacter uses it to take one half of
   * a character sheet.
   */
  private Image loadTile(String fileName, int count, int index) {
    Image image =  loadImage(fileName);
    int width = image.getWidth() / count;
    Image dest = DirectUtils.createImage(width, image.getHeight(), 0x00000000);
    dest.getGraphics().drawImage(image, -index * width, 0 , Graphics.LEFT | Graphics.TOP);
    
    return dest;
  }
}
