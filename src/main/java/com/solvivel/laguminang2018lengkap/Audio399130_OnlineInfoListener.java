/*
 * Receives the outcome of an online info lookup for one item on behalf of Audio399130. Metadata
 * goes to handleTrackMetadata along with the item, and some errors store their message on the
 * activity.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399130_OnlineInfoListener implements OnlineInfoTask.ResultListener {
    final Audio399130 activity;
    final AudioItem item;
    
    Audio399130_OnlineInfoListener(final Audio399130 activity, final AudioItem item) {
        this.activity = activity;
        
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.activity.handleTrackMetadata(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the returned HTML. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                // Overwrites any earlier value, so only the latest matching error message is kept.
                this.activity.lastBadHtml = message;
                break;
                
        }
    }
}
