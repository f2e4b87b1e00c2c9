/*
 * Runs list screens on a 400x700 dp mdpi screen, where 1 dp is 1 px. grid.json's display options
 * must give two 160 px columns with the stated item offsets, a name shown on a visible tint, and
 * no card elevation. In list.json, after the header has scrolled away, the border decoration must
 * draw one rectangle per laid-out row.
 */
package com.lanmetra.thechurchapp.handlers;

import static com.lanmetra.thechurchapp.handlers.ContentScreens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.onenewman.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A list's display options: columns and margins from its width, overlay text on a tint, no shadow, row borders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class GridScreenTest {
    @Before
    public void setUp() throws Exception {
        ContentScreens.setUp();
    }

    @Test
    public void gridLaysOutColumnsMarginsAndOverlayTextFromItsDisplayOptions() {
        TableHandler list = handler("list", "grid.json");
        Activity activity = open(list);
        RecyclerView recycler = list(activity);

        // 0.8 of 400 px in cells of at most 200 dp: 2 columns of 160 px; the 80 px left over make
        // three gaps of 26, halved to 13 (the first column gets two)
        assertEquals(2, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // Three rows are laid out, so the first two fill the first grid line.
        List<View> rows = rows(recycler);
        assertEquals(3, rows.size());
        Rect first = new Rect(), second = new Rect();
        recycler.getItemDecorationAt(0).getItemOffsets(first, rows.get(0), recycler, new RecyclerView.State());
        recycler.getItemDecorationAt(0).getItemOffsets(second, rows.get(1), recycler, new RecyclerView.State());
        // A Rect is (left, top, right, bottom). The margins are horizontal only: the first column
        // has 26 left and 13 right, and the second has 13 left and 0 right.
        assertEquals(new Rect(26, 0, 13, 0), first);
        assertEquals(new Rect(13, 0, 0, 0), second);
        // 160 px is the 0.8 of 400 px split over two columns.
        assertEquals(160, cell(rows.get(0)).getLayoutParams().width);

        View cell = cell(rows.get(0));
        // With overlay text, the row's name appears in grid_indicator_name over a visible tint,
        // while the usual row_name is hidden.
        assertEquals("Youth", ((TextView) cell.findViewById(R.id.grid_indicator_name)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.indicator_tint).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.row_name).getVisibility());
        // A card elevation of 0 means no shadow is drawn.
        assertEquals(0f, ((CardView) cell.findViewById(R.id.row_indicator)).getCardElevation(), 0f);
    }

    @Test
    public void rowsScrolledPastTheHeaderAllGetABorder() {
        RecyclerView recycler = list(open(handler("list", "list.json")));
        ((GridAdapter<?>) recycler.getAdapter()).displayOptions.getPalette("theme").block = "#FF000000";
        // The theme's block colour is set to black before drawing. Re-measuring the list at 100 px
        // tall leaves room for few rows, so scrolling 1000 px moves the header out of view.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 100);
        recycler.scrollBy(0, 1000); // the header scrolls out

        int[] borders = {0};
        // The Canvas subclass counts drawRect(RectF, Paint) calls instead of drawing; the bitmap
        // only gives it a target.
        recycler.getItemDecorationAt(0).onDraw(new Canvas(Bitmap.createBitmap(1080, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(RectF rect, Paint paint) { borders[0]++; }
        }, recycler, new RecyclerView.State());
        // One border is drawn for each laid-out row and none for the header, which is out of view.
        assertEquals(rows(recycler).size(), borders[0]);
    }
}
