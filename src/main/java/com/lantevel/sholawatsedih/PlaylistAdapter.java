/*
 * RecyclerView adapter that shows a Playlist's tracks and forwards taps and context-menu requests
 * to the screen by row position. It reads the playlist directly, so counts and bindings follow its
 * current contents. When tracks, the current index or playerState change, the caller must notify
 * the adapter itself; setPlaylist does a full refresh. Each holder keeps the row's original
 * background so that a row that stops being current gets it back.
 */
package com.lantevel.sholawatsedih;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row layout (audio_list_row_audio291xxx) holds the track's
 * title in a TextView with id android.R.id.text1 and, optionally, its description in one with id
 * android.R.id.text2 (hidden when empty). The current track's row takes a colour telling the
 * player's state. Tapping a row and building its context menu go to the screen's listeners with
 * the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackActionListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackActionListener actionListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackActionListener actionListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.actionListener = actionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, null out of range or without a playlist. */
    public AudioItem getItem(int position) {
        // Delegates to Playlist.getItem, which already returns null for an index out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // The activated state is set as well, so a layout with a state-list selector can also
        // style the current track.
        boolean current = playlist != null && playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        if (current) {
            // The colour comes from playerState at bind time, so a state change shows only after
            // the row is bound again.
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, stateColor(playlist.playerState)));
        } else {
            // A recycled holder may last have shown the current track; restoring the saved
            // background undoes its colour.
            ViewCompat.setBackground(holder.itemView, holder.background);
        }
    }

    private static int stateColor(AudioService.PlayerState state) {
        // Stopped and every state not listed share the stopped colour.
        switch (state) {
            case Playing:
                return R.color.track_row_playing;
            case Paused:
                return R.color.track_row_paused;
            case Preparing:
                return R.color.track_row_preparing;
            default:
                return R.color.track_row_stopped;
        }
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        // The row layout's own background, back on a row that is no longer current.
        final Drawable background;

        TrackViewHolder(View row) {
            super(row);
            // Either lookup returns null when the layout lacks that id; onBindViewHolder checks
            // both.
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            // Saved before any bind changes it, so it is the layout's own drawable.
            background = row.getBackground();
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; that value is passed on unchanged.
            actionListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
