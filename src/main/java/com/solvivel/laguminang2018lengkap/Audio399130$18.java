package com.solvivel.laguminang2018lengkap;

final class Audio399130$18 implements Runnable {
    final Audio399130 outer;
    final AudioItem val$item;
    
    Audio399130$18(final Audio399130 outer, final AudioItem val$item) {
        this.outer = outer;
        
        this.val$item = val$item;
    }
    
    /**
     * Used when no track info is available. It resets the same fields as the null-info case in
     * Audio399130$17, but calls initTrackInfoKeyHandler before filling them rather than after.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.disableTrackInfoKeyHandling();
        this.outer.initTrackInfoKeyHandler();
        // Only title and description come from the item, and every other field is blanked.
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.positionTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
