package com.lantevel.sholawatsedih;

final class Audio291405$17 implements TrackInfoCallback {
    final Audio291405 outer;
    final AudioItem item;
    
    Audio291405$17( final Audio291405 owner, final AudioItem i ) {
        super();
        this.outer = owner;
        this.item = i;
    }
    
    @Override
    public final void onTrackInfo( final TrackInfo info ) {
        // Removes dialog 3 before dialog 2 is shown. A null info blanks artist, album and year so
        // the previous track's values do not show.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if ( info != null ) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
