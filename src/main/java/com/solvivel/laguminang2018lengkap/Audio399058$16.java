package com.solvivel.laguminang2018lengkap;

final class Audio399058$16
    implements OnlineInfoTask.ResultListener {

    final Audio399058 this$0;
    final AudioItem val$item;

    Audio399058$16(Audio399058 audio399058, AudioItem audioitem) {
        this.this$0 = audio399058;
        this.val$item = audioitem;
    }


    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.this$0.handleTrackMetadata(val$item, trackMetadata);
    }


    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        switch (i) {
        case -3: 
        case -1: 
            this.this$0.lastBadHtml = s;
            break;
        }
    }
}
