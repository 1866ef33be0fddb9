package com.solvivel.laguminang2018lengkap;

final class Audio399098$18
    implements Runnable {

    final Audio399098 this$0;
    final AudioItem val$item;

    Audio399098$18(Audio399098 audio399098, AudioItem audioitem) {
        this.this$0 = audio399098;
        this.val$item = audioitem;
    }


    @Override
    public final void run() {
        // Same display path as the load callback, but with no track info: only title and
        // description are filled and the other fields are cleared.
        this.this$0.removeDialog(3);
        this.this$0.disableTrackInfoKeyHandling();
        this.this$0.initTrackInfoKeyHandler();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.positionTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
