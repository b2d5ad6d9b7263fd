/*
 * Feeds a Playlist to a RecyclerView: each row shows its track's title and marks the current
 * index, taps go to the TrackClickListener, and long-press menus get the listener's entries first,
 * then the cache and playback entries built here. setPlaylist swaps the list and redraws every
 * row.
 */
package com.dev.app.hani.chakir;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ItemContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ItemContextListener contextListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, which is why onBindViewHolder can use playlist
        // without a check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE keeps the marker's space in the row.
        holder.playing.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The cache and playback entries of a remote track that is not a live stream, in the groups that
     * the screens' onContextItemSelected handles, each only where its handler acts. The item id is
     * the row's position.
     */
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isRemote() || item.type.isLiveStream()) {
            return;
        }
        // A null cache counts as status NONE with nothing cached, so the download entries are
        // offered.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // A cached file takes precedence over its status and gets only the delete entry; a QUEUED
        // or DOWNLOADING track gets only cancel; any other gets download-and-play and download.
        if (cache != null && cache.isCached(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        AudioService service = AudioService.getInstance();
        // Playback entries appear only on the row the service is playing or paused at, judged by
        // playlist id and this playlist's current index.
        if (service != null && (service.isPlaying() || service.isPaused())
                && playlist.hasSameId(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset_play_position);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View playing;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playing = row.findViewById(R.id.row_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a change to the row is
            // pending, and that value is passed on as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            // With NO_POSITION getItem returns null, so no cache entries are added.
            addCacheActions(menu, getAdapterPosition());
        }
    }
}
