/*
 * Routes the outcome of an online metadata query for one track back to its Audio399058 screen. A
 * result goes to handleTrackMetadata together with the item captured at construction, and an error
 * may leave its message in lastBadHtml.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399058_OnlineInfoListener
    implements OnlineInfoTask.ResultListener {

    final Audio399058 activity;
    final AudioItem item;

    Audio399058_OnlineInfoListener(Audio399058 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.activity.handleTrackMetadata(item, trackMetadata);
    }


    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        switch (code) {
        case -3: 
        case -1: 
            this.activity.lastBadHtml = message;
            break;
        }
    }
}
