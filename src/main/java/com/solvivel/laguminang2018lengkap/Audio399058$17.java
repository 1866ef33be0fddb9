package com.solvivel.laguminang2018lengkap;

final class Audio399058$17
    implements LoadCallback {

    final Audio399058 this$0;
    final AudioItem val$item;

    Audio399058$17(Audio399058 audio399058, AudioItem audioitem) {
        this.this$0 = audio399058;
        this.val$item = audioitem;
    }


    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fields set below.
        this.this$0.removeDialog(3);
        this.this$0.disableTrackInfoKeyHandling();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.positionTrackInfo();
        this.this$0.showingTrackInfo = true;
        // The key handler is set up again only after showingTrackInfo is true.
        this.this$0.initTrackInfoKeyHandler();
        this.this$0.showDialog(2);
    }
}
