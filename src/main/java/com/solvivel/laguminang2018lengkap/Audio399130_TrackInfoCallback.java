/*
 * Callback for the Audio399130 track info load. It fills the activity's track fields from the
 * loaded TrackInfo and from the item, then shows the information dialog. Key handling is disabled
 * first and set up again only after the fields and showingTrackInfo are in place.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399130_TrackInfoCallback implements LoadCallback {
    final Audio399130 activity;
    final AudioItem item;
    
    Audio399130_TrackInfoCallback(final Audio399130 activity, final AudioItem item) {
        this.activity = activity;
        
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        // The waiting dialog is removed before the info dialog is shown.
        this.activity.removeDialog(Audio399130.DIALOG_WAIT_GETTING_INFO);
        this.activity.disableTrackInfoKeyHandling();
        // The title always comes from the item, never from the loaded TrackInfo.
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, the fields become empty strings instead of keeping the previous
        // item's values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared for every item, whether or not track info was found.
        this.activity.trackInfoShoutcast = "";
        // The description also comes from the item, so it is still shown when trackInfo is null.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.positionTrackInfo();
        // Set before the info dialog is shown, after all track fields are filled in.
        this.activity.showingTrackInfo = true;
        this.activity.initTrackInfoKeyHandler();
        this.activity.showDialog(Audio399130.DIALOG_TRACK_INFORMATION);
    }
}
