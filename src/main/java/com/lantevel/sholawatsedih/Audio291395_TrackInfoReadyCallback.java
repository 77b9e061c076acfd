/*
 * TrackInfoCallback that takes the tags read for one AudioItem, writes them into Audio291395's
 * shared trackInfo fields and opens dialog 2.
 */
package com.lantevel.sholawatsedih;

final class Audio291395_TrackInfoReadyCallback implements TrackInfoCallback
{

	final Audio291395 owner;
	final AudioItem item;

	Audio291395_TrackInfoReadyCallback(final Audio291395 audio291395, final AudioItem item) {
	this.owner = audio291395;
	this.item = item;
}

/**
 * Closes dialog 3, then fills the track fields from this item and the lookup result before showing
 * dialog 2; a null result leaves artist, album and year empty.
 */
@Override
public final void onTrackInfo(final TrackInfo trackinfo) {
	owner.removeDialog(3);
	// The reset comes first and every shown field is then assigned explicitly, so only this item's
	// values reach the dialog.
	owner.resetTrackInfo();
	owner.trackInfoTitle = item.title;
	if (trackinfo != null) {
		owner.trackInfoArtist = trackinfo.artist;
		owner.trackInfoAlbum = trackinfo.album;
		owner.trackInfoYear = trackinfo.year;
	}
	else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.updateTrackInfoViews();
	owner.showingTrackInfo = true;
	// Runs after the fields and views are filled, so prepareTrackInfoDialog sees this item's
	// values.
	owner.prepareTrackInfoDialog();
	owner.showDialog(2);
	}
		
}
