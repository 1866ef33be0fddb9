/*
 * Shows the Audio399130 track information dialog for an item with no tag data, built from the item
 * alone. It follows the load callback's steps: remove the waiting dialog, reset key handling, fill
 * the fields, position, mark the dialog as showing and show it.
 */
package com.solvivel.laguminang2018lengkap;

final class Audio399130_UntaggedTrackInfo implements Runnable {
    final Audio399130 activity;
    final AudioItem item;
    
    Audio399130_UntaggedTrackInfo(final Audio399130 activity, final AudioItem item) {
        this.activity = activity;
        
        this.item = item;
    }
    
    /**
     * Used when no track info is available. It resets the same fields as the null-info case in
     * Audio399130_TrackInfoCallback, but calls initTrackInfoKeyHandler before filling them rather than
     * after.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(Audio399130.DIALOG_WAIT_GETTING_INFO);
        this.activity.disableTrackInfoKeyHandling();
        this.activity.initTrackInfoKeyHandler();
        // Only title and description come from the item, and every other field is blanked.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.positionTrackInfo();
        // Set before showDialog, so the flag is already true when the dialog appears.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio399130.DIALOG_TRACK_INFORMATION);
    }
}
