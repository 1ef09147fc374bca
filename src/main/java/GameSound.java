/*
 * Keeps the game's sound and vibration switches, stores them as one byte in a record store, and
 * plays a fixed sample, a short tone and a vibration as those switches allow. getInstance hands
 * out one object and loads the saved switches the first time. The switches and Sound objects are
 * static, so every caller shares them. Settings screens flip the switches with the setters,
 * preview them with playEffectData or vibrate, and persist them with saveSetting.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

class GameSound
    implements SoundListener {

  private static GameSound instance = null;
  private static boolean effectsOn = true;
  private static boolean vibrationOn = true;
  private static Random random = new Random();
  /**
   * Reused for every tone, because playTone re-initialises it, so the 900 Hz, 300 ms values from
   * the constructor are only a starting state.
   */
  private static Sound tone = null;
  private static Sound effectSound = null;
  private static final byte[] effectData = {2, 74, 58, 64, 4, 1, -1, 30, -93,
      72, 54, -123, -106, 66, -116, 32, -46, 22, 85, 10, 44, -123,
      -111, 65, 52, 40, -86, 11, 33, 100, 74, -94, 36, 32, -124,
      -102, 105, 8, 40, -101, 72, 64, -77, 72, 64, -85, 72, 81,
      38, 26, 66, 10, 34, -46, 16, 73, -122, -112, -126, -119, -76,
      -124, 18, 109, -92, 32, -94, 109, 33, 2, -51, 33, 2};
  protected GameSound() {
    tone = new Sound(900, 300);
  }

  public static synchronized GameSound getInstance() {
    if (instance == null) {
      instance = new GameSound();
      instance.loadSetting();
    }
    return instance;
  }

  public void setVibrationOn(boolean onOff) {
    vibrationOn = onOff;
  }

  public boolean isVibrationOn() {
    return vibrationOn;
  }

  public void setEffectsOn(boolean onOff) {
    effectsOn = onOff;
  }

  public boolean isEffectsOn() {
    return effectsOn;
  }

  public void soundStateChanged(Sound s, int state) {

  }

  public void loadSetting() {
    RecordStore setting = null;
    try {
      setting = RecordStore.openRecordStore("GameSetting", true);
      /*Save sound option, vibration option:
       * index 0 - setting var
       * hex 2 dec 2: 00000010: Sound option
       * hex 1 dec 1: 00000001: Vibration option
       * hex 3: 00000011
       */
      byte[] data = setting.getRecord(1);
      // Example: a stored byte of 2 turns effects on and vibration off, and 3 turns both on.
      effectsOn = (data[0] & 2) == 2;
      vibrationOn = (data[0] & 1) == 1;
      setting.closeRecordStore();
    }
    catch (InvalidRecordIDException e) {
      System.out.println("Create new record for game setting");
      // There is no record 1 yet, so the current switches (true by default) are written as the
      // first record, which gets ID 1.
      saveSetting();
      // Closes the handle opened above, since saveSetting opens and closes its own.
      try { setting.closeRecordStore(); } catch (Exception e2) {}
    }
    catch (Exception e) {
      System.out.println("Exception in game effect - loadSetting()");
      System.out.println(e.toString());
    }
    setting = null;
    System.gc();
  }

  public void saveSetting() {
    RecordStore setting = null;
    try {
      setting = RecordStore.openRecordStore("GameSetting", true);
      byte[] data = new byte[] {
          0};

      if (effectsOn) {
        data[0] += 2;
      }
      if (vibrationOn) {
        data[0] += 1;
      }
      // A next ID above 1 means a record was already added, so record 1 is overwritten rather than
      // a second record being added.
      if (setting.getNextRecordID() > 1) {
        setting.setRecord(1, data, 0, data.length);
      }
      else {
        setting.addRecord(data, 0, data.length);
      }
      setting.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("Exception in game effect - saveSetting()");
      System.out.println(e.toString());
    }
    setting = null;
    System.gc();
  }

  private void playEffect(byte[] effect, int maxVolume, int loopCount) {
    try {
      if (effectSound == null) {
        // Format 1 is the Sound API's tone-sequence format, and the object is created even when
        // effects are off.
        effectSound = new Sound(effect, 1);
        effectSound.setSoundListener(this);
      }
      if (effectsOn) {
        effectSound.init(effect, 1);
        effectSound.setGain(maxVolume);
        effectSound.play(loopCount);
      }
    }
    catch (Exception e) {
      System.out.println("Exception in GameEffect.class method playSound()");
      System.out.println(e.toString());
    }
  }

  /**
   * Not gated by the effects switch, and gain 255 is the top of the range.
   */
  private void playTone(int freq, long millis) {
    try {
      tone.init(freq, millis);
      tone.setGain(255);
      tone.play(1);
    }
    catch (Exception e) {
      System.out.println("Exception in GameEffect.class method playSingleFreqSound()");
      System.out.println(e.toString());
    }
  }

  public void stopEffect() {
    if (effectSound != null) {
      effectSound.stop();
    }
  }

  public void playEffectData() {
    playEffect(effectData, 30, 1);
  }

  public void playBlip() {
    // nextInt can be negative, so the offset runs from -24 to 24 and the pitch from 326 to 374 Hz,
    // for 200 ms.
    playTone(350 + random.nextInt() % 25, 200);
  }

  public void vibrate() {
    try {
      if (vibrationOn) {
        // Level 100 is the top of the vibration range and lasts 200 ms, and any failure is
        // ignored.
        DeviceControl.startVibra(100, 200);
      }
    }
    catch (Exception e) {

    }
  }
}
