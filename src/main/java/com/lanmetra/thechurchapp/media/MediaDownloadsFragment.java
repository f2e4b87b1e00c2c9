/*
 * Lists the downloaded playlist items as rows and starts playback of a finished download when its
 * row is tapped. setupTableRowAdapter builds the adapter from PlaylistLibrary's items and shows an
 * empty-state background when there are none. The fragment listens to PlaylistLibrary from
 * onCreateView and to PlaybackController from onResume, and it drops both listeners in
 * onDestroyView. Library, item and playback events all end in adapter.refreshRows. The adapter
 * field is set before any of those callbacks can arrive and is cleared in onDestroy.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ThemeApplier;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideEntryPoint;

import java.util.List;

public class MediaDownloadsFragment
        extends GridFragment
        implements PlaylistLibrary.Listener, PlaybackController.PlaybackListener {

    // Public Access
    public static final String TAG = "MediaDownloadsFragment";

    // Private
    private NowPlayingDownloadsAdapter adapter = null;

    // Constructors
    public MediaDownloadsFragment() {
    }

    /**
     * The framework recreates fragments through the no-argument constructor, so this one runs only
     * when the app creates the fragment itself.
     */
    @SuppressLint("ValidFragment")
    public MediaDownloadsFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    protected boolean supportsKebabMenu() {
        return false;
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.transparent;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.now_playing_downloads_grid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied to the hosting activity at creation: white primary, black accent
        // and bottom gravity.
        ThemeApplier.Builder builder = new ThemeApplier.Builder(getActivity());
        builder.setPrimaryColor(Color.WHITE);
        builder.setPrimaryAccentColor(Color.BLACK);
        builder.setGravity(Gravity.BOTTOM);
        builder.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The content and adapter are built before the library listener is added, so the adapter
        // already exists when the first library callback arrives.
        initializeContent();
        PlaylistLibrary.addListener(this);
        return v;
    }

    @Override
    public void initializeContent() {
        setupTableRowAdapter();
        showContent();
    }

    @Override
    protected void setupTableRowAdapter() {
        List<PlaylistItem> downloads = PlaylistLibrary.getItems();
        Log.d(TAG, "Setting up adapter with " + downloads.size() + "items");

        ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Rows;
        // 1.7777778 equals 16/9 to float precision.
        options.itemOptions.indicatorAspectRatio = 1.7777778F;
        options.applyLightTheme();
        options.validate();

        adapter = new NowPlayingDownloadsAdapter(
                getActivity(), getRecyclerView(), this, options, GlideEntryPoint.with(this), downloads);

        setRecyclerViewAdapter(adapter);
        // The empty-state background is visible only when the library holds zero items. Here it is
        // set without animation, while onLibraryChanged animates the same change.
        ViewHelper.setVisible(findViewById(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0);
    }

    @Override
    public void onClick(View v) {

        // While multi-select is active, a tap only changes the selection and never starts
        // playback.
        if (adapter.isInActionMode()) {
            // In multi-select mode, single selection toggle.
            adapter.toggleSelection(v);
            return;
        }

        if (!canClickItem(v)) {
            return;
        }

        // Each row's tag carries its PlaylistItem. A row with no tag is ignored.
        PlaylistItem item = (PlaylistItem) v.getTag();

        if (item == null) {
            return;
        }

        // Only finished downloads respond to a tap. Items in any other download state do nothing,
        // not even navigate.
        if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
            String currentIdentifier = null;
            if (PlaybackController.getInstance().getCurrentItem() != null) {
                currentIdentifier = PlaybackController.getInstance().getCurrentItem().getIdentifier();
            }
            // Tapping the item that is already current resumes it without reloading. Any other
            // item loads the whole library as a playlist starting at that item, with playWhenReady
            // set first. Example: with library [A, B, C] and A current, tapping B loads all three
            // at index 1.
            if (currentIdentifier != null && currentIdentifier.equals(item.getIdentifier())) {
                PlaybackController.getInstance().play();
            } else {
                // We have a new item
                PlaybackController.getInstance().playWhenReady = true;
                int index = PlaylistLibrary.getItems().indexOf(item);
                // indexOf returns -1 when the item is no longer in the library. Nothing is loaded
                // then, but navigation to the now-playing screen still happens.
                if (index != -1) {
                    PlaybackController.getInstance().loadPlaylist(PlaylistLibrary.getItems(), index, false);
                }
            }
            // Take them to the NowPlaying screen.
            PlaybackController.getInstance().navigateToPlaylist(getContext());
        }
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (adapter == null) return;
        adapter.refreshRows();
    }

    @Override
    public void onLibraryChanged() {
        // The empty-state background fades in or out as the library becomes empty or non-empty.
        ViewHelper.animateVisibility(findViewById(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0, getActivity());
        adapter.refreshRows();
    }

    public void onPlaybackComplete(PlaylistItem item) {
        adapter.refreshRows();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem item, PlaybackController controller) {
    }

    @Override
    public void onPlayerStateChanged(PlaybackState state) {
        // Rows are redrawn only when the player reaches Prepared or Idle. Other state changes
        // leave the list as it is.
        if (state == PlaybackState.Prepared || state == PlaybackState.Idle) {
            adapter.refreshRows();
        }
    }

    @Override
    public void onSeekComplete(PlaybackController controller) {
    }

    @Override
    public void onPositionChanged(PlaylistItem currentItem, int currentPosition, int duration) {
        // Position ticks redraw the list only while the current item is a finished download, so
        // streamed items cause no refreshes here.
        if (currentItem != null && currentItem.isDownloadComplete()) {
            adapter.refreshRows();
        }
    }

    @Override
    public void onBufferedChanged(int percent) {

    }

    @Override
    public void onScan(PlaybackController controller) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback events are subscribed on each resume rather than in onCreateView. Downloads in
        // the library are restarted at the same time.
        PlaybackController.addListener(this);
        PlaylistLibrary.restartDownloads();
    }

    @Override
    public void onDestroyView() {
        // Both listeners are removed before the base class tears down the view, so no callback
        // reaches rows that are being destroyed.
        PlaylistLibrary.removeListener(this);
        PlaybackController.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }
}
