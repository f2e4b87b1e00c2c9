/*
 * Shows downloaded and downloading playlist items as rows or grid cells, with album art, text,
 * listen and download progress, a row highlight for selection and a marker on the item that is
 * playing. A long press starts a multi-select edit mode with delete and share actions. In that
 * mode each row's action button becomes a drag handle that reorders the library through an
 * ItemTouchHelper. Outside edit mode the button opens a per-item ActionMenu. The inherited
 * selections list is read with the same indexes as PlaylistLibrary.getItems(), so every reorder,
 * removal or resize has to keep the two lists in step. The isTouching flag holds off refreshRows
 * while a finger is down, a long press is pending or a drag is running.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.LayoutUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.glide.GlideImageLoader;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.transformations.BlurTransformation;
import com.lanmetra.widgets.ActionMenu;
import com.lanmetra.widgets.ActionMenuItem;
import com.lanmetra.widgets.FadingTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NowPlayingDownloadsAdapter extends GridAdapter<PlaylistItem> implements ActionMenu.ActionMenuListener, View.OnLongClickListener, View.OnTouchListener {
    /**
     * Set on ACTION_DOWN on a row or drag handle. Cleared on up or cancel, on a long press, when a
     * drag ends and in resetSelection. While true, refreshRows returns without rebinding.
     */
    private boolean isTouching = false;
    /**
     * Created and attached in the constructor. Drags start only from the drag handle's touch
     * listener, because long-press dragging is turned off in the callback.
     */
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Created the first time showActionMenu runs and reused after that, with this adapter as its
     * listener.
     */
    private ActionMenu actionMenu;
    /**
     * The item whose action button was tapped last; showActionMenu and onActionMenuItemSelected
     * both act on it.
     */
    private PlaylistItem selectedItem = null;
    /**
     * The drag callback for ItemTouchHelper
     */
    ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        // Adapter positions are turned into library indexes by subtracting itemIndexOffset(), and
        // a move that touches a row ahead of the items is refused. For example, with an offset of
        // 1, dragging from position 3 to 2 moves library item 2 to index 1.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int sourcePos = source.getAdapterPosition();
            int targetPos = target.getAdapterPosition();
            int offset = itemIndexOffset();
            if (sourcePos < offset || targetPos < offset) {
                return false;
            }

            int fromIndex = sourcePos - offset;
            int toIndex = targetPos - offset;
            // The playback position is restored right after the library reorder, so it sees the
            // new order.
            PlaylistLibrary.moveItem(fromIndex, toIndex);
            PlaybackController.restorePlaylistPosition();

            // The row's selection flag moves with its item, which keeps selections aligned with
            // the library's indexes after the move.
            Boolean selectedBoolean = selections.remove(fromIndex);
            selections.add(toIndex, selectedBoolean);

            // The notification uses adapter positions, not library indexes, because the adapter
            // counts the leading rows.
            recyclerView.getAdapter().notifyItemMoved(sourcePos, targetPos);
            return true;
        }

        @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}
        // A long press toggles selection instead of dragging, so a drag can start only from the
        // drag handle.
        @Override public boolean isLongPressDragEnabled() { return false; }

        // The row's first child is raised to 16dp while the finger is still active, so the dragged
        // row draws above its neighbours; clearView lowers it to 0 again.
        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            if (isCurrentlyActive) {
                View contentView = ((ViewGroup) viewHolder.itemView).getChildAt(0);
                ViewCompat.setElevation(contentView, ViewHelper.dpToPx(16.0));
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // This uses the same first child as onChildDraw, so the elevation raised there is the
            // one reset here.
            View contentView = ((ViewGroup) viewHolder.itemView).getChildAt(0);
            ViewCompat.setElevation(contentView, 0f);
            // The drag has ended, so the rows held off during it are redrawn.
            isTouching = false;
            refreshRows();
        }
    };

    /**
     * The selection list is sized to the first item list. The helper is attached to the same
     * RecyclerView, and drag directions are set for the current column count.
     */
    public NowPlayingDownloadsAdapter(Context context, RecyclerView recyclerView, View.OnClickListener onClickListener, ListDisplayOptions displayOptions, GlideRequests requestManager, List<PlaylistItem> items) {
        super(context, recyclerView, onClickListener, displayOptions, requestManager, items, null);
        setSelectionCount(items.size());
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        updateTouchHelperFlags();
    }

    /**
     * In a grid with more than one column, rows can also be dragged sideways; a single column
     * allows only up and down. This runs from the constructor and again from updateLayoutMetrics,
     * so it follows column changes.
     */
    private void updateTouchHelperFlags() {
        if (dragCallback != null) {
            int dragFlags;
            if (columnCount > 1) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
            } else {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            }
            dragCallback.setDefaultDragDirs(dragFlags);
        }
    }

    /**
     * A url naming a file that exists is loaded as a File, and any other string goes to Glide as
     * is. Blurring adds BlurTransformation(8, 15) to the base options, while the sharp image uses
     * default options. A null url cancels the view's Glide request and leaves the view visible. A
     * layout without the view is skipped.
     */
    private void loadImage( int viewId, View parentView, String url, RequestListener<Drawable> listener, boolean blur) {
        ImageView iv = parentView.findViewById(viewId);
        if (iv == null) return;

        if (url != null) {
            Object data;
            if (new File(url).exists()) {
                data = new File(url);
            } else {
                data = url;
            }
            RequestOptions options = new RequestOptions();
            if (blur) {
                options = GlideImageLoader.baseOptions().transform(new BlurTransformation(getContext(), 8, 15));
            }
            GlideImageLoader.load(data, glideRequests, options, null).listener(listener).into(iv);
        } else {
            glideRequests.clear(iv);
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The indicator is tinted gray and shown only for the item the playback controller reports as
     * its current item.
     */
    private void updatePlayingIndicator(View parent, PlaylistItem item) {
        View indicator = parent.findViewById(R.id.item_playing_indicator);
        int highlightColor = ColorUtil.parseColorOrDefault("#7E7F82");
        ViewHelper.setImageTint(indicator, highlightColor);

        boolean isPlaying = PlaybackController.getInstance().isCurrentItem(item);
        indicator.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The same art is loaded twice: blurred into the background view and sharp into the foreground
     * view, each with its own listener to handle success or failure.
     */
    private void bindAlbumArt(View cellView, PlaylistItem item, boolean shouldShowDownloadProgress) {
        LayoutUtils.prepareCell(glideRequests, cellView, super.thumbnailWidth(), super.thumbnailHeight());
        if (shouldShowDownloadProgress) {
            LayoutUtils.setVisibility(cellView, View.VISIBLE);
        }

        // Prefer the album art URL, fall back to the album art source
        String albumArtUrl = StringUtils.valueOrDefault(item.getAlbumArtUrl(), null);
        // If albumArtUrl is null or not a valid URL, the album art source is used instead; a local
        // path in it is then loaded as a file by loadImage.
        String albumArt = !NetworkUtils.isValidUrl(albumArtUrl) ? item.getAlbumArtSource() : albumArtUrl;
        loadImage(R.id.item_albumart_background, cellView, albumArt, albumArtBackgroundListener(), true);
        loadImage(R.id.item_albumart, cellView, albumArt, albumArtListener(), false);
        ViewHelper.setVisible(cellView.findViewById(R.id.item_newitem_indicator), item.isNew());
    }

    /**
     * Outside edit mode the button shows the action-menu icon, and a tap opens the menu for this
     * item. In edit mode it shows a gripper, and a finger going down on it starts a drag of this
     * row.
     */
    private void setupActionButton(RecyclerView.ViewHolder holder, PlaylistItem item) {
        final View parentView = holder != null ? holder.itemView : null;
        if (parentView == null || item == null) return;
        ImageButton actionButton = parentView.findViewById(R.id.item_action_menu_button);
        if (actionButton == null) return;

        int drawableId = isInActionMode() ? R.drawable.button_gripper : R.drawable.button_actionmenu;

        int padding = ViewHelper.dpToPx(0.0);
        actionButton.setPadding(padding, 0, padding, 0);
        actionButton.setImageDrawable(AppCompatResources.getDrawable(getContext(), drawableId));

        // The listeners reach the adapter through a weak reference, so the button does not hold a
        // strong reference to it.
        final WeakReference<NowPlayingDownloadsAdapter> weakAdapter = new WeakReference<>(this);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                NowPlayingDownloadsAdapter adapter = weakAdapter.get();
                // Taps are ignored in edit mode. showActionMenu rebuilds the entries for this item
                // before the menu is shown.
                if (adapter != null && !adapter.isInActionMode()) {
                    adapter.selectedItem = item;
                    adapter.showActionMenu();
                    if (adapter.actionMenu != null) {
                        adapter.actionMenu.show();
                    }
                }
            }
        });

        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                NowPlayingDownloadsAdapter adapter = weakAdapter.get();
                // A drag starts once per gesture, on the finger going down.
                if (adapter != null && adapter.isInActionMode() && holder != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    AnalyticsTracker.INSTANCE.trackEvent("media_download_drag_drop_started", null);
                    // refreshRows holds off until clearView, as under a finger on a row.
                    adapter.isTouching = true;
                    adapter.itemTouchHelper.startDrag(holder);
                }
                // Returning false leaves the event for the button's own handling.
                return false;
            }
        });
    }

    /**
     * The selection flag is found through the item's index in the library list. An item not in the
     * library (index -1) counts as unselected. Selected rows get the accent colour and all others
     * are transparent.
     */
    private void updateRowBackground(View view, PlaylistItem item) {
        View container = view.findViewById(R.id.row_container);
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        int position = items.indexOf(item);

        boolean selected = false;
        if (position >= 0) {
            selected = selections.get(position);
        }

        if (container != null) {
            int backgroundColor = selected ? getPrimaryAccentColor() : Color.TRANSPARENT;
            container.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The listen bar is shown only once something has been played, and the download bar only while
     * the download is incomplete.
     */
    private void updateProgress(View cellView, PlaylistItem item, boolean shouldShowDownloadProgress) {
        ProgressBar listenProgress = cellView.findViewById(R.id.item_listen_progress);
        ProgressBar loadedProgress = cellView.findViewById(R.id.item_loaded_progress);

        ViewHelper.setVisible(listenProgress, item.lastPlayedPosition > 0);
        ViewHelper.setVisible(loadedProgress, shouldShowDownloadProgress);

        // The duration is in seconds and is turned into milliseconds, so 90.5 becomes 90500. With
        // no active media item the maximum is 0.
        int duration = item.getActiveMediaItem() != null ? (int)(item.getActiveMediaItem().duration * 1000.0) : 0;
        // Negative values are clamped to 0 for both the maximum and the progress.
        listenProgress.setMax(Math.max(duration, 0));
        listenProgress.setProgress(Math.max(item.lastPlayedPosition, 0));
        // The byte counts are cast to int to fit ProgressBar.
        loadedProgress.setMax((int) item.downloadTotalBytes);
        loadedProgress.setProgress((int) item.downloadBytesComplete);
    }

///////////////////////////////////MARK: Public Methods/////////////////////////////////////////////

    public void refreshRows() {
        // Skip rebinding while a finger is down on a row or a row is dragged. notifyDataSetChanged
        // would otherwise rebind the views under an ongoing touch, long press or drag.
        if (isTouching) {
            return;
        }

        // When the item count has changed, the selection list is resized to getItemCount() and
        // cleared, so no flag points at a different row.
        if (selections.size() != getItemCount()) {
            setSelectionCount(getItemCount());
            resetSelection();
        }

        notifyDataSetChanged();
    }

//////////////////////////////////MARK: Playlist Functions//////////////////////////////////////////

    private void updateTexts(View view, PlaylistItem item) {
        // Any download state other than complete counts as still in progress and changes the title
        // colour below.
        boolean shouldShowDownloadProgress = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

        // Strings are taken in order for title, subtitle and alternative. When the list runs out,
        // the remaining views get null; with two strings, for example, the alternative view gets
        // null.
        ArrayList<String> textArray = item.getTextArrayForCurrentState();
        int[] viewIds = { R.id.item_title, R.id.item_subtitle, R.id.item_alternative };
        for (int i = 0; i < viewIds.length; i++) {
            // remove(0) uses up the returned list as it fills each view in turn.
            String text = textArray.size() > 0 ? textArray.remove(0) : null;
            ViewHelper.setTextOrHideById(view, viewIds[i], text, true);
        }
        ViewHelper.setTextOrHideById(view, R.id.item_duration, item.getDurationTextForCurrentState(), true);

        // Update colors based on download state
        int textColor = shouldShowDownloadProgress ? R.color.media_downloads_item_subtitle : R.color.media_downloads_item_title;
        TextView titleTextView = view.findViewById(R.id.item_title);
        titleTextView.setTextColor(ContextCompat.getColor(getContext(), textColor));
    }

    /**
     * On success the background view's background resource is cleared. On failure it is filled
     * with the indicator background colour. Both return false so Glide still delivers the result
     * to the target.
     */
    private RequestListener<Drawable> albumArtBackgroundListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    ImageViewTarget<Drawable> imageTarget = (ImageViewTarget<Drawable>) target;
                    imageTarget.getView().setBackgroundResource(0);
                }
                return false;
            }
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    ImageViewTarget<Drawable> imageTarget = (ImageViewTarget<Drawable>) target;
                    imageTarget.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.media_downloads_item_indicator_background));
                }
                return false;
            }
        };
    }

    /**
     * On success the art view's parent is passed to LayoutUtils.setVisibility with GONE. On
     * failure the art view turns invisible and its parent is set to VISIBLE. Both return false so
     * Glide still completes the target.
     */
    private RequestListener<Drawable> albumArtListener() {
        return new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    ImageViewTarget<Drawable> imageTarget = (ImageViewTarget<Drawable>) target;
                    View parent = (View) imageTarget.getView().getParent();
                    LayoutUtils.setVisibility(parent, View.GONE);
                }
                return false;
            }
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                if (target instanceof ImageViewTarget) {
                    ImageViewTarget<Drawable> imageTarget = (ImageViewTarget<Drawable>) target;
                    View albumArtView = imageTarget.getView();
                    albumArtView.setVisibility(View.INVISIBLE);

                    View parent = (View) albumArtView.getParent();
                    LayoutUtils.setVisibility(parent, View.VISIBLE);
                }
                return false;
            }
        };
    }

    /**
     * The item is taken from the first true flag in selections, using the same index in the
     * library list. Callers reach it when a selection exists, for example when exactly one row is
     * selected.
     */
    private PlaylistItem getFirstSelectedItem() {
        int index = -1;
        for (int i = 0; i < selections.size(); i++) {
            if (selections.get(i)) {
                index = i;
                break;
            }
        }
        return PlaylistLibrary.getItems().get(index);
    }

    /**
     * Nothing is shared unless saved sharing data with content exists for the item's key;
     * otherwise a system chooser is started for it.
     */
    private void shareSelectedItem() {
        PlaylistItem item = getFirstSelectedItem();
        if (item == null) {
            return;
        }
        SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item));
        if (sharingData == null || !sharingData.hasContent()) {
            return;
        }
        Intent shareIntent = Intent.createChooser(sharingData.toIntent(), "Share via");
        getContext().startActivity(shareIntent);
    }

    /**
     * An existing menu is dismissed and emptied before reuse. An incomplete download offers only
     * Cancel. A completed one offers Delete, plus Share when saved sharing data has content.
     */
    private void showActionMenu() {
        if (actionMenu != null) {
            actionMenu.dismiss();
            actionMenu.clearItems();
        } else {
            actionMenu = new ActionMenu(getContext());
            actionMenu.setListener(this);
        }

        if (selectedItem == null) {
            return;
        }

        if (selectedItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_cancel, R.string.nowplaying_download_cancel, R.drawable.icon_actionmenu_cancel, true));
        } else {
            actionMenu.addItem(new ActionMenuItem(R.id.menuitem_delete, R.string.button_delete, R.drawable.icon_actionmenu_delete, true));
            ////////////////////////////////////MARK: - Share Button////////////////////////////////////
            SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));
            if (sharingData != null && sharingData.hasContent()) {
                actionMenu.addItem(new ActionMenuItem(R.id.menuitem_share, R.string.button_share, R.drawable.icon_actionmenu_share, true));
            }
        }
    }

