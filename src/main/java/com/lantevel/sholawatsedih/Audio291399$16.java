package com.lantevel.sholawatsedih;

/**
 * Receives the remote track info lookup for one item.
 */
final class Audio291399$16
	implements RemoteTrackInfoTask.DownloadListener
{

	final Audio291399 this$0;
	final AudioItem val$item;

	Audio291399$16(Audio291399 audio291399, AudioItem audioitem)
	{
	 this.this$0 = audio291399;
	 val$item = audioitem;
	}

	@Override
	public final void onDownloaded(final ShoutcastInfo shoutcastInfo)
	{
		this$0.showTrackInfo(val$item, shoutcastInfo);
	}

	@Override
	public final void onDownloadError(final String result, final int error)
	{
		// Codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is ignored.
		switch (error)
		{
		case -3:
		case -1:
			this$0.lastBadHtml = result;
			break;
		default:
			break;
		}
	}
}
