/*
 * Shows checkboxes for sound and, on some screens, vibration, applying each tick to GameSound at
 * once. The constructor picks the options from the screen size and preloads the boxes.
 * itemStateChanged compares the new ticks with the last known ones to find the changed box, then
 * switches and previews that setting. OK saves and returns to the pause or main menu.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public class SettingsForm
    extends Form
    implements CommandListener, ItemStateListener {

  private DentistMIDlet midlet = null;
  private DentistCanvas gameScreen = null;
  /**
   * Declared before initialFlags because field initialisers run in order and initialFlags reads
   * from it.
   */
  private GameSound sound = GameSound.getInstance();

  private String[] options = {
      "Sound", "Vibration"};

  private ChoiceGroup optionGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
  private Command okCommand = new Command("OK", Command.BACK, 1);

  private boolean[] initialFlags = {
      sound.isEffectsOn(), sound.isVibrationOn()};
  private boolean[] selectedFlags;

  SettingsForm(DentistMIDlet midlet, DentistCanvas gameScreen) {
    super("Settings");
    this.midlet = midlet;
    this.gameScreen = gameScreen;

    int w = gameScreen.getWidth();
    int h = gameScreen.getHeight();
    // 176x208 screens get the Sound option alone. 128x128 and any other screens offer both.
    if (w == 128 && h == 128) {
      options = new String[] {"Sound", "Vibration"};
      initialFlags = new boolean[] {
          sound.isEffectsOn(), sound.isVibrationOn()};
    }
    else if (w == 176 && h == 208) {
      options = new String[] {"Sound"};
      initialFlags = new boolean[] {sound.isEffectsOn()};
    }

    // Sized from the chosen options so getSelectedFlags fills one flag per box.
    selectedFlags = new boolean[options.length];
    for (int i = 0; i < options.length; i++) {
      optionGroup.append(options[i], null);
    }

    this.append(optionGroup);
    optionGroup.setSelectedFlags(initialFlags);

    addCommand(okCommand);
    setCommandListener(this);
    setItemStateListener(this);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      // Changes already took effect in itemStateChanged, so this only writes them to the record
      // store.
      sound.saveSetting();
      // A hidden game returns to the pause menu; any other state returns to the menu.
      if (gameScreen.getState() == gameScreen.stateHidden) {
        midlet.showPauseMenu();
      }
      else {
        midlet.showMenu();
      }
    }
  }

  public void itemStateChanged(Item item) {
    int i = -1;
    boolean flag;

    if (item instanceof ChoiceGroup) {
      ( (ChoiceGroup) item).getSelectedFlags(selectedFlags);
      for (int j = 0; j < selectedFlags.length; j++) {
        // Example: the last known flags are {true, true} and the user unticks Vibration, so the
        // selected flags become {true, false}, the XOR differs at index 1, and vibration is turned
        // off.
        if (selectedFlags[j] ^ initialFlags[j]) {
          i = j;
          break;
        }
      }

      // Stores the current ticks so the next change is compared against them.
      System.arraycopy(selectedFlags, 0, initialFlags, 0, selectedFlags.length);
      flag = selectedFlags[i];

      switch (i) {
        case 0: {
          sound.setEffectsOn(flag);
          if (flag) {
            sound.playEffectData();
          }
          else {
            sound.stopEffect();
          }
          break;
        }
        case 1: {
          sound.setVibrationOn(flag);
          if (flag){
            sound.vibrate();
          }
          break;
        }
      }
    }
  }
}
