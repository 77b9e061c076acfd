package com.lantevel.sholawatsedih;

final class Audio291399$18
	implements Runnable
{

	final Audio291399 this$0;
	final AudioItem val$item;

	Audio291399$18(Audio291399 audio291399, AudioItem audioitem)
	{
		 this.this$0 = audio291399;
		 val$item = audioitem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description; here prepareTrackInfoDialog runs
	 * before the fields are filled.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
