/*
 * Runs when tag loading for one item finishes on the Audio399058 screen. It removes the waiting
 * dialog and clears the fetch state. It then fills the screen's track-info fields from the result
 * and the captured item and shows the info dialog. A null result blanks artist, album and year,
 * and the stream field is always blank.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399058_TrackInfoCallback
    implements LoadCallback {

    final Audio399058 activity;
    final AudioItem item;

    Audio399058_TrackInfoCallback(Audio399058 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // The waiting dialog is removed before the info dialog is shown with the fields set below.
        this.activity.removeDialog(Audio399058.GETTING_TRACK_INFO_ID);
        this.activity.disableTrackInfoKeyHandling();
        // Title and description always come from the item, never from the loaded tags.
        this.activity.trackInfoTitle = this.item.title;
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
        this.activity.showDialog(Audio399058.TRACK_INFO_ID);
    }
}
