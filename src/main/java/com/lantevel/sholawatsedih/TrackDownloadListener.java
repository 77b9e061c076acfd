package com.lantevel.sholawatsedih;

//A listener that is fired when a download finishes or when it fails.
final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener     
{
	final Audio291709 owner;
	final AudioItem   item;

	//Constructor.
	TrackDownloadListener(Audio291709 audio, AudioItem track)
	{
		super();

		owner = audio;
		item  = track;
	}

	//Hand the finished download to the player.
	@Override
	public final void onDownloaded(ShoutcastInfo r)
	{
		// The track is passed with the result so the owner knows which download finished.
		owner.showTrackInfo(item, r);
	}

	//Remember the message of a failed download.
	@Override
	public final void onDownloadError(String message, int code)
	{
		// Only codes -3 and -1 record the message; every other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;

		default:
			break;
		}
	}
}
