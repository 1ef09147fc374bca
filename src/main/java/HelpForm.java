/*
 * Shows one of three fixed help pages in a single reusable form and returns to the midlet's menu
 * on Back. showSection turns a page title into an index for showPage, which empties the form and
 * appends that page's text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {
  private DentistMIDlet midlet = null;
  private Command backCommand = null;
  private String[] sectionNames = {
      "High scores", "Instructions", "About"};

  HelpForm(DentistMIDlet midlet) {
    // The title starts empty and is set by whichever page is shown.
    super(null);
    this.midlet = midlet;

    backCommand = new Command("Back", Command.BACK, 1);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public void showSection(String sectionName) {
    int i;
    // Exact-title linear search, so an unknown name leaves i at 3, which matches no case below and
    // leaves the form empty under its old title.
    for (i = 0; i < sectionNames.length; i++) {
      if (sectionName.equals(sectionNames[i])) {
        break;
      }
    }
    showPage(i);
  }

  /**
   * Show the specified help page
   */
  public void showPage(int pageIndex) {
    // Clearing first stops text from an earlier page piling up when pages are switched.
    clearItems();
    switch (pageIndex) {
      case 0:
        setTitle("High scores");
        append("Top score: 0");
        break;
      case 1:
        setTitle("Instructions");
        append("You need to cure the decayed tooth according to the instructon on the screen. ");
        append("Your client will suffer much pain if you take the wrong action with inappropriate tool. ");
        append("When either pain index reaches its maximum or time is up, the game will be over.\n\n");
        append("2/ up - Move up to select tool\n");
        append("8/ down - Move down to select tool\n");
        append("5 - Use the tool\n");
        break;
      case 2:
        setTitle("About");
        append("Example Studio\n");
        append("Dr. Dentist \nv. 1.00\n\n");
        append("Program by Example Studio\n");
        append("(c) studio.example 2003.\n");
        append("All rights reserved.");
        break;
    }
  }

  /**
   * Clear all items in the form
   */
  private void clearItems() {
    while (size() > 0) {
      delete(0);
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (c == backCommand) {
      midlet.showMenu();
    }
  }
}
