/*
 * Fills the track info fields of an Audio539352 from an AudioItem, then swaps dialog 3 for dialog
 * 2.
 */
package com.dalrovik.rayvnny;

// Shows the item's own title and description in the track info dialog.
final class ItemTrackInfoRunnable implements Runnable {
	final Audio539352 audio;
	final AudioItem item;
	ItemTrackInfoRunnable(Audio539352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void run() {
    	audio.removeDialog(3);
	audio.stopMetadataReceiver();
	audio.startMetadataReceiver();
	audio.trackInfoTitle = item.title;
	// Artist, album, year and trackInfoShoutcast are blanked so values from an earlier track don't
	// stay in the panel.
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.populateTrackInfoPanel();
	audio.showingTrackInfo = true;
	audio.showDialog(2);
    }
 
    
}
