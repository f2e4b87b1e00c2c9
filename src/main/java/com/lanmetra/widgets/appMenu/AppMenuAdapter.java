/*
 * Side-menu rows reuse the table adapter's binding and add one step: each bound row's selected
 * state is set from whether its position equals selectedPosition, a field kept by TableAdapter.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.View;

import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.table.TableAdapter;
import com.lanmetra.util.glide.GlideRequests;

import java.util.List;

/** The side menu's rows: table rows, with the row at selectedPosition marked selected. */
public class AppMenuAdapter<T> extends TableAdapter<T> {
    public AppMenuAdapter(Context context, View.OnClickListener onClickListener, GlideRequests glideRequests, int layoutId,
                          List<T> rows, Header header) {
        super(context, onClickListener, glideRequests, layoutId, rows, header);
    }

    @Override
    protected void bindItemView(int position, View view, T object) {
        super.bindItemView(position, view, object);
        // The state is set on every bind, true or false, because a recycled view would otherwise
        // keep the selected state of the row it showed before.
        view.setSelected(position == selectedPosition);
    }
}