/////////////////////////////////////MARK: BaseAdapter//////////////////////////////////////////////
    @Override
    protected void bindItemView(int position, RecyclerView.ViewHolder holder, PlaylistItem playlistItem) {
        // A null item hides the row container and removes the long-click and touch listeners, so
        // an empty row cannot start a selection.
        View view = holder.itemView;
        View rowContainer = view.findViewById(R.id.row_container);
        ViewHelper.setVisible(rowContainer, playlistItem != null);
        if (playlistItem != null) {
            // The tag carries the item so toggleSelection can find its library index from the
            // view.
            view.setTag(playlistItem);
            view.setOnClickListener(getOnItemClickListener());
            boolean shouldShowDownloadProgress = playlistItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
            view.setContentDescription(playlistItem.title);
            // setupActionButton reads isInActionMode, so rows rebound after edit mode starts show
            // the gripper.
            setupActionButton(holder, playlistItem);
            bindAlbumArt(view, playlistItem, shouldShowDownloadProgress);
            updateProgress(view, playlistItem, shouldShowDownloadProgress);
            updateTexts(view, playlistItem);
            updateRowBackground(view, playlistItem);
            updatePlayingIndicator(view, playlistItem);
        } else {
            view.setOnLongClickListener(null);
            view.setOnTouchListener(null);
        }
    }

    @Override
    protected int getPrimaryAccentColor() {
        // The brand palette's primary colour is used at 20% alpha when it parses to nonzero and
        // contrasts with white; otherwise a fixed light gray is returned.
        String brandColor = displayOptions != null ? displayOptions.getPalette("brand").primary : null;

        int parsedColor = ColorUtil.parseColorOrDefault(brandColor);
        if (parsedColor != 0 && ColorUtil.isContrasting(parsedColor, Color.WHITE)) {
            return ColorUtil.withAlpha(parsedColor, 0.2f);
        }

        return ColorUtil.parseColorOrDefault("#EDEEF0");
    }

    @Override
    protected int getItemHeight() {
        // Cell height comes from a dimension resource, and thumbnailHeight is derived from it.
        return dimensionPixels(R.dimen.nowplaying_downloads_rows_cell_height);
    }

