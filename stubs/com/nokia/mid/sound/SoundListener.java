package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API.
 */
public interface SoundListener {

  void soundStateChanged(Sound sound, int event);
}
