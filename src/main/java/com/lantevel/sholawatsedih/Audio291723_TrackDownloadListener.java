/*
 * Links a RemoteTrackInfoTask lookup to Audio291723 for one AudioItem. A result goes to
 * owner.showTrackInfo together with that item. ERROR_HTTP and ERROR_NOT_STATUS_PAGE record the url
 * in owner.lastBadHtml.
 */
package com.lantevel.sholawatsedih;

/**
 * Hands downloaded Shoutcast info to the activity and keeps the page of failed downloads
 */
final class Audio291723_TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final AudioItem item;

    Audio291723_TrackDownloadListener(Audio291723 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

	/**
	 * {@inheritDoc}
	 * Passes the downloaded Shoutcast info to the activity
	 */
    @Override
    public final void onDownloaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep the failed url in owner.lastBadHtml. Every other code is
		// ignored.
		switch (errorCode) {
		case RemoteTrackInfoTask.ERROR_HTTP:
		case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

	/**
	 * Set once in the constructor; it is declared after the methods that read it.
	 */
	final Audio291723 owner;
}
