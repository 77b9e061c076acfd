/*
 * Opens Audio291399's DIALOG_TRACK_INFO for one AudioItem with only its title and description,
 * after closing DIALOG_GETTING_TRACK_INFO.
 */
package com.lantevel.sholawatsedih;

final class Audio291399_TrackInfoShowRunnable
	implements Runnable
{

	final Audio291399 owner;
	final AudioItem item;

	Audio291399_TrackInfoShowRunnable(Audio291399 audio291399, AudioItem audioitem)
	{
		 this.owner = audio291399;
		 item = audioitem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; here prepareTrackInfoDialog runs
	 * before the fields are filled.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(Audio291399.DIALOG_GETTING_TRACK_INFO);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed from the fields just set, although the dialog was prepared
		// before those fields changed.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio291399.DIALOG_TRACK_INFO);
	}
}
