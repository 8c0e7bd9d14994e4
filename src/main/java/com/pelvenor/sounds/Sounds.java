/*
 * Loads four raw audio clips into a SoundPool when it is constructed, each keyed by one of the
 * integer constants, and plays them scaled to the music stream's current volume. The four named
 * methods log and then call playSound with their constant. onDestroy releases the pool that
 * playSound uses.
 */
package com.pelvenor.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.pelvenor.R;

import java.util.HashMap;

public class Sounds {

	private Context mContext;
	
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	
	public final int SOUND_BUTTOLO = 1;
	public final int SOUND_SHUTTER = 2;
	public final int SOUND_DEERCONTACT = 3;
	public final int SOUND_ROEDEERCALL = 4;
	
	public Sounds(Context context) {
		mContext = context;
		initSounds();
	}
	
    private Context getContext() {
    	return mContext;
    	
    }

    private void initSounds() {
    	// Set up sound effects
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        this.soundPoolMap = new HashMap<Integer, Integer>();
        // load returns the pool's own sound ID, which the map stores under our constant; loading
        // finishes asynchronously, so a play right after construction may not sound.
        this.soundPoolMap.put(SOUND_BUTTOLO, this.soundPool.load(getContext(), R.raw.buttolo, 1));
        this.soundPoolMap.put(SOUND_SHUTTER, this.soundPool.load(getContext(), R.raw.camera_click, 1));
        this.soundPoolMap.put(SOUND_DEERCONTACT, this.soundPool.load(getContext(), R.raw.deer_contact, 1));
        this.soundPoolMap.put(SOUND_ROEDEERCALL, this.soundPool.load(getContext(), R.raw.roe_deer_calls, 1));
    }
    
	public void playSound(int sound) {
		AudioManager mgr = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A ratio of current to maximum stream volume, for example 7 of 15 gives about 0.47 for
		// both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;

		// A constant with no map entry gives null, and unboxing it throws; the arguments mean
		// priority 1, no looping and normal rate.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);

	}

	public void buttolo() {
		Log.d("PelveNor", "Play buttolo");
		playSound(SOUND_BUTTOLO);		
	}

	public void shutter() {
		Log.d("PelveNor", "Play shutter");
		playSound(SOUND_SHUTTER);		
	}

	public void deerContact() {
		Log.d("PelveNor", "Play deer contact");
		playSound(SOUND_DEERCONTACT);		
	}

	public void roeDeerCall() {
		Log.d("PelveNor", "Play roe deer call");
		playSound(SOUND_ROEDEERCALL);		
	}
	
	public void onDestroy() {
		soundPool.release();
		
	}

}
