/*
 * Fills the Audio399098 activity's track info fields from a loaded TrackInfo and from the item's
 * own title and description, then shows the track information dialog. Key handling is disabled
 * first and set up again only once every field and showingTrackInfo are set.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399098_TrackInfoCallback
    implements LoadCallback {

    final Audio399098 activity;
    final AudioItem item;

    Audio399098_TrackInfoCallback(Audio399098 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // The waiting dialog is removed before the info dialog is shown with the fields set below.
        this.activity.removeDialog(Audio399098.DIALOG_WAIT_GETTING_INFO);
        this.activity.disableTrackInfoKeyHandling();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values from an item shown earlier do
        // not carry over into this dialog.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.positionTrackInfo();
        this.activity.showingTrackInfo = true;
        // The key handler is set up again only after showingTrackInfo is true.
        this.activity.initTrackInfoKeyHandler();
        this.activity.showDialog(Audio399098.DIALOG_TRACK_INFORMATION);
    }
}
