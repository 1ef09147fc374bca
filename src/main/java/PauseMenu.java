/*
 * Lists the pause choices and routes each one to the midlet: resume the game, open settings, or
 * reset the game screen to its intro state and then show it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class PauseMenu extends List implements CommandListener {

  private final DentistMIDlet midlet;
  private final DentistCanvas gameScreen;
  private final Command selectCommand;

  private static final String[] menuItems = {
      "Resume game", "Settings", "Back to title"};

  PauseMenu(DentistMIDlet midlet, DentistCanvas gameScreen) {
    super("Paused", List.IMPLICIT);
    this.midlet = midlet;
    this.gameScreen = gameScreen;

    for (int i = 0; i < menuItems.length; ++i) {
      append(menuItems[i], null);
    }

    selectCommand = new Command("Select", Command.OK, 1);
    addCommand(selectCommand);
    setCommandListener(this);
  }

  public void commandAction(Command c, Displayable s) {
    // The entry is matched by its text against menuItems, so the labels and these comparisons must
    // change together.
    String item = getString(getSelectedIndex());
    // Only the added Select command acts, so any other command, including the list's own implicit
    // select, does nothing.
    if (c == selectCommand) {
      if (item.equals(menuItems[0])) { //Resume
        midlet.showGame();
      }
      else if (item.equals(menuItems[1])) { //Settings
        midlet.showSettings();
      }
      else if (item.equals(menuItems[2])) { //Back to Title
        // The game screen is switched to the title before it is shown again.
        gameScreen.changeState(gameScreen.stateIntro);
        midlet.showGame();
      }
    }
  }
}
