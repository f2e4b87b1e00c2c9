/*
 * Shows the controller's playlist in a bottom sheet list, one row per item with a track number, a
 * title and a tinted indicator on the playing item. Tapping the current item toggles play and
 * pause, and tapping another item selects it by position. A position outside the adapter's range
 * dismisses the sheet.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.widgets.BottomSheetBase;

import java.util.List;

public class PlaylistBottomSheet extends BottomSheetBase implements AdapterView.OnItemClickListener
{
    /**
     * Created lazily over the controller's playlist; resetAdapter clears it so the next access
     * builds a new one.
     */
    private MediaPlaylistAdapter playlistAdapter;

    public PlaylistBottomSheet(Context context)
    {
        super(context);

        setContentView(R.layout.bottom_sheet);

        ListView listView = findViewById(android.R.id.list);
        if (listView != null)
        {
            listView.setAdapter(getPlaylistAdapter());
            listView.setOnItemClickListener(this);
        }
    }

    private MediaPlaylistAdapter getPlaylistAdapter()
    {
        if (playlistAdapter == null)
        {
            playlistAdapter = new MediaPlaylistAdapter(getContext(), PlaybackController.getInstance().getPlaylist());
        }

        return playlistAdapter;
    }

    public void resetAdapter()
    {
        playlistAdapter = null;
    }

    public void notifyAdapterChanged()
    {
        getPlaylistAdapter().notifyDataSetChanged();
    }

    /** AdapterView.OnItemClickListener methods **/
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions outside the adapter dismiss the sheet; valid taps leave it open.
        if (position < 0 || position >= getPlaylistAdapter().getCount())
        {
            dismiss();
            return;
        }

        List<PlaylistItem> playlistItems = PlaybackController.getInstance().getPlaylist();
        PlaylistItem selectedItem = PlaybackController.getInstance().getCurrentItem();
        // Bounds are checked again against the live playlist, whose size may differ from the
        // adapter's count.
        if (playlistItems.size() > position)
        {
            PlaylistItem item = playlistItems.get(position);
            // Example: tapping the row of the item that is already current pauses or resumes it,
            // while any other row switches playback to that position.
            if (item.matches(selectedItem))
            {
                PlaybackController.getInstance().togglePlayPause();
            }
            else
            {
                PlaybackController.getInstance().selectItem(position);
            }
        }
    }

    private static class MediaPlaylistAdapter extends ArrayAdapter<PlaylistItem>
    {
        public MediaPlaylistAdapter(Context context, List<PlaylistItem> items)
        {
            super(context, R.layout.now_playing_playlist_row, items);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            // Positions past the end yield null.
            if (position >= getCount())
            {
                return null;
            }

            if (row == null)
            {
                row = ViewHelper.inflate(R.layout.now_playing_playlist_row, null, getContext());
            }

            PlaylistItem item = getItem(position);
            int playlistIndex = PlaybackController.getInstance().getPlaylistIndex();
            // Numbers are 1-based, so position 0 shows "1".
            ViewHelper.setTextOrHideById(row, R.id.row_track_number, Integer.toString(position + 1), false);
            ViewHelper.setTextOrHideById(row, R.id.row_track_title, item.title, false);

            // Selection follows the controller's playlist index, not the row's item.
            boolean selected = position == playlistIndex;
            if (selected)
            {
                int tintColor = ApplicationInstance.getCurrentInstance().getTintColor();
                ViewHelper.setImageTint(row.findViewById(R.id.row_playing_indicator), ColorUtil.getReadableColor(tintColor));
            }

            // Set on every call because rows are recycled, and a reused row may still carry the
            // indicator from another position.
            ViewHelper.setVisible(row.findViewById(R.id.row_playing_indicator), selected);

            return row;
        }
    }
}
