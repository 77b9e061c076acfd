/*
 * Callback for one AudioItem on Audio291405 that turns a TrackInfo result into the owner's
 * trackInfo fields and opens track info dialog 2. Title and description come from the item, and
 * artist, album and year from the result. The steps run in this order: reset, fill, update views,
 * mark as showing, prepare, show.
 */
package com.lantevel.sholawatsedih;

final class Audio291405_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio291405 owner;
    final AudioItem item;
    
    Audio291405_TrackInfoReadyCallback( final Audio291405 owner, final AudioItem item ) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo( final TrackInfo info ) {
        // Removes dialog 3 before dialog 2 is shown. A null info blanks artist, album and year so
        // the previous track's values do not show.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if ( info != null ) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Runs after every field is filled, so the dialog is prepared from this item's values.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
