/*
 * Shows the main menu as an implicit List and routes each choice to the MIDlet or the game canvas.
 * commandAction matches the selected item's text against MENU_ITEMS, so the labels and the
 * comparisons come from the same array. Both the Exit command and the Exit game item end the app
 * through the canvas's quit.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Main menu list; the user selects one of the items
 * by scrolling up/down and pressing the Select button
 */

public class MenuList extends List implements CommandListener {

    private final DentistMIDlet midlet;
    private final DentistCanvas gameCanvas;

    private final Command selectCommand;
    private final Command exitCommand;

    /**
     * The order here is the order shown; commandAction compares against these same entries by
     * index.
     */
    private static final String MENU_ITEMS[] = { "New game", "Settings", "Instructions", "About", "Exit game" };
    
    MenuList(DentistMIDlet midlet, DentistCanvas gameCanvas) {
  	  
      super("Menu", Choice.IMPLICIT);
  	
      this.midlet = midlet;
  	  this.gameCanvas = gameCanvas;
  	 	  	  
  	  for (int i = 0; i < MENU_ITEMS.length; i++) {
  	    this.append(MENU_ITEMS[i], null);
  	  }
  	  
  	  selectCommand = new Command("Select", Command.OK, 1);
  	  exitCommand = new Command("Exit", Command.EXIT, 1);

      addCommand(selectCommand);
  	  addCommand(exitCommand);

      setCommandListener(this);
    
    }

    public void commandAction(Command c, Displayable s) {
    	 
    	// The selection is read when a command arrives, so both commands see the item under the
    	// highlight.
    	String selected = this.getString(this.getSelectedIndex());
    	
        if (c == selectCommand) {
       	  // The canvas is made current first; restart then loads level 1 and starts the game
       	  // thread.
       	  if (selected.equals(MENU_ITEMS[0])) {
      	    midlet.showGame();
      	    gameCanvas.restart();
          }  
          else if (selected.equals(MENU_ITEMS[1])) {
            midlet.showSettings();
          }
		  else if (selected.equals(MENU_ITEMS[2])) {
		    midlet.showInstructions();
	      }	
		  else if (selected.equals(MENU_ITEMS[3])) {
		    midlet.showAbout();
	      }	
		  else if  (selected.equals(MENU_ITEMS[4])) {
		    gameCanvas.quit();
		  }
	    }
        else if (c == exitCommand) {
          System.out.println("Selected R");
          gameCanvas.quit();
        } 
    
    }  
}
