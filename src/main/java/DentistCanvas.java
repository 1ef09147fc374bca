/*
 * Runs a tooth-treatment game as a state machine on a Nokia full-screen canvas. A background
 * thread, started by startThread, loops about every 100 ms. When changeState or swapState has set
 * stateChanged, the loop runs the new state's entry work once, then repaints and applies timed
 * transitions. Meanwhile keyPressed, on the UI thread, moves a three-slot tool cursor and scores
 * presses against per-level step tables. A level is passed by finishing its steps with the right
 * tools within its time limit and before mistakes exceed 31. hideNotify and showNotify park the
 * game in stateHidden and restore it, while SceneRenderer does all loading and drawing.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class DentistCanvas extends FullCanvas implements Runnable {

    /**
     * The numeric order of these states is used in comparisons: keys act only from stateLevelStart
     * up to below stateFail, and showNotify restores a hidden state only if it was stateIntro,
     * stateLevelStart or later.
     */
    public final int stateIntro = 4;
    public final int stateMenu = 6;
    public final int stateHidden = 8;
    public final int stateLevelStart = 10;
    public final int stateCountdown = 12;	
    public final int statePlay = 14;
    public final int stateLevelClear = 16;
    public final int stateTearFall = 17;
    public final int stateLevelEnd = 18;
    public final int stateFail = 20;
    public final int stateEnding = 22;
    public final int stateFinal = 25;

    /**
     * Seeded from the clock, so the step-count shuffle below differs from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());    
    private Thread gameThread = null;   
    private DentistMIDlet midlet;
    private SceneRenderer renderer;
    private GameSound sound;
    private int level = 1;
    private int phase = 0;
    private int subPhase = 0;
    private int position = 0;
    private int variant = 1;
    private int cursor = 0;
    private int previousState = stateMenu;
    private int state = stateMenu;
    private boolean stateChanged = false;
    private int hitCount = 0;
    private int stepIndex = 0;
    private int mistakes = 0;
    /**
     * Per level (index level - 1): the number of teeth images loaded for play, and one more than
     * the tooth index drawn when the level is cleared.
     */
    private int[] levelSizes = {2, 3, 4, 5, 6};
    /**
     * Per level, the tooth image number loaded for stateTearFall; a 0 skips that state and goes
     * straight to stateLevelEnd, so only levels 1 and 4 show it.
     */
    private int[] tearLevels = {2, 0, 0, 1, 0};
    /**
     * Milliseconds per level, so level 4 allows 60 s and level 5 only 20 s.
     */
    private long[] timeLimits = {30000, 30000, 45000, 60000, 20000};
    /**
     * Parallel per-level tables: step i needs stepCounts[l][i] presses of key 5 with the cursor on
     * tool answers[l][i], while teeth image positions[l][i] is shown.
     */
    private int[][] stepCounts = new int[5][];
    private int[][] answers = new int[5][];
    private int[][] positions = new int[5][];

    /**
     * Milliseconds left; Integer.MAX_VALUE marks a level whose play has not begun yet.
     */
    private long timeRemaining;
    private long lastShown;
    
    DentistCanvas(DentistMIDlet midlet) {	
	super();
        
	this.midlet = midlet;
	this.renderer = new SceneRenderer(this);        		    	
	this.sound = GameSound.getInstance();

    // Initialize step counts, answers, positions
    stepCounts[0] = new int[]{10, 10, 10, 10};
    answers[0] = new int[]{2, 0, 2, 0};
    positions[0] = new int[]{0, 0, 0, 0};
    stepCounts[1] = new int[]{10, 14, 11, 4, 6};
    answers[1] = new int[]{1, 2, 1, 2, 1};
    positions[1] = new int[]{0, 0, 1, 1, 1};
    stepCounts[2] = new int[]{13, 2, 12, 14, 5, 2, 7, 10, 8};
    answers[2] = new int[]{1, 0, 2, 1, 2, 0, 1, 2, 1};
    positions[2] = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
    stepCounts[3] = new int[]{3, 13, 2, 4, 1, 5, 20, 10, 12, 6, 8, 10, 10};
    answers[3] = new int[]{1, 2, 2, 1, 2, 1, 0, 2, 1, 2, 0, 2, 0};
    positions[3] = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3};
    stepCounts[4] = new int[]{13, 13, 13, 13, 13};
    answers[4] = new int[]{0, 0, 0, 0, 0};
    positions[4] = new int[]{0, 1, 2, 3, 4};
    // Shuffle step counts to avoid repetition
    for (int i = 0; i < stepCounts.length; i++) {
	  // Only the counts are swapped, m*2 times, so each step keeps its tool and tooth but may get
	  // another step's press count; Math.abs of a remainder by m keeps p and q within 0..m-1.
	  int m = stepCounts[i].length;
	  for (int j = 0; j < m*2; j++) {
        int p = Math.abs(random.nextInt() % m);
		int q = Math.abs(random.nextInt() % m);
		int temp = stepCounts[i][p];
		stepCounts[i][p] = stepCounts[i][q];
		stepCounts[i][q] = temp;
	  }
    }  
  }
 
  /**
   * Replacing gameThread makes any loop already running exit at its next check, since run compares
   * against its own thread.
   */
  public synchronized void startThread() {	 
    gameThread = new Thread(this);
    gameThread.start();
   }
  /**
   * The loop notices this at the top of its next cycle and returns.
   */
  public synchronized void stopThread() {
    gameThread = null;
  }
  public void run() {

    // A new loop times the current state from its own start, also where an older loop or the run
    // before a pause entered it.
    long lastTick = System.currentTimeMillis();
    long lastChange = lastTick;
    long current;
    
    Thread currentThread = Thread.currentThread();
    while (currentThread == gameThread) {
      long cycleStart = System.currentTimeMillis();
      
      current = System.currentTimeMillis();
      
      // Entry work runs once per state change, on the loop thread.
      if (stateChanged) {
        switch (state) {
          case stateFinal:
            renderer.showLastScreen();
            break;
          case stateIntro:
            renderer.showMainScreen();
            sound.playEffectData();
            break;
          case stateMenu:
            midlet.showMenu();
            break;
          case stateLevelStart:
            sound.stopEffect();
            // The sentinel lets statePlay load the full limit only after a fresh level start;
            // returning to statePlay from stateHidden keeps the time that was left.
            timeRemaining = Integer.MAX_VALUE;
            resetProgress();
            break;
          case stateTearFall:
            // The tearLevels value is passed as the tooth image number, so level 1 loads
            // tooth2.png with the first half of the character sheet.
            renderer.loadCharacter(level, variant, tearLevels[level - 1], 0);
            break;
          case statePlay:
            if (timeRemaining == Integer.MAX_VALUE) {
              timeRemaining = timeLimits[level - 1];
            }
            // Restarting the tick clock here keeps time spent in the countdown or while hidden
            // from being charged.
            lastTick = System.currentTimeMillis();
            break;
          case stateLevelEnd:
            resetProgress();
            // A damage level of 0 loads only the character half, with no tooth image.
            renderer.loadCharacter(level, variant, 0, 0);
            break;
          case stateEnding:          	
        	resetProgress();  
            break;
          case stateLevelClear:
            resetProgress();
            break;
          default:
        }
	      stateChanged = false;
	      // Every delay below is measured from this entry time.
	      lastChange = System.currentTimeMillis();
      }
      
      tick();
      repaint();
      
      switch (state) {
          case stateFinal:
              if (current >= lastChange + 5000)
                changeState(stateIntro);
              break;
          case stateIntro:
            if (current >= lastChange + 3000)
              midlet.showMenu();
            break;
          case stateLevelStart:
            if (current >= lastChange + 3000)
              changeState(stateCountdown);
            break;
          case stateCountdown:
            if (current >= lastChange + 2000)
              changeState(statePlay);
            break;
          case statePlay:
	        // Counting from lastShown as well skips time spent hidden, since showNotify sets
	        // lastShown on return.
	        int timePassed = (int) (System.currentTimeMillis() - Math.max(lastTick, lastShown));
	        // With the 100 ms cycle, time is charged in chunks of about 400 to 500 ms; a 450 ms
	        // chunk takes 450 from timeRemaining and forgives one mistake, so roughly two mistakes
	        // fade per second.
	        if (timePassed >= 400) {
              timeRemaining -= timePassed;
              lastTick = System.currentTimeMillis();
              // Decrease mistakes points with time
              if (mistakes > 0) {
  	            mistakes--;
              }
            }
						
	        if (timeRemaining <= 0) {
	          sound.vibrate();	
		      changeState(stateFail);
            }        	       	
            break;	  
          case stateLevelClear:
            // The cleared level is shown for 1.5 s before the tear fall or the level end.
            if (current >= lastChange + 1500) {
              if (tearLevels[level - 1] > 0) {
                changeState(stateTearFall);
              }
              else {
		        changeState(stateLevelEnd);
              }
            }
            break;
          case stateTearFall:
            // The sleep blocks the loop, so the frame painted above stays for 2.5 s.
            try { Thread.sleep(2500); } catch (Exception e) {}
		    changeState(stateLevelEnd);
            break;
          case stateLevelEnd:
            // After 4 s the next level loads; going past level 5, setLevel switches to stateFinal.
            if (current >= lastChange + 4000) {
              level++;
              setLevel(level);
            }
            break;
          case stateFail:
        	try { Thread.sleep(4000); } catch (Exception e) {}
            changeState(stateEnding);
            break;
          case stateEnding:
            changeState(stateIntro);
            break;
            
          default:
        }

      long cycleTime = System.currentTimeMillis() - cycleStart;
      // Pads each cycle to 100 ms. Because the sleep holds this object's lock, startThread and
      // stopThread wait until it ends.
      if (cycleTime < 100) {
        try {
          synchronized (this) {
            Thread.sleep(100 - cycleTime);
          }
        } catch (InterruptedException e) {
          System.out.println("error=" + e);
        }

      }
    }
  }

  public void keyPressed(int key) {

	// Keys act only in states 10 to 19, so the cursor can move during the level start and the
	// countdown, but key 5 scores only in statePlay.
	if (state < stateLevelStart || state >= stateFail) return;
    switch (key) {
	case KEY_DOWN_ARROW:
	case KEY_NUM8:
	  // The cursor wraps within 0..2, one slot for each of the three tool boxes.
	  cursor++;
	  if (cursor > 2) cursor = 0;
	  break;
	case KEY_UP_ARROW:
	case KEY_NUM2:
	  cursor--;
	  if (cursor < 0) cursor = 2;
	  break;
	case KEY_SOFTKEY2:
	case KEY_SOFTKEY1:
	  midlet.showPauseMenu();	 
	  break;
	case KEY_NUM5:
	  if (state != statePlay) break;
	  // err is 0 for the press that completes a step, 1 for the right tool pressed early, and 3
	  // for a wrong tool; hitCount counts every press. In a 10-press step, nine right presses add
	  // 9 and the tenth adds nothing.
	  int err = 0;
	  hitCount++;
	  if (cursor == answers[level - 1][stepIndex]) {
		sound.playBlip();
		if (hitCount >= stepCounts[level - 1][stepIndex]) {
		  hitCount = 0;
		  // Next step
		  stepIndex++;
		  // If last step, then change state
		  if (stepIndex == stepCounts[level - 1].length) {
		      changeState(stateLevelClear);
              sound.vibrate();		      
		  } else {
		      // Change position in the next step
			  position = positions[level - 1][stepIndex];
		  }		  
		} else {
		  err = 1;  
		}		
	  } else {
		err = 3;  
	  }
      mistakes += err;
      // Too many mistakes fail the level
      if (mistakes > 31) {
    	changeState(stateFail);
    	sound.vibrate();
      }
	  break;
	}
  }

  public void quit() {
	midlet.exitApp();
  }
  
  /**
   * Variants alternate 1, 2, 1, 2, 1; any other level keeps the previous variant.
   */
  private void setLevel(int level) {
	this.level = level;
	switch (level) {
	  case 1:
	    variant = 1;
	    break;
	  case 2:
	    variant = 2;
	    break;
	  case 3:
	    variant = 1;
	    break;
	  case 4:
	    variant = 2;
	    break;
	  case 5:
	    variant = 1;
	    break;
	  default:
	}
           
	// Stage 1 loads levelSizes teeth images for the level; level 6 ends the game instead.
	if (level <= 5) {  
	  renderer.loadCharacter(this.level, variant, levelSizes[this.level - 1], 1);	           		  
	  changeState(stateLevelStart);
	} else  
	{
	  changeState(stateFinal);
	}
  }
  
  private void tick() {  
   }
  
  /**
   * Draws the background first, then the layers for the current state.
   */
  public void paint(Graphics g) {
    renderer.setGraphics(g);
    renderer.drawBackground();
    switch (state) {
      case stateFinal:
        renderer.drawLastScreen();
        break;
      case stateIntro:
        renderer.drawMainScreen();
        break;
      case stateLevelStart:
        renderer.drawNumber(level);
        renderer.drawCharacter(0, 0, 0);
        renderer.drawPowerBar(-1, 0);
        renderer.drawWordGood();
        break;
      case stateCountdown:
        renderer.drawNumber(level);
        renderer.drawCharacter(0, 0, 0);
        renderer.drawPowerBar(-1, 0);
        renderer.drawWordGreat();
        break;        
      case statePlay:
    	// The guard keeps stepIndex inside the level's tables while a step count is at its end.
    	if (stepIndex < answers[level - 1].length) {
          renderer.drawCharacter(0, mistakes, positions[level - 1][stepIndex]);
    	  renderer.drawFace(level, mistakes, answers[level - 1][stepIndex], cursor);
        }
        renderer.drawPowerBar(cursor, mistakes);
        renderer.drawTime(timeRemaining);
        break;
      case stateLevelClear:
        renderer.drawNumber(level);
        renderer.drawCharacter(0, mistakes, levelSizes[level - 1] - 1);
        renderer.drawPowerBar(-1, 0);
        break;
      case stateTearFall:
        renderer.drawNumber(level);
        renderer.drawPowerBar(-1, 0);
        renderer.drawTooth();
        break;
      case stateLevelEnd:
        renderer.drawNumber(level);
        renderer.drawCharacter(1, mistakes, -1);
        renderer.drawPowerBar(-1, 0);
        break;
      case stateFail:
        renderer.drawNumber(level);
        // The fail screen always draws the face with 30 mistakes and the bar with 31, whatever the
        // actual count.
        renderer.drawCharacter(0, 30, positions[level - 1][stepIndex]);
        renderer.drawPowerBar(cursor, 31);
        renderer.drawBlackout();
        renderer.drawWordTry();
        break;
      case stateEnding:
    	renderer.clearScreen();  
        break;
    }
  }

  /**
   * Exchanges the current and previous states and flags the change, so the loop reruns the
   * restored state's entry work.
   */
  public void swapState() {
	int temp = state;
	state = previousState;
	previousState = temp;
	stateChanged = true;
  }
  public void changeState(int newState) {
    previousState = state;
    state = newState;
    stateChanged = true;
    System.out.println("previous: " + previousState);
    System.out.println("current: " + state);
  }
  /**
   * No stateChanged here, so the loop does not run the menu entry, which would call showMenu
   * again.
   */
  public void reset() {
    previousState = stateMenu;
    state = stateMenu;
  }
  public int getState() {
    return state;
  }
  /**
   * A game left in, for example, statePlay (14) becomes stateHidden (8), with 14 kept in
   * previousState.
   */
  protected void hideNotify() {
    super.hideNotify();
    if (state != stateMenu && state != stateHidden) {
      changeState(stateHidden);
    }
  }

  protected void showNotify() {
    super.showNotify();
    lastShown = System.currentTimeMillis();
    // Continuing that example, previousState 14 is at least stateLevelStart, so swapState restores
    // state 14; a hidden menu is not restored.
    if (previousState >= stateLevelStart || previousState == stateIntro) {
      swapState();
    }
  }  
  /**
   * Progress is cleared and level 1 is loaded and set to stateLevelStart before the new loop
   * thread begins.
   */
  public void restart() {
    resetProgress();
	setLevel(1);
    startThread();
  }
  
  public void resetProgress() {
    cursor = 0;
    hitCount = 0;
    stepIndex = 0;
    mistakes = 0;
  }
}
