/*
 * Shows the track information dialog for an item with no tag data, using only its title and
 * description and blanking every other field.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399098_UntaggedTrackInfo
    implements Runnable {

    final Audio399098 activity;
    final AudioItem item;

    Audio399098_UntaggedTrackInfo(Audio399098 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        // Same display path as the load callback, but with no track info: only title and
        // description are filled and the other fields are cleared.
        this.activity.removeDialog(Audio399098.DIALOG_WAIT_GETTING_INFO);
        this.activity.disableTrackInfoKeyHandling();
        // Unlike Audio399098_TrackInfoCallback, the key handler is set up here before the fields
        // are filled and before showingTrackInfo becomes true.
        this.activity.initTrackInfoKeyHandler();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Runs only after every field is set, in the same order as the load callback.
        this.activity.positionTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio399098.DIALOG_TRACK_INFORMATION);
    }
}
