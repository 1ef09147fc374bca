import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Plays the MIDlet in MicroEmulator's headless host at 128x128, through the keys and commands
 * the emulator hands to the current screen, and reads what the game holds and prints.
 */
public class DentistMIDletTest {

  // Canvas states, as DentistCanvas numbers them.
  private static final int INTRO = 4, MENU = 6, HIDDEN = 8, LEVEL_START = 10, COUNTDOWN = 12,
      PLAY = 14, LEVEL_CLEAR = 16, TEAR_FALL = 17, LEVEL_END = 18, FAIL = 20, FINAL = 25;
  // The key code the emulator sends for the select key.
  private static final int FIRE = -5;

  private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private static final java.util.List<Object> startScreens = new ArrayList<Object>();

  interface Check {
    boolean met() throws Exception;
  }

  @BeforeClass
  public static void startPhone() throws Exception {
    System.setProperty("java.awt.headless", "true");
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.write(b);
        printed.write(b);
      }
    }, true));
    launch("128", "128");
  }

  @Before
  public void atMenu() throws Exception {
    if (!(current() instanceof MenuList)) {
      launch("128", "128");
    }
  }

  /** Starts the MIDlet as a phone of that screen does and notes the screens until the menu. */
  private static void launch(String width, String height) throws Exception {
    final MIDlet before = MIDletBridge.getCurrentMIDlet();
    startScreens.clear();
    new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        "--resizableDevice", width, height, "DentistMIDlet"})).start();
    waitFor("the main menu", () -> {
      Object screen = MIDletBridge.getCurrentMIDlet() == before ? null : current();
      if (screen != null && !startScreens.contains(screen)) {
        startScreens.add(screen);
      }
      return screen instanceof MenuList;
    });
  }

  private static void waitFor(String what, Check check) throws Exception {
    long deadline = System.currentTimeMillis() + 30000;
    while (!check.met()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  /** Waits until the canvas is in the state and has run its entry actions. */
  private static void waitForState(final int state) throws Exception {
    waitFor("state " + state, () -> state() == state && entered());
  }

  private static void waitForScreen(final Class<?> type) throws Exception {
    waitFor(type.getName(), () -> type.isInstance(current()));
    // The emulator hides the screen it replaced only after showing the new one, as a queued
    // event; a key press would come after it, so the test waits for it too.
    final boolean[] done = {false};
    Display.getDisplay(midlet()).callSerially(() -> done[0] = true);
    waitFor("the screen change to end", () -> done[0]);
  }

  /** The states the canvas goes through, from the current one until the given one. */
  private static java.util.List<Integer> statesUntil(int last) throws Exception {
    java.util.List<Integer> seen = new ArrayList<Integer>();
    long deadline = System.currentTimeMillis() + 30000;
    while (seen.isEmpty() || seen.get(seen.size() - 1) != last) {
      assertTrue("timed out after states " + seen, System.currentTimeMillis() < deadline);
      int state = state();
      if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
        seen.add(state);
      }
      Thread.sleep(10);
    }
    return seen;
  }

  private static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static Displayable current() {
    MIDletAccess access = MIDletBridge.getMIDletAccess();
    return access == null || access.getDisplayAccess() == null ? null : display().getCurrent();
  }

  private static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  private static void setField(String name, Object value) throws Exception {
    Field f = DentistCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(canvas(), value);
  }

  private static DentistMIDlet midlet() {
    return (DentistMIDlet) MIDletBridge.getCurrentMIDlet();
  }

  private static DentistCanvas canvas() throws Exception {
    return (DentistCanvas) field(midlet(), "gameCanvas");
  }

  private static int game(String name) throws Exception {
    return ((Number) field(canvas(), name)).intValue();
  }

  private static int state() throws Exception {
    return canvas().getState();
  }

  /** Whether the canvas has run the entry actions of its state. */
  private static boolean entered() throws Exception {
    return !((Boolean) field(canvas(), "stateChanged"));
  }

  /** The tool the current step of the current level asks for, or its count of presses. */
  private static int step(String table) throws Exception {
    return ((int[][]) field(canvas(), table))[game("level") - 1][game("stepIndex")];
  }

  private static void key(int code) {
    display().keyPressed(code);
    display().keyReleased(code);
  }

  /** Presses a key on the canvas and waits until the canvas has changed the field and is done. */
  private static void press(int code, final String changes) throws Exception {
    final int before = game(changes);
    final int step = game("stepIndex");
    key(code);
    waitFor("key " + code, () -> (game(changes) != before || game("stepIndex") != step)
        && !running("keyPressed"));
  }

  private static void moveCursorTo(int tool) throws Exception {
    while (game("cursor") != tool) {
      press(Canvas.KEY_NUM8, "cursor");
    }
  }

  private static void command(String label) {
    Displayable screen = current();
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) ui).getCommand();
      if (c.getLabel().equals(label)) {
        display().commandAction(c, screen);
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + screen);
  }

  private static void select(String item) {
    List list = (List) current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(item)) {
        list.setSelectedIndex(i, true);
      }
    }
    command("Select");
  }

  /**
   * Starts a new game and waits until it is in level start or countdown: while the menu's command
   * waits for the canvas lock, a busy machine can leave it little of the level start.
   */
  private static void newGame() throws Exception {
    select("New game");
    waitFor("the game before play",
        () -> (state() == LEVEL_START || state() == COUNTDOWN) && entered());
  }

  private static void newGameToPlay() throws Exception {
    select("New game");
    waitForState(PLAY);
  }

  private static boolean printedSince(int mark, String text) {
    return printed.toString().indexOf(text, mark) >= 0;
  }

  /** Whether a thread is in that method of the canvas; run is its game loop. */
  private static boolean running(String method) {
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals("DentistCanvas") && frame.getMethodName().equals(method)) {
          return true;
        }
      }
    }
    return false;
  }

  private static byte storedSetting() throws Exception {
    RecordStore store = RecordStore.openRecordStore("GameSetting", false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record[0];
  }

  private static String text(Form form) {
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < form.size(); i++) {
      all.append(((StringItem) form.get(i)).getText());
    }
    return all.toString();
  }

  @Test
  public void startShowsDesignerLogoGameLogoThenMenu() {
    assertEquals(3, startScreens.size());
    assertTrue(startScreens.get(0) instanceof SplashCanvas);
    assertTrue(startScreens.get(1) instanceof SplashCanvas);
    List menu = (List) startScreens.get(2);
    assertEquals("Menu", menu.getTitle());
    String[] items = new String[menu.size()];
    for (int i = 0; i < items.length; i++) {
      items[i] = menu.getString(i);
    }
    assertEquals(Arrays.asList("New game", "Settings", "Instructions", "About", "Exit game"),
        Arrays.asList(items));
  }

  @Test
  public void newGamePlayedThroughFiveLevelsEndsAtTheMenu() throws Exception {
    newGame();
    waitForState(PLAY);
    assertEquals("Time: 30s", "Time: " + game("timeRemaining") / 1000 + "s");
    // 8 and down move the cursor down over the three tools, 2 and up move it up; both wrap.
    int[] keys = {Canvas.KEY_NUM8, FullCanvas.KEY_DOWN_ARROW, Canvas.KEY_NUM8, Canvas.KEY_NUM2,
        FullCanvas.KEY_UP_ARROW};
    int[] cursors = {1, 2, 0, 2, 1};
    for (int i = 0; i < keys.length; i++) {
      press(keys[i], "cursor");
      assertEquals(cursors[i], game("cursor"));
    }
    java.util.List<java.util.List<Integer>> after = Arrays.asList(
        Arrays.asList(LEVEL_CLEAR, TEAR_FALL, LEVEL_END, LEVEL_START),
        Arrays.asList(LEVEL_CLEAR, LEVEL_END, LEVEL_START),
        Arrays.asList(LEVEL_CLEAR, LEVEL_END, LEVEL_START),
        Arrays.asList(LEVEL_CLEAR, TEAR_FALL, LEVEL_END, LEVEL_START),
        Arrays.asList(LEVEL_CLEAR, LEVEL_END, FINAL, INTRO, MENU));
    for (int level = 1; level <= 5; level++) {
      waitForState(PLAY);
      assertEquals(level, game("level"));
      while (state() == PLAY) {
        moveCursorTo(step("answers"));
        int hits = game("hitCount");
        int count = step("stepCounts");
        int stepIndex = game("stepIndex");
        // A right press that does not end the step hurts: wait until it would not fail the level.
        if (hits + 1 < count && game("mistakes") >= 31) {
          Thread.sleep(10);
          continue;
        }
        press(Canvas.KEY_NUM5, "hitCount");
        boolean stepDone = hits + 1 >= count;
        assertEquals(stepDone ? 0 : hits + 1, game("hitCount"));
        assertEquals(stepDone ? stepIndex + 1 : stepIndex, game("stepIndex"));
      }
      java.util.List<Integer> expected = after.get(level - 1);
      assertEquals(expected, statesUntil(expected.get(expected.size() - 1)));
    }
    waitForScreen(MenuList.class);
  }

  @Test
  public void wrongToolsFailTheLevelThenTitleAndMenu() throws Exception {
    newGameToPlay();
    moveCursorTo((step("answers") + 1) % 3);
    int mark = printed.size();
    while (state() == PLAY) {
      press(Canvas.KEY_NUM5, "hitCount");
    }
    assertEquals(FAIL, state());
    assertTrue(printedSince(mark, "vibrates"));
    assertTrue(current() instanceof DentistCanvas);
    waitForState(INTRO);
    waitForScreen(MenuList.class);
  }

  @Test
  public void pauseMenuResumesWithTimeKeptAndGoesBackToTitle() throws Exception {
    newGameToPlay();
    key(FullCanvas.KEY_SOFTKEY1);
    waitForScreen(PauseMenu.class);
    assertEquals("Paused", current().getTitle());
    assertEquals(HIDDEN, state());
    int timeLeft = game("timeRemaining");
    Thread.sleep(1500);
    select("Resume game");
    waitForState(PLAY);
    assertTrue(current() instanceof DentistCanvas);
    assertTrue(game("timeRemaining") > timeLeft - 1000);

    key(FullCanvas.KEY_SOFTKEY2);
    waitForScreen(PauseMenu.class);
    select("Back to title");
    waitForState(INTRO);
    assertTrue(current() instanceof DentistCanvas);
    // An interruption hides the title; shown again, it goes on to the menu.
    Display.getDisplay(midlet()).setCurrent(new Form("Call"));
    waitForState(HIDDEN);
    Display.getDisplay(midlet()).setCurrent(canvas());
    waitForState(INTRO);
    waitForScreen(MenuList.class);
  }

  @Test
  public void settingsSetTheFlagsAndAreStoredOnOk() throws Exception {
    final GameSound sound = GameSound.getInstance();
    select("Settings");
    waitForScreen(SettingsForm.class);
    int mark = printed.size();
    key(FullCanvas.KEY_UP_ARROW);
    key(FIRE);
    waitFor("sound off", () -> !sound.isEffectsOn());
    assertTrue(printedSince(mark, "Sound: stops"));
    mark = printed.size();
    key(FIRE);
    waitFor("sound on", () -> sound.isEffectsOn());
    assertTrue(printedSince(mark, "Sound: plays a tune"));
    key(FullCanvas.KEY_DOWN_ARROW);
    key(FIRE);
    waitFor("vibration off", () -> !sound.isVibrationOn());
    command("OK");
    waitForScreen(MenuList.class);
    assertEquals(2, storedSetting());
    // The stored byte is what the game reads when it starts again.
    sound.setVibrationOn(true);
    sound.loadSetting();
    assertTrue(sound.isEffectsOn());
    assertFalse(sound.isVibrationOn());

    // Opened from the pause menu, OK goes back there.
    newGame();
    key(FullCanvas.KEY_SOFTKEY1);
    waitForScreen(PauseMenu.class);
    select("Settings");
    waitForScreen(SettingsForm.class);
    mark = printed.size();
    key(FullCanvas.KEY_UP_ARROW);
    key(FullCanvas.KEY_DOWN_ARROW);
    key(FIRE);
    waitFor("vibration on", () -> sound.isVibrationOn());
    assertTrue(printedSince(mark, "vibrates"));
    command("OK");
    waitForScreen(PauseMenu.class);
    assertEquals(3, storedSetting());
    select("Back to title");
    waitForScreen(MenuList.class);

    // A screen of neither 128x128 nor 176x208 offers both options.
    launch("176", "220");
    select("Settings");
    waitForScreen(SettingsForm.class);
    ChoiceGroup options = (ChoiceGroup) ((Form) current()).get(0);
    assertEquals(2, options.size());
    assertTrue(options.isSelected(0) && options.isSelected(1));
    command("OK");
    waitForScreen(MenuList.class);
    command("Exit");
    waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof DentistMIDlet));
  }

  @Test
  public void instructionsAndAboutShowTheirPageAndGoBack() throws Exception {
    String[][] pages = {{"Instructions", "5 - Use the tool"}, {"About", "All rights reserved."}};
    for (String[] page : pages) {
      select(page[0]);
      waitForScreen(HelpForm.class);
      HelpForm help = (HelpForm) current();
      assertEquals(page[0], help.getTitle());
      assertTrue(text(help).contains(page[1]));
      command("Back");
      waitForScreen(MenuList.class);
    }
    // A section it does not hold leaves the form empty under its old title.
    HelpForm help = (HelpForm) field(midlet(), "textScreen");
    help.showSection("Scores");
    assertEquals(0, help.size());
    assertEquals("About", help.getTitle());
  }

  @Test
  public void exitGameAndExitCommandEndTheMIDlet() throws Exception {
    // A game leaves its loop running behind the menu; ending the MIDlet stops it.
    newGame();
    key(FullCanvas.KEY_SOFTKEY1);
    waitForScreen(PauseMenu.class);
    select("Back to title");
    waitForScreen(MenuList.class);
    assertTrue(running("run"));
    select("Exit game");
    waitFor("the MIDlet to end",
        () -> !(MIDletBridge.getCurrentMIDlet() instanceof DentistMIDlet) && !running("run"));
    launch("128", "128");
    command("Exit");
    waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof DentistMIDlet));
  }

  @Test
  public void pauseAppStopsTheGameLoopUntilResumeAndDestroyAppStopsIt() throws Exception {
    Check stopped = () -> !running("run");
    newGameToPlay();
    MIDletBridge.getMIDletAccess().pauseApp();
    waitFor("the loop to stop", stopped);
    assertEquals(PLAY, state());
    final int timeLeft = game("timeRemaining");
    Thread.sleep(1500);
    // The phone resumes the MIDlet: the game goes on, and the pause took none of its time.
    MIDletBridge.getMIDletAccess().startApp();
    assertTrue(current() instanceof DentistCanvas);
    waitFor("the clock to go on", () -> game("timeRemaining") < timeLeft);
    assertTrue(game("timeRemaining") > timeLeft - 1000);
    assertEquals(PLAY, state());
    MIDletBridge.getMIDletAccess().destroyApp(true);
    waitFor("the loop to stop", stopped);
  }

  @Test
  public void mistakesRules() throws Exception {
    newGameToPlay();
    // Holds the clock, so that no time and no mistake is taken away until it is let go.
    setField("lastShown", System.currentTimeMillis() + 600000);
    int right = step("answers");
    moveCursorTo(right);
    press(Canvas.KEY_NUM5, "hitCount");
    assertEquals(1, game("mistakes"));
    // The press that ends the step adds nothing.
    setField("hitCount", step("stepCounts") - 1);
    press(Canvas.KEY_NUM5, "hitCount");
    assertEquals(1, game("stepIndex"));
    assertEquals(1, game("mistakes"));
    moveCursorTo((step("answers") + 1) % 3);
    press(Canvas.KEY_NUM5, "hitCount");
    assertEquals(4, game("mistakes"));
    // Let go, play takes one point away for every 400 ms or more.
    setField("lastShown", 0L);
    long letGo = System.currentTimeMillis();
    waitFor("two points taken away", () -> game("mistakes") == 2);
    assertTrue(System.currentTimeMillis() - letGo >= 400);
    // 31 is still play, above it fails.
    setField("lastShown", System.currentTimeMillis() + 600000);
    setField("mistakes", 28);
    press(Canvas.KEY_NUM5, "hitCount");
    assertEquals(31, game("mistakes"));
    assertEquals(PLAY, state());
    press(Canvas.KEY_NUM5, "hitCount");
    assertEquals(FAIL, state());
    waitForScreen(MenuList.class);
  }

  @Test
  public void timerRunsOnlyInPlayAndTimeUpFails() throws Exception {
    newGame();
    assertEquals(Integer.MAX_VALUE, game("timeRemaining"));
    // Keys act from level start on, but 5 only in play.
    DentistCanvas canvas = canvas();
    canvas.keyPressed(Canvas.KEY_NUM8);
    canvas.keyPressed(Canvas.KEY_NUM5);
    assertEquals(1, game("cursor"));
    assertEquals(0, game("hitCount"));
    waitForState(PLAY);
    // The level start and the countdown took 5 s, none of it from the 30 s of play.
    assertTrue(game("timeRemaining") > 29000);
    int mark = printed.size();
    setField("timeRemaining", 500L);
    waitForState(FAIL);
    assertTrue(printedSince(mark, "vibrates"));
    canvas.keyPressed(Canvas.KEY_NUM8);
    assertEquals(1, game("cursor"));
    waitForScreen(MenuList.class);
  }
}
