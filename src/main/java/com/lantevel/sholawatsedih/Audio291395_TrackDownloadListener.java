/*
 * Links a RemoteTrackInfoTask to one Audio291395 screen for one AudioItem. A successful lookup
 * goes to owner.showTrackInfo together with that item. A failure changes nothing but
 * owner.lastBadHtml.
 */
package com.lantevel.sholawatsedih;

/**
 * Receives the remote track info lookup for one item.
 */
final class Audio291395_TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
	final Audio291395 owner;
	final AudioItem item;
	
	Audio291395_TrackDownloadListener(Audio291395 audio291395, AudioItem audioitem) {
		this.owner = audio291395;
		item = audioitem;
		}
		
	@Override
	public final void onDownloaded(final ShoutcastInfo shoutcastInfo)
		{
		// Passes the item given at construction, so the result is shown for the item that started
		// the lookup.
		owner.showTrackInfo(item,shoutcastInfo);
		}
		
	@Override
	public final void onDownloadError(final String url, final int error)
		{
		// ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the failed url in lastBadHtml; ERROR_NETWORK and
		// any other code are ignored.
		switch (error)
			{
			case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
				owner.lastBadHtml = url;
				break;

			case RemoteTrackInfoTask.ERROR_HTTP:
				owner.lastBadHtml = url;
				break;
			
			case RemoteTrackInfoTask.ERROR_NETWORK:
				break;

			}
		}
	}
