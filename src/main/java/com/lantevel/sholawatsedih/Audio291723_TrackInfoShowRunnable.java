/*
 * Opens Audio291723's DIALOG_TRACK_INFO_DIALOG_ID for one AudioItem with only the item's title and
 * description, after closing DIALOG_GETTING_TRACK_INFO_DIALOG_ID.
 */
package com.lantevel.sholawatsedih;

/**
 * Displays track info without album, artist, etc.
 */
final class Audio291723_TrackInfoShowRunnable implements Runnable {
    final AudioItem item;

    Audio291723_TrackInfoShowRunnable(Audio291723 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

	/**
	 * {@inheritDoc}
	 * Displays track info without album, artist, etc.
	 */
    @Override
    public final void run() {
        owner.removeDialog(Audio291723.DIALOG_GETTING_TRACK_INFO_DIALOG_ID);
        owner.resetTrackInfo();
        // Runs before the fields below are assigned, so the dialog is prepared from whatever
        // resetTrackInfo left. updateTrackInfoViews then writes this item's values into the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked because these owner fields may still hold
        // values from a previously shown item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Every track-info field is assigned before showDialog(2) is called.
        owner.showDialog(Audio291723.DIALOG_TRACK_INFO_DIALOG_ID);
    }

	final Audio291723 owner;
}