/////////////////////////////////////MARK: GridAdapter//////////////////////////////////////////////

    @Override
    protected int getCellLayoutResource() {
        return R.layout.media_downloads_item;
    }

    @Override
    protected View createCellView() {
        // Both art views are set to the thumbnail size, so the blurred background lies exactly
        // under the sharp image.
        View rowView = super.createCellView();
        int thumbnailHeight = thumbnailHeight();
        int thumbnailWidth = thumbnailWidth();

        setChildSize(rowView, R.id.item_albumart, thumbnailWidth, thumbnailHeight);
        setChildSize(rowView, R.id.item_albumart_background, thumbnailWidth, thumbnailHeight);

        return rowView;
    }

    @Override
    protected int thumbnailHeight() {
        // The thumbnail fills the row minus the content margin on top and bottom; for a 72px row
        // with an 8px margin that is 56px.
        int margin = dimensionPixels(R.dimen.nowplaying_downloads_rows_cell_content_margin);
        return getItemHeight() - (margin*2);
    }

    @Override
    protected void updateLayoutMetrics() {
        // The column count may change here, so the drag directions are set again afterwards.
        super.updateLayoutMetrics();
        updateTouchHelperFlags();
    }

///////////////////////////////////MARK: ActionMenuListener/////////////////////////////////////////

    @Override
    public boolean onActionMenuItemSelected(ActionMenu actionMenu, ActionMenuItem actionMenuItem) {
        // Cancel and Delete both call deleteItem with false for the tapped item. Share repeats the
        // sharing-data check for selectedItem rather than for the edit-mode selection. Every path
        // returns false.
        if (selectedItem == null) {
            return false;
        }

        int id = actionMenuItem.getId();
        if (id == R.id.menuitem_cancel || id == R.id.menuitem_delete) {
            PlaylistLibrary.deleteItem(selectedItem, false);
        } else if (id == R.id.menuitem_share) {
            SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));
            if (sharingData == null || !sharingData.hasContent()) {
                return false;
            }
            Intent shareIntent = Intent.createChooser(sharingData.toIntent(), "Share via");
            getContext().startActivity(shareIntent);
        }
        return false;
    }

