package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API: the emulator has no vibrator, so this only says it
 * vibrates.
 */
public class DeviceControl {

  public static void startVibra(int freq, long duration) {
    System.out.println("DeviceControl: vibrates at " + freq + "% for " + duration + " ms");
  }
}
