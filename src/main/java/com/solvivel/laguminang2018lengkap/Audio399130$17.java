package com.solvivel.laguminang2018lengkap;

final class Audio399130$17 implements LoadCallback {
    final Audio399130 outer;
    final AudioItem val$item;
    
    Audio399130$17(final Audio399130 outer, final AudioItem val$item) {
        this.outer = outer;
        
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.disableTrackInfoKeyHandling();
        this.outer.trackInfoTitle = this.val$item.title;
        // With no track info, the fields become empty strings instead of keeping the previous
        // item's values.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared for every item, whether or not track info was found.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.positionTrackInfo();
        // Set before showDialog(2), after all track fields are filled in.
        this.outer.showingTrackInfo = true;
        this.outer.initTrackInfoKeyHandler();
        this.outer.showDialog(2);
    }
}
