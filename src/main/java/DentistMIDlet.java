import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DentistMIDlet extends MIDlet {
   
	// Main menu
	private MenuList menuList;
	// Settings screen
	private SettingsForm settingsScreen;
	// Instructions and about text
	private HelpForm textScreen;
	// Shown by the soft keys during the game
	private PauseMenu pauseMenu;
	// Main game canvas
	private DentistCanvas gameCanvas;
    // To play sounds
	private GameSound soundPlayer;
	// Designer logo
    private String coLogoPath = "/co_logo.png";
    // Game logo
    private String mainLogoPath = "/main.png";

    /**
     * The canvas is built first because the menu, settings and pause screens all take it.
     */
    public DentistMIDlet() {
  	  soundPlayer = GameSound.getInstance();
      gameCanvas = new DentistCanvas(this);
      menuList = new MenuList(this, gameCanvas);
      settingsScreen = new SettingsForm(this, gameCanvas);
      textScreen = new HelpForm(this);
      pauseMenu = new PauseMenu(this, gameCanvas);
  	}
  	
    /**
     * Each logo call blocks in Thread.sleep, so the designer logo stays about 2 s and the game
     * logo about 3 s before the menu appears. A resume keeps the current screen instead, and
     * starts the game loop again unless the canvas is at the menu.
     */
    protected void startApp() throws MIDletStateChangeException {
      if (Display.getDisplay(this).getCurrent() != null) {
        if (gameCanvas.getState() != gameCanvas.stateMenu) {
          gameCanvas.startThread();
        }
        return;
      }
      
      // Show designer logo
      showCoLogo();
      // Start sound playback
      soundPlayer.playEffectData();
      
      // Show game logo
      showMainLogo();
      // Show main menu 
      showMenu();
  	
    }
  
  	/**
  	 * Clearing the canvas thread reference makes its run loop end on its next check.
  	 */
  	protected void pauseApp() {
  	  if (gameCanvas != null) {
  	  	gameCanvas.stopThread();
  	    }
  	}
  
  	protected void destroyApp(boolean unconditional) {
   	  if (gameCanvas != null) {
   	  	gameCanvas.stopThread();
       }
  	}
  	
  	/**
  	 * quit the game
  	 */
  	void exitApp() {
        // Stops the game thread before the platform is told the MIDlet is gone.
        destroyApp(false);
        notifyDestroyed();
  	}
  	
    // Set logo, image displaying method
    public void showCoLogo() { showLogo(coLogoPath, 2000); }
    public void showMainLogo()  { showLogo(mainLogoPath, 3000); }
    /**
     * Exceptions, including an interrupted sleep, are only printed; the caller goes on to the next
     * screen either way.
     */
    public void showLogo(String path, long pause) {
      try {
        SplashCanvas splash = new SplashCanvas(this, path);
    	// showing the logo screen
        Display.getDisplay(this).setCurrent(splash);
        Thread.sleep(pause);

        // Drops the splash images once shown so their memory can be collected before the next
        // screen loads.
        splash.releaseResources();
        splash = null;
        System.gc();
        
      } catch (Exception exception) {
        System.out.println("Exception in showLogo()");
        System.out.println(exception.toString());
      }
    }
    
    /**
     * Puts the canvas back in the menu state, without running entry actions, before the list is
     * shown.
     */
    public void showMenu() {
      if (menuList != null) {
    	gameCanvas.reset();
    	Display.getDisplay(this).setCurrent(menuList);
      }
    }
    
    public void showSettings() {
      if (settingsScreen != null) {
        Display.getDisplay(this).setCurrent(settingsScreen);
      }
    }
    
    public void showInstructions() {
      if (textScreen != null) {
        textScreen.showSection("Instructions");
        Display.getDisplay(this).setCurrent(textScreen);
      }
    }
    
    public void showAbout() {
      if (textScreen != null) {
        textScreen.showSection("About");
        Display.getDisplay(this).setCurrent(textScreen);
      }
    }
    
    public void showPauseMenu() {
      if (pauseMenu != null) {
        Display.getDisplay(this).setCurrent(pauseMenu);
      }
    }    

    public void showGame() {
      if (gameCanvas != null) {
    	Display.getDisplay(this).setCurrent(gameCanvas);	
      }
    }

}
