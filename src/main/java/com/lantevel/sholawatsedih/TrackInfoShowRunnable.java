/*
 * Shows dialog 2 for a track without looked-up info: title and description come from the item, the
 * rest is blank.
 */
package com.lantevel.sholawatsedih;

final class TrackInfoShowRunnable implements Runnable
{        			
	final Audio291709 owner;
	final AudioItem   item;
	
	TrackInfoShowRunnable(Audio291709 audio, AudioItem track)
	{
		super();
		
		owner = audio;
		item  = track;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike the callback path, the dialog is prepared before the fields are filled in.
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear ="";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
