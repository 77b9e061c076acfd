package com.lantevel.sholawatsedih;

/**
 * Receives the remote track info lookup for one item.
 */
final class Audio291395$16 implements RemoteTrackInfoTask.DownloadListener {
	final Audio291395 this$0;
	final AudioItem val$item;
	
	Audio291395$16(Audio291395 audio291395, AudioItem audioitem) {
		this.this$0 = audio291395;
		val$item = audioitem;
		}
		
	@Override
	public final void onDownloaded(final ShoutcastInfo shoutcastInfo)
		{
		this$0.showTrackInfo(val$item,shoutcastInfo);
		}
		
	@Override
	public final void onDownloadError(final String html, final int error)
		{
		// Codes -1 and -3 keep the returned HTML in lastBadHtml; -2 and any other code are
		// ignored.
		switch (error)
			{
			case -1:
				this$0.lastBadHtml = html;
				break;

			case -3: 
				this$0.lastBadHtml = html;
				break;
			
			case -2:
				break;

			}
		}
	}
