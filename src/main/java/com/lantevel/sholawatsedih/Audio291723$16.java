package com.lantevel.sholawatsedih;

/**
 * Hands downloaded Shoutcast info to the activity and keeps the page of failed downloads
 */
final class Audio291723$16 implements RemoteTrackInfoTask.DownloadListener {
    final AudioItem item;

    Audio291723$16(Audio291723 ac, AudioItem item) {
        super();
        this.owner = ac;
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
	public final void onDownloadError(String webPage, int errorCode) {
		// Only error codes -3 and -1 keep the page in owner.lastBadHtml. Every other code is
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = webPage;
			break;
		default:
			break;
		}
	}

	final Audio291723 owner;
}
