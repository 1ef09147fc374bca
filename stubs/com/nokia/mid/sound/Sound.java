package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API: the emulator has no speaker, so this keeps what it is
 * given and says when it plays and stops, without making a sound or decoding the tune.
 */
public class Sound {

  private int freq;
  private long duration;
  private byte[] data;
  private int gain;
  private SoundListener listener;

  public Sound(int freq, long duration) {
    init(freq, duration);
  }

  public Sound(byte[] data, int type) {
    init(data, type);
  }

  public void init(int freq, long duration) {
    this.freq = freq;
    this.duration = duration;
    this.data = null;
  }

  public void init(byte[] data, int type) {
    this.data = data;
  }

  public void setGain(int gain) {
    this.gain = gain;
  }

  public void setSoundListener(SoundListener listener) {
    this.listener = listener;
  }

  public void play(int loops) {
    if (data != null) {
      System.out.println("Sound: plays a tune of " + data.length + " bytes, gain " + gain);
    }
    else {
      System.out.println("Sound: plays " + freq + " Hz for " + duration + " ms, gain " + gain);
    }
  }

  public void stop() {
    System.out.println("Sound: stops");
  }
}
