package com.lantevel.sholawatsedih;

final class Audio291405$16 implements RemoteTrackInfoTask.DownloadListener {
    final Audio291405 outer;
    final AudioItem item;
    
    Audio291405$16( final Audio291405 owner, final AudioItem i ) {
        super();
        this.outer = owner;
        this.item = i;
    }
    
    @Override
    public final void onDownloadError(final String html, final int reason) {
        // -3 falls through to -1, so both keep the returned HTML. Other reasons are ignored.
        switch (reason) {
            case -3: {
            }
            case -1: {
                outer.lastBadHtml = html;
                return;
            }
        }
    }
    
    @Override
    public final void onDownloaded( final ShoutcastInfo r ) {
    	outer.showTrackInfo(item, r);
    }
}
