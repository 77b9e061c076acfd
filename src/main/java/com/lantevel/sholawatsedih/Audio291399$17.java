package com.lantevel.sholawatsedih;

final class Audio291399$17
	implements TrackInfoCallback
{

	final Audio291399 this$0;
	final AudioItem val$item;
	
	Audio291399$17(Audio291399 audio291399, AudioItem audioitem)
	{
		this.this$0 = audio291399;
		val$item = audioitem;
	}

	/**
	 * Closes dialog 3, then fills the track fields from this item and the lookup result before
	 * showing dialog 2; a null result leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
