/*
 * Opens Audio291395's track info dialog 2 for one AudioItem when there is no lookup result,
 * leaving artist, album, year and the Shoutcast text blank.
 */
package com.lantevel.sholawatsedih;

final class Audio291395_TrackInfoShowRunnable implements  Runnable {
	final Audio291395 owner;
	final AudioItem item;
	
	Audio291395_TrackInfoShowRunnable(final Audio291395 audio291395, final AudioItem item) {
		this.owner = audio291395;
		this.item = item;
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description; here prepareTrackInfoDialog runs
	 * before the fields are filled.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Pushes the fields assigned just above into the views before the dialog opens.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
