package com.solvivel.laguminang2018lengkap;

final class Audio399130$16 implements OnlineInfoTask.ResultListener {
    final Audio399130 outer;
    final AudioItem val$item;
    
    Audio399130$16(final Audio399130 outer, final AudioItem val$item) {
        this.outer = outer;
        
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.outer.handleTrackMetadata(this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the returned HTML. Every other code is ignored.
        switch (n) {
            case -3:
            case -1:
                this.outer.lastBadHtml = lastBadHtml;
                break;
                
        }
    }
}
