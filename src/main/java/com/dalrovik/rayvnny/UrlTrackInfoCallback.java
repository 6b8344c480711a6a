/*
 * Passes loaded track info to showUrlTrackInfo and keeps the failing HTML for some error codes.
 */
package com.dalrovik.rayvnny;

// Callback that receives track information loaded from a URL for an item.
final class UrlTrackInfoCallback implements UrlTrackInfoTask.Listener {
	final Audio539352 audio;
	final AudioItem item;
	UrlTrackInfoCallback(Audio539352 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfoLoaded(final UrlTrackInfo trackInfo) {
	audio.showUrlTrackInfo(item, trackInfo);
    }
    
    @Override
    public final void onTrackInfoError(final String trackInfoHtml, final int errorCode) {
	// Only codes -3 and -1 store the HTML in lastBadHtml; other codes leave it unchanged.
	switch (errorCode) {
	  case -3:
	  case -1:
	    audio.lastBadHtml = trackInfoHtml;
	    break;
          }
      }
  }
