/*
 * Wraps a SoundPool with up to 10 streams. The constructor builds the pool, loadSounds loads
 * resources by index, and playSound plays one by that index when the sound setting is on.
 * releaseSounds unloads everything and frees the pool. playSound does nothing before loadSounds or
 * after releaseSounds, because it checks for null arrays and a null pool.
 */
package com.brarato.oneway;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPlayer {
    private SoundPool soundPool;
    private int[] soundIds;
    private int[] streamIds;

    SoundPlayer(Activity activity) {
        // SoundPool.Builder and AudioAttributes exist only from API 21. Older devices use the pool
        // constructor with the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attr).build();
        } else {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }
        // While this activity is in front, the hardware volume keys adjust the music stream used
        // for playback.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    void loadSounds(Context context, int[] soundIds) {
        this.soundIds = new int[soundIds.length];
        streamIds = new int[this.soundIds.length];
        for (int i = 0; i < streamIds.length; i++) {
            // SoundPool loads asynchronously, and play on a sound that has not finished loading
            // produces no sound.
            this.soundIds[i] = soundPool.load(context, soundIds[i], 1);
            streamIds[i] = -1;
        }
    }

    void releaseSounds() {
        if (soundPool != null) {
            for (int soundId : soundIds) {
                if (soundId != -1) {
                    soundPool.unload(soundId);
                }
            }
            soundPool.release();
            soundPool = null;
        }
    }

    public void playSound(int soundIndex, float volume) {
        LevelManager progress = LevelManager.peekInstance();
        // The index is checked against streamIds, which loadSounds sizes the same as soundIds.
        if (progress.getSetting("SETTINGS_SOUND_ENABLED") && streamIds != null && soundPool != null && soundIds != null && streamIds.length > soundIndex && soundIndex >= 0) {
            // Plays with equal left and right volume, priority 1, no loop and normal rate.
            streamIds[soundIndex] = soundPool.play(soundIds[soundIndex], volume, volume, 1, 0, 1);
        }
    }
}
