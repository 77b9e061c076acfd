package com.lantevel.sholawatsedih;

/**
 * Displays track info without album, artist, etc.
 */
final class Audio291723$18 implements Runnable {
    final AudioItem item;

    Audio291723$18(Audio291723 ac, AudioItem item) {
        super();
        this.owner = ac;
        this.item = item;
    }

	/**
	 * {@inheritDoc}
	 * Displays track info without album, artist, etc.
	 */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
        owner.showDialog(2);
    }

	final Audio291723 owner;
}
