/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dalrovik.rayvnny;

import android.widget.Toast;

// Toast error on getting track information.
final class TrackInfoErrorRunnable implements Runnable {
	final Audio539352 audio;
	TrackInfoErrorRunnable(Audio539352 audio) {
		this.audio = audio;
	}
    
    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, 
	  Toast.LENGTH_LONG).show();

    }
}
