/*
 * Feeds a RecyclerView with one row per track of a Playlist, each row inflated from the layout
 * resource given at construction. onCreateViewHolder connects each row's tap and context-menu
 * creation to the two listeners. It reads the holder's adapter position when the event happens,
 * not the position it was bound at, so reused or shifted rows report where they are now.
 * onBindViewHolder fills the row from getItem and asks the playlist whether that position is the
 * current one. setPlaylist swaps the data and redraws every row, and a null playlist yields no
 * rows.
 */
package com.mivorio.dev674155.app715704;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a page's playlist: title (the address when untitled), description, and a marker on the
 * current track. A tap and a long press are handed to the page with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View status;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, and then getItem gives null and
     * getItemCount gives 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time. While the adapter is updating it can
                // be RecyclerView.NO_POSITION (-1), and that value reaches the listener unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null or empty title falls back to the item's uri, so an item titled "" shows its
        // address.
        boolean untitled = item.title == null || item.title.isEmpty();
        holder.title.setText(untitled ? item.uri : item.title);
        holder.description.setText(item.description);
        // GONE takes the description out of the layout, so a row without one leaves no empty gap.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        holder.status.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
