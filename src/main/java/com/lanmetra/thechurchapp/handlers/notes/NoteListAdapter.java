/*
 * Backs a selectable list of notes with multi-select and deletion. A long click on a row toggles
 * its flag in the inherited selections list, repaints the row, and starts or refreshes a
 * contextual action bar through SelectionCallback. The bar's title shows the selected count, and
 * its delete item calls deleteSelectedNotes. That method queues a DELETE upload for each selected
 * note, drops the rows from the list and shows a toast. Selection flags are indexed by row
 * position, so setItems resizes and clears them whenever the number of rows changes.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.widgets.FadingTextView;

import java.util.ArrayList;
import java.util.List;

public class NoteListAdapter<T> extends TableAdapter<T> implements View.OnLongClickListener
{
	public NoteListAdapter( Context context, View.OnClickListener onClickListener, GlideRequests glide, int rowLayoutId, TableHandler dataHandler )
	{
		// The handler's rows are cast unchecked to List<T>, so the adapter shows the handler's own
		// list.
		super( context, onClickListener, glide, rowLayoutId, (List<T>) dataHandler.tableRows, dataHandler.header );

		// One selection flag per row, so flag indexes line up with item positions.
		setSelectionCount( dataHandler.tableRows.size() );
	}

	/**
	 * Drives the contextual action bar while at least one row is selected, reading the count from
	 * the adapter it was given.
	 */
	private class SelectionCallback implements ActionMode.Callback
	{
		private NoteListAdapter adapter;

		public SelectionCallback( NoteListAdapter adapter )
		{
			this.adapter = adapter;
		}


		private void updateTitle( ActionMode mode )
		{
			FadingTextView titleView = (FadingTextView) mode.getCustomView();

			if ( titleView != null )
			{
				// With three rows selected the title reads "3 Selected".
				titleView.setText( String.format( "%d Selected", adapter.countSelected() ) );
			}
		}


		@Override
		public void onDestroyActionMode( ActionMode mode )
		{
			// Closing the bar by any route, including back, ends the selection through
			// resetSelection.
			adapter.resetSelection();
		}

		@Override
		public boolean onCreateActionMode( ActionMode mode, Menu menu )
		{
			// The custom title view set here is the one updateTitle later casts back to
			// FadingTextView.
			mode.setCustomView( (FadingTextView) ViewHelper.inflate( R.layout.actionbar_fading_title, null, getContext() ) );

			mode.getMenuInflater().inflate( R.menu.note_list_editmode, menu );

			updateTitle( mode );

			return true;
		}

		@Override
		public boolean onActionItemClicked( ActionMode mode, MenuItem item )
		{
			switch ( item.getItemId() )
			{
				case R.id.menuitem_delete:
					adapter.deleteSelectedNotes();
					return true;
			}

			// Returning false leaves unhandled menu items to default processing.
			return false;
		}

		@Override
		public boolean onPrepareActionMode( ActionMode mode, Menu menu )
		{
			updateTitle( mode );

			return true;
		}
	}


	// Modifications for multi-select

	private void bindSelectionState( View convertView, TableRow row )
	{
		View rowContainer = convertView.findViewById( R.id.row_container );
		int position = getPosition( (T) row );
		// A row not found in the list (negative position) is drawn as unselected.
		boolean rowSelected = position >= 0 ? selections.get( position ) : false;

		if ( rowContainer != null )
		{
			rowContainer.setBackgroundResource( rowSelected ? R.color.note_list_item_background_selected : 0 );
		}
	}


	public void toggleSelection( View convertView )
	{
		if ( convertView != null && convertView.getTag() != null )
		{
			TableRow row = (TableRow) convertView.getTag();
			int position = getPosition( (T) row );

			// The bounds check keeps a tag row whose position falls outside the flag list from
			// being toggled.
			if ( position >= 0 && position < selections.size() )
			{
				selections.set( position, !selections.get( position ) );

				bindSelectionState( convertView, row );

				if ( countSelected() > 0 )
				{
					// The action bar can only be started from a FragmentHostActivity, and any
					// other context toggles and repaints rows without one. An existing bar is only
					// invalidated, so onPrepareActionMode refreshes its title.
					if ( actionMode == null && getContext() instanceof FragmentHostActivity )
					{
						actionMode = ( (FragmentHostActivity) getContext() ).startSupportActionMode( new SelectionCallback( this ) );
					}
					else if ( actionMode != null )
					{
						actionMode.invalidate();
					}
				}
				else
				{
					// When the last row is deselected, resetSelection runs so the mode has no
					// empty state.
					resetSelection();
				}
			}
		}
	}


	@Override
	protected void bindItemView( int position, View convertView, T item )
	{
		super.bindItemView( position, convertView, item );

		// Views are recycled, so the long-click listener is attached again on every bind.
		convertView.setOnLongClickListener( this );

		// Items that are not TableRow keep only the base binding, with no selection or note
		// styling.
		if ( !( item instanceof TableRow ) )
		{
			return;
		}

		TableRow row = (TableRow) item;

		bindSelectionState( convertView, row );

		TextView rowNameView = (TextView) convertView.findViewById( R.id.row_name );

		if ( rowNameView != null )
		{
			ViewHelper.setTextAppearance( rowNameView, R.style.NoteListRowTitle );
			rowNameView.setSingleLine();
		}

		TextView rowAltView = (TextView) convertView.findViewById( R.id.row_alt );

		if ( rowAltView != null )
		{
			ViewHelper.setTextAppearance( rowAltView, R.style.NoteListRowAlt );

			// A note with both a name and a date gets 2 preview lines, and one missing either gets
			// 3 to use the space.
			int lines = StringUtils.hasText( row.getName() ) && row.getDate() != null ? 2 : 3;

			rowAltView.setSingleLine( false );
			rowAltView.setMaxLines( lines );
		}

		ViewHelper.setTextAppearance( convertView.findViewById( R.id.row_date ), R.style.NoteListRowDate );
	}

	@Override
	protected int thumbnailWidth()
	{
		return this.dimensionPixels( R.dimen.notes_row_thumbnail_width );
	}

	@Override
	protected int thumbnailHeight()
	{
		// Uses the width dimension, so height and width come out equal.
		return this.dimensionPixels( R.dimen.notes_row_thumbnail_width );
	}


	public void deleteSelectedNotes()
	{
		ArrayList<TableRow> toDelete = new ArrayList<>();

		// Rows are collected before any removal so the selection indexes stay valid for the whole
		// scan. The list ends up ordered from last position to first.
		for ( int i = selections.size() - 1; i >= 0; i -- )
		{
			if ( selections.get( i ) )
			{
				TableRow row = (TableRow) getItem( i );

				toDelete.add( row );
			}
		}

		for ( TableRow row : toDelete )
		{
			AsyncDataUploader.QueueItem queueItem = new AsyncDataUploader.QueueItem();

			queueItem.userId = row.getHandler().authProviderId;
			queueItem.url = row.getHandler().getFeedSource();
			queueItem.method = "DELETE";
			// NoteHandler rows are queued under their sapId, and any other row uses the feed URL
			// as its queue id.
			queueItem.queueId = row.getHandler() instanceof NoteHandler ? ( (NoteHandler) row.getHandler() ).sapId : queueItem.url;
			queueItem.retryOnFailure = true;

			AsyncDataUploader.getInstance().queueItem( queueItem );

			// The row leaves the list as soon as its delete is queued, without waiting for the
			// server.
			removeItem( (T) row );

			if ( row.getHandler() instanceof NoteHandler )
			{
				new NoteDeleteRequest( (NoteHandler) row.getHandler(), queueItem ).send();
			}
		}

		// Sending happens once, after every delete has been queued.
		AsyncDataUploader.transmitQueuedItems();

		Resources r = getContext().getResources();

		String message = null;
		int countSelected = toDelete.size();

		// One deletion shows the single-note message, and several show the count, so "3" fills the
		// format of notes_delete_multiple. None shows no toast.
		if ( countSelected == 1 )
		{
			message = r.getString( R.string.notes_delete_one );
		}
		else if ( countSelected > 1 )
		{
			message = String.format( r.getString( R.string.notes_delete_multiple ), countSelected );
		}

		if ( message != null )
		{
			Toast.makeText( getContext(), message, Toast.LENGTH_SHORT ).show();
		}
	}

	@Override
	public boolean onLongClick( View view )
	{
		toggleSelection( view );

		// Returning true consumes the long click, so it does not also fire the row's click
		// listener.
		return true;
	}


	@Override
	public void setItems( List<T> data, boolean notifyDataSetChanged )
	{
		// A null list leaves the flags untouched. A size change reallocates and clears them before
		// the superclass stores the new data.
		if ( data != null && selections.size() != data.size() )
		{
			setSelectionCount( data.size() );

			resetSelection();
		}

		super.setItems( data, notifyDataSetChanged );
	}
}