/////////////////////////////////////MARK: EditMode/////////////////////////////////////////////////

    private class EditModeCallback implements ActionMode.Callback {
        /**
         * Drives the edit-mode action bar. Its title and Share visibility follow the owner's
         * selection count each time the mode is invalidated.
         */
        private NowPlayingDownloadsAdapter owner;

        public EditModeCallback(NowPlayingDownloadsAdapter owner) {
            this.owner = owner;
        }

        /**
         * Closing edit mode in any way clears every selection.
         */
        @Override public void onDestroyActionMode(ActionMode mode) { owner.resetSelection(); }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A FadingTextView is set as the custom view so onPrepareActionMode can write the
            // count into it.
            FadingTextView titleContainer = (FadingTextView) ViewHelper.inflate(R.layout.actionbar_fading_title, null, getContext());
            mode.setCustomView(titleContainer);

            // Inflate menu
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete removes every selected row, and Share acts on the first selected row.
            switch (item.getItemId()) {
                case R.id.menuitem_delete:
                    owner.deleteSelectedItems();
                    return true;
////////////////////////////////////MARK: - Share Button////////////////////////////////////
                case R.id.menuitem_share:
                    owner.shareSelectedItem();
                    return true;
            }
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // This runs again on each invalidate from toggleSelection. Share shows only when
            // exactly one row is selected and it has sharing data with content. The title reads,
            // for example, "3 Selected".
            MenuItem shareItem = menu.findItem(R.id.menuitem_share);
            int selectionCount = owner.countSelected();
            boolean isShareButtonVisible = false;
            if (selectionCount == 1) {
                PlaylistItem selectedItem = owner.getFirstSelectedItem();
                if (selectedItem != null) {
                    SharingData sharingData = PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));
                    if (sharingData != null && sharingData.hasContent()) {
                        isShareButtonVisible = true;
                    }
                }
            }
            shareItem.setVisible(isShareButtonVisible);

            Object titleContainer = mode.getCustomView();
            if (titleContainer instanceof FadingTextView) {
                String title = String.format("%d Selected", selectionCount);
                FadingTextView fadingTextView = (FadingTextView) mode.getCustomView();
                fadingTextView.setText(title);
            }

            return true;
        }
    }

    /**
     * Removals are announced to the RecyclerView first, then the items are deleted from the
     * library, the library is saved once and a toast reports the result.
     */
    public void deleteSelectedItems() {
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        ArrayList<PlaylistItem> itemsToRemove = new ArrayList<PlaylistItem>();

        int deletedCount = 0;
        PlaylistItem deletedItem = null;
        // With an offset of 1 and rows 2 and 5 selected, the removals are announced at 1+2-0=3 and
        // then at 1+5-1=5, since row 5 has moved up by one.
        for (int i = 0; i < items.size(); i++) {
            if (selections.get(i)) {
                deletedItem = items.get(i);
                itemsToRemove.add(deletedItem);
                deletedCount++;
                // Each earlier removal has moved this row up by one; the rows before the items
                // (itemIndexOffset) come first.
                notifyItemRemoved(itemIndexOffset() + i - (deletedCount - 1));
            }
        }

        // If a removed item has the same identifier as the playback controller's current item, the
        // controller is reset before that item is deleted.
        for (PlaylistItem item : itemsToRemove) {
            PlaybackController playbackController = PlaybackController.getInstance();
            if (playbackController.getCurrentItem() != null) {
                String currentIdentifier = playbackController.getCurrentItem().getIdentifier();
                if (FormatUtil.equalsNullable(item.getIdentifier(), currentIdentifier)) {
                    playbackController.reset();
                }
            }
            PlaylistLibrary.deleteItem(item, true);
        }
        // The change notice, save and playback position restore run once for the whole batch,
        // after every deletion.
        PlaylistLibrary.notifyLibraryChanged();
        PlaylistLibrary.saveState();
        PlaybackController.restorePlaylistPosition();

        Resources res = getContext().getResources();
        String message = null;
        // One deletion names the item in the message, and more than one gives the count. With
        // none, no toast is shown and the selection is left as it is.
        if (deletedCount == 1) {
            // deletedItem holds the last selected item, which is the only one when the count is 1.
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_one), deletedItem.title);
        } else if (deletedCount > 1) {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_multiple), deletedCount);
        }

        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            resetSelection();
        }
    }

    /**
     * The item comes from the view's tag, and its flag is flipped and the row repainted directly.
     * The first selection starts edit mode, when the context is a FragmentHostActivity, and
     * rebinds every row so action buttons show the gripper. Later changes invalidate the mode.
     * Dropping to zero selected rows resets the selection.
     */
    public void toggleSelection(View rowView) {
        if (rowView == null || rowView.getTag() == null) {
            return;
        }

        PlaylistItem item = (PlaylistItem) rowView.getTag();
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        int position = items.indexOf(item);

        // The bounds check skips items missing from the library and indexes past the end of
        // selections.
        if (position >= 0 && position < selections.size()) {
            selections.set(position, !selections.get(position));
            updateRowBackground(rowView, item);

            int selectedCount = countSelected();
            if (selectedCount > 0) {
                if (actionMode == null && getContext() instanceof FragmentHostActivity) {
                    AnalyticsTracker.INSTANCE.trackEvent("media_download_edit_mode_started", null);
                    actionMode = ((FragmentHostActivity)getContext()).startSupportActionMode(new EditModeCallback(this));
                    notifyDataSetChanged();
                } else if (actionMode != null) {
                    actionMode.invalidate();
                }
            } else {
                resetSelection();
            }
        }
    }

////////////////////////////////////MARK: - OnLongClickListener////////////////////////////////////

    @Override
    public boolean onLongClick(View view) { 
        // The long press ends the touch that refreshRows was waiting on, so rebinding
        // is allowed again.
        isTouching = false;
        // Returning true consumes the long press, so the row's click listener does not also fire.
        toggleSelection(view);

        return  true;
    }

    //////////////////////////////////MARK: - OnTouchListener///////////////////////////////////////
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Tracks whether a finger is down, so that refreshRows can hold off rebinding.
        if (event.getActionMasked() == (MotionEvent.ACTION_DOWN)) {
            // Returning false below leaves the row's click and long-click handling intact.
            isTouching = true;
        } else if (event.getActionMasked() == (MotionEvent.ACTION_UP) || event.getActionMasked() == (MotionEvent.ACTION_CANCEL)) {
            isTouching = false;
        }

        return false;
    }

    @Override
    public void resetSelection() {
        // The flag is cleared first, so refreshRows is no longer held off once selection ends.
        isTouching = false;
        super.resetSelection();
    }
}
