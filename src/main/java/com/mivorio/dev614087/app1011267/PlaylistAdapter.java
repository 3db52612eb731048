/*
 * Feeds a RecyclerView from a Playlist that can be swapped at any time, and a null playlist shows
 * no rows. Each row is inflated from the layout resource passed in and bound from the AudioItem at
 * its position. Its ViewHolder forwards clicks and context-menu creation to the two listeners
 * given at construction.
 */
package com.mivorio.dev614087.app1011267;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track, the current track activated. A row
 * click and a row's context menu go to the listeners with the row's position (-1 when the row is
 * gone).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface OnItemContextListener {
        void onPlaylistContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Replaces the whole data set and redraws every row, since no finer change is known; passing
     * null empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, so a recycled row never keeps the activated mark of the track it
        // showed before.
        holder.itemView.setActivated(playlist.isCurrentItem(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        /**
         * Listeners are set once per holder and the position is read when the event happens, so a
         * recycled holder reports its current row.
         */
        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title_text);
            description = view.findViewById(R.id.description_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onPlaylistContextMenu(menu, getAdapterPosition());
        }
    }
}
