/*
 * Receives looked-up track info and fills the owner's fields from the item's title and description
 * and the info's artist, album and year, then closes dialog 3 and shows dialog 2.
 */
package com.lantevel.sholawatsedih;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio291709 owner;
	final AudioItem   item;

	TrackInfoReadyCallback(Audio291709 audio, AudioItem track)
	{
		super();

		owner = audio;
		item  = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		
		// A null info still opens the dialog, just with artist, album and year blanked.
		if (info!=null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum  = info.album;
			owner.trackInfoYear   = info.year;
		}
		
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum  = "";
			owner.trackInfoYear   = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
