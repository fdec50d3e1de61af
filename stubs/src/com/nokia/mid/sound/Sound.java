/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound. There is no speaker here: it
 * keeps its state, decodes no tune, and reports SOUND_STOPPED to its listener when a playing
 * sound is stopped (never from inside play).
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private SoundListener listener;
	private int gain = 255;
	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		this.state = SOUND_PLAYING;
	}

	public void stop() {
		if (this.state == SOUND_PLAYING) {
			this.state = SOUND_STOPPED;
			if (this.listener != null) {
				this.listener.soundStateChanged(this, SOUND_STOPPED);
			}
		}
	}
}
