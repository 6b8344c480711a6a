/*
 * Fills the track info fields of an Audio539352 from an AudioItem plus any local track info, then
 * swaps dialog 3 for dialog 2.
 */
package com.dalrovik.rayvnny;

// Callback that shows the local track information of an item in the
//  track info dialog.
final class LocalTrackInfoCallback implements LocalTrackInfoListener {
	final Audio539352 audio;
	final AudioItem item;
	LocalTrackInfoCallback(Audio539352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onLocalTrackInfo(final LocalTrackInfo localInfo) {
    	audio.removeDialog(3);
	audio.stopMetadataReceiver();

	audio.trackInfoTitle = item.title;
	// With null localInfo, artist, album and year become empty strings.
	if (localInfo != null) {
	    audio.trackInfoArtist = localInfo.artist;
	    audio.trackInfoAlbum = localInfo.album;
	    audio.trackInfoYear = localInfo.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.populateTrackInfoPanel();
	audio.showingTrackInfo = true;
	// The metadata receiver restarts only after the panel is filled.
	audio.startMetadataReceiver();
	audio.showDialog(2);
    }
 
    
}
