/*
 * Maps a 0 to 1 fraction onto the device's music stream volume through AudioManager, using the
 * stream maximum read once at construction.
 */
package com.aliyun.vodplayer.control;

import android.content.Context;
import android.media.AudioManager;

public class VolumeController {
	private AudioManager audioManager;
	private int maxVolume = 0;
	private Context context = null;
	
	public VolumeController(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * For example, with maxVolume 15, a percent of 0.5 gives (int)7.5 = 7.
	 */
	public void setVolume(float percent) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(percent * maxVolume), 0);
	}
	
	public float getVolume() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Reading back 7 with a maximum of 15 returns about 0.467, so a set then get need not give
		// back the same fraction.
		return volume * 1.0f / maxVolume;
	}

}
