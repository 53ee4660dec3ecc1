/*
 * Turns a Playlist into RecyclerView rows: getItemCount and getItem read the held playlist,
 * onCreateViewHolder inflates rowLayout into a RowHolder that finds its three views once, and
 * onBindViewHolder fills those views for a position. Taps and context-menu creation go from the
 * holder back to the screen through the two listener interfaces given to the constructor. Swapping
 * the playlist with setPlaylist rebinds every row.
 */
package com.lantavel.postmalonebestsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track, in playlist order, inflated from the row layout the screen passes.
 * The current track's row is marked, and its icon shows whether it plays or is paused. A tap and
 * a long press report the row's position to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItem then answers null and getItemCount 0, so the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, because the adapter cannot tell which positions differ between the old
        // and new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the layout's params are resolved against it.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item.title;
        // A track without a title shows its url instead, e.g. title "" and url "a.mp3" shows
        // "a.mp3".
        if (title == null || title.length() == 0) {
            title = item.url;
        }
        holder.title.setText(title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // Sets the activated state, which state-aware drawables in the row can use to mark the
        // current track.
        holder.itemView.setActivated(current);
        // 0 means no icon; it stays 0 for rows other than the current one and for player states
        // other than Preparing, Playing and Paused.
        int stateIcon = 0;
        if (current) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    stateIcon = R.drawable.ic_play_black_24dp;
                    break;
                case Paused:
                    stateIcon = R.drawable.ic_pause_black_24dp;
                    break;
            }
        }
        holder.state.setImageResource(stateIcon);
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not they
        // show an icon.
        holder.state.setVisibility(stateIcon != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Holds a row's views so binding does not look them up again, and is itself the row's click
     * and context-menu listener.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the time of the tap, which may differ
            // from the one it was bound at if the list changed since.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds its menu entries for the long-pressed position to menu.
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
