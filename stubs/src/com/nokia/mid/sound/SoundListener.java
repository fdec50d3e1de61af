/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.sound.SoundListener.
 */
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
