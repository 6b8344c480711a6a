/*
 * Binds each row to the playlist item at its position and marks the row whose position equals the
 * playlist's current index. Clicks and context-menu requests are forwarded to the two listeners
 * with the row's adapter position. The adapter reads the shared playlist on every bind, so a
 * change to its current index shows only after a rebind or setPlaylist.
 */
package com.dalrovik.rayvnny;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist's tracks; the current track stands out. */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackContextListener contextListener;
    /**
     * Package-visible and replaced through setPlaylist; null shows an empty list.
     */
    Playlist playlist;

    public TrackAdapter(Context context, TrackSelectListener selectListener, TrackContextListener contextListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Everything is redrawn, since the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not per bind, and read the position when they
        // fire.
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so it stays right after items move; it is
                // RecyclerView.NO_POSITION (-1) if the row was removed.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Activated state lets state-list drawables in the row layout style the current track.
        holder.itemView.setActivated(current);
        // Every row resets its background, so a recycled row does not keep the old tint.
        holder.itemView.setBackgroundColor(current ? 0x223F51B5 : Color.TRANSPARENT);
    }
}
