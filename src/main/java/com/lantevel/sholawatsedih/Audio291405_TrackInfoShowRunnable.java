/*
 * Opens Audio291405's track info dialog 2 for one AudioItem when there is no lookup data, after
 * closing progress dialog 3.
 */
package com.lantevel.sholawatsedih;

final class Audio291405_TrackInfoShowRunnable implements Runnable {
    final Audio291405 owner;
    final AudioItem item;
    
    Audio291405_TrackInfoShowRunnable( final Audio291405 owner, final AudioItem item ) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This is the fallback without lookup data: only title and description come from the item,
        // and the other fields are blanked before dialog 2.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Runs before the fields below are assigned; updateTrackInfoViews later pushes the new
        // values into the views.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
