/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the current
 * playlist, and each RowHolder forwards a tap or a context-menu request, with its adapter
 * position, to the two listeners given at construction. A null playlist shows no rows, and
 * setPlaylist swaps the playlist and redraws every row. The row layout must hold
 * android.R.id.text1 and text2.
 */
package com.solvivel.laguminang2018lengkap;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track marked. A tap plays a row,
 * a long press opens its context menu.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface TrackClickListener {
        void onTrackClicked(int trackIndex);
    }

    interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Resolved once in the constructor; the row at the playlist's current index gets it, and every
     * other row a transparent background.
     */
    private final int currentRowColor;
    private Playlist playlist;

    PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.currentRowColor = context.getResources().getColor(R.color.current_row);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist needs no null check here because getItemCount is 0 when it is null, so no
        // position is bound. A null item still gives a row with empty texts.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // Set on every bind and not only for the current row, because recycled holders would
        // otherwise keep an earlier row's highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentRowColor : Color.TRANSPARENT);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed or the data
            // redrawn, and such taps are dropped.
            if (position >= 0) {
                clickListener.onTrackClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
