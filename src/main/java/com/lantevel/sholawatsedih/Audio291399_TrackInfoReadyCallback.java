/*
 * TrackInfoCallback for one AudioItem on Audio291399. It closes the getting-info dialog and fills
 * the owner's trackInfo fields: title and description come from the item, artist, album and year
 * from the result. It then shows DIALOG_TRACK_INFO.
 */
package com.lantevel.sholawatsedih;

final class Audio291399_TrackInfoReadyCallback
	implements TrackInfoCallback
{

	final Audio291399 owner;
	final AudioItem item;
	
	Audio291399_TrackInfoReadyCallback(Audio291399 audio291399, AudioItem audioitem)
	{
		this.owner = audio291399;
		item = audioitem;
	}

	/**
	 * Closes dialog 3, then fills the track fields from this item and the lookup result before
	 * showing dialog 2; a null result leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(Audio291399.DIALOG_GETTING_TRACK_INFO);
		// The reset comes first and each shown field is then assigned, so nothing from an earlier
		// track remains.
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio291399.DIALOG_TRACK_INFO);
	}
}
