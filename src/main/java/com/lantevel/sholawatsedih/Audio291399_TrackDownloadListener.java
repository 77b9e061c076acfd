/*
 * Links a RemoteTrackInfoTask to Audio291399 for one AudioItem. A result goes to showTrackInfo
 * along with that item. HTTP and non-status-page errors leave their url in lastBadHtml.
 */
package com.lantevel.sholawatsedih;

/**
 * Receives the remote track info lookup for one item.
 */
final class Audio291399_TrackDownloadListener
	implements RemoteTrackInfoTask.DownloadListener
{

	final Audio291399 owner;
	final AudioItem item;

	Audio291399_TrackDownloadListener(Audio291399 audio291399, AudioItem audioitem)
	{
	 this.owner = audio291399;
	 item = audioitem;
	}

	@Override
	public final void onDownloaded(final ShoutcastInfo shoutcastInfo)
	{
		// Passes the item given at construction.
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onDownloadError(final String url, final int error)
	{
		// ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the failed url in lastBadHtml; every other code is ignored.
		switch (error)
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
