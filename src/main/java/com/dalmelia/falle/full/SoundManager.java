/*
 * Loads .ogg files from the assets into one prepared MediaPlayer each and plays, pauses and stops
 * them by file name. Each Sound entry keeps started and paused flags beside its player, and a
 * completion listener clears both when a clip ends so play can start it again. Lookups scan the
 * list in insertion order and skip entries whose player releaseAll has freed.
 */
package com.dalmelia.falle.full;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundManager {
	private Context context = null;
	List<Sound> sounds = new ArrayList<Sound>();

	SoundManager(Context c) {
		this.context = c;
	}

	/**
	 * Open or prepare failures are caught and nothing is added, so later calls for that name find
	 * no entry. Adding the same name twice gives two entries, letting two copies play at once.
	 */
	public void add(String file) {
		Log.d("logging", "load sound file: file:///android_asset/"+ file +".ogg");
		try {
			Sound sound = new Sound();
			AssetFileDescriptor afd = this.context.getAssets().openFd(file + ".ogg");
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					sound.started = false;
					sound.paused = false;
				}
			});
			sound.player = mp;
			sound.file = file;
			sounds.add(sound);
		} catch(IllegalArgumentException e) {
		} catch(IllegalStateException e) {
		} catch(IOException e) {
		}
	}

	/**
	 * Applies to every entry with that name, unlike play, stop and pause, which stop at the first
	 * match.
	 */
	public void setLoop(String file, boolean state) {
		for(Sound sound : sounds) {
			if(!sound.file.equals(file) || sound.player == null) continue;
			sound.player.setLooping(state);
		}
	}

	public void play(String file) {
		for(Sound sound : sounds) {
			if(!sound.file.equals(file) || sound.player == null) continue;
			// A clip that is already running is skipped, so a second play moves on to a duplicate
			// entry or does nothing; seekTo(0) restarts from the beginning.
			if(sound.started) continue;
			sound.player.seekTo(0);
			sound.player.start();
			sound.started = true;
			sound.paused = false;
			break;
		}
	}

	public void stop(String file) {
		for(Sound sound : sounds) {
			if(!sound.file.equals(file) || sound.player == null) continue;
			if(!sound.started) continue;
			sound.player.pause();
			sound.player.seekTo(0);
			sound.started = false;
			sound.paused = false;
			sound.player.seekTo(0);
			break;
		}
	}

	public void stopAll() {
		for(Sound sound : sounds) {
			if(sound.player == null || !sound.started) continue;
			sound.player.pause();
			sound.player.seekTo(0);
			sound.started = false;
			sound.paused = false;
			sound.player.seekTo(0);
		}
	}

	/**
	 * Frees every player; each method here skips a null player, so later calls do nothing.
	 */
	public void releaseAll() {
		for(Sound sound : sounds) {
			if(sound.player == null) continue;
			sound.player.release();
			sound.player = null;
		}
	}

	/**
	 * Only started, unpaused clips are paused, and resumeAll only restarts entries marked paused,
	 * so clips stopped in between stay silent.
	 */
	public void pauseAll() {
		for(Sound sound : sounds) {
			if(sound.player == null || !sound.started || sound.paused) continue;
			sound.player.pause();
			sound.paused = true;
		}
	}

	public void resumeAll() {
		for(Sound sound : sounds) {
			if(sound.player == null || !sound.started || !sound.paused) continue;
			sound.player.start();
			sound.paused = false;
		}
	}

	public void pause(String file) {
		for(Sound sound : sounds) {
			if(!sound.file.equals(file) || sound.player == null) continue;
			if(!sound.started || sound.paused) continue;
			sound.player.pause();
			sound.paused = true;
			break;
		}
	}

	class Sound {
		MediaPlayer player = null;
		String file = null;
		boolean started = false;
		boolean paused = false;
	}
}
