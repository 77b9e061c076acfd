/*
 * Forwards RemoteTrackInfoTask results for one AudioItem to Audio291405.showTrackInfo. On an HTTP
 * or non-status-page failure it stores the failing url in owner.lastBadHtml.
 */
package com.lantevel.sholawatsedih;

final class Audio291405_TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
    final Audio291405 owner;
    final AudioItem item;
    
    Audio291405_TrackDownloadListener( final Audio291405 owner, final AudioItem item ) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onDownloadError(final String url, final int reason) {
        // ERROR_HTTP falls through to ERROR_NOT_STATUS_PAGE, so both keep the failed url. Other reasons are ignored.
        switch (reason) {
            case RemoteTrackInfoTask.ERROR_HTTP: {
            }
            case RemoteTrackInfoTask.ERROR_NOT_STATUS_PAGE: {
                owner.lastBadHtml = url;
                return;
            }
        }
    }
    
    @Override
    public final void onDownloaded( final ShoutcastInfo r ) {
    	// The item stored at construction travels with the result, so each lookup reports on its
    	// own item.
    	owner.showTrackInfo(item, r);
    }
}
