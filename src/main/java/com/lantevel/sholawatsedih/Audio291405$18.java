package com.lantevel.sholawatsedih;

final class Audio291405$18 implements Runnable {
    final Audio291405 outer;
    final AudioItem item;
    
    Audio291405$18( final Audio291405 owner, final AudioItem i ) {
        super();
        this.outer = owner;
        this.item = i;
    }
    
    @Override
    public final void run() {
        // This is the fallback without lookup data: only title and description come from the item,
        // and the other fields are blanked before dialog 2.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
