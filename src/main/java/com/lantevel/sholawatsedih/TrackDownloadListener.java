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
	public final void onDownloaded(ShoutcastInfo info)
	{
		// The track is passed with the result so the owner knows which download finished.
		owner.showTrackInfo(item, info);
	}

	//Remember the url of a failed download.
	@Override
	public final void onDownloadError(String url, int code)
	{
		// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the url; every other code is ignored.
		switch (code)
		{
		case RemoteTrackInfoTask.ERROR_HTTP:
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;

		default:
			break;
		}
	}
}
