/*
 * Handles a finished tag lookup for one AudioItem on Audio291723. It closes the getting-info
 * dialog, then resets and refills the owner's trackInfo fields from the item and the TrackInfo. It
 * refreshes the views, marks showingTrackInfo and shows DIALOG_TRACK_INFO_DIALOG_ID. Title and
 * description come only from the item, never from the lookup.
 */
package com.lantevel.sholawatsedih;

/**
 * Displays track info
 */
final class Audio291723_TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;

    Audio291723_TrackInfoReadyCallback(Audio291723 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

	/**
	 * {@inheritDoc}
	 * Displays track info
	 */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio291723.DIALOG_GETTING_TRACK_INFO_DIALOG_ID);

        // The reset precedes the assignments, so the explicit values below are the ones shown.
        owner.resetTrackInfo();

        // Show track info
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from a previous item do not
        // carry over.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs after updateTrackInfoViews, so the dialog is prepared from the filled fields.
        owner.prepareTrackInfoDialog();
        // Every track-info field is assigned before showDialog(2) is called.
        owner.showDialog(Audio291723.DIALOG_TRACK_INFO_DIALOG_ID);
    }

	final Audio291723 owner;
}
