/*
 * Unit checks on data objects that screens read. ImageSet picks a URL for a requested size and
 * style. DisplayOptions, parsed with Gson, lets one palette name another and completes missing
 * colours from the theme. BaseArrayAdapter reports a removal at the adapter position, which counts
 * the header row.
 */
package com.lanmetra.thechurchapp.dataObjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.handlers.common.CommonGsonAdapters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;

/** The rules the screens rest on: which image size is taken, how palettes are read and completed, and which row a removed item was. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    @Test
    public void theSmallestImageAtLeastThatWideIsTakenElseTheWidest() throws Exception {
        ImageSet set = new ImageSet();
        set.addItem(new URL("https://img.example/400"), 400, null);
        set.addItem(new URL("https://img.example/100"), 100, null);
        set.addItem(new URL("https://img.example/200"), 200, null);
        // Only this entry has the style icon_circle; the other three have a null style.
        set.addItem(new URL("https://img.example/icon"), 50, "icon_circle");
        // 200 is the smallest width among 100, 200 and 400 that is at least the 150 asked for.
        assertEquals("https://img.example/200", set.getOptimalUrlString(150, 120, null));
        // No image reaches 900, so the widest one, 400, is chosen.
        assertEquals("https://img.example/400", set.getOptimalUrlString(900, 900, null));
        // A style request returns the icon_circle image even though its width of 50 is below the
        // 96 asked for.
        assertEquals("https://img.example/icon", set.getOptimalUrlString(96, 96, "icon_circle"));
        // No image has the style banner, so the result is null.
        assertNull(set.getOptimalUrl(96, 96, "banner"));
    }

    @Test
    public void aPaletteNamingAnotherSharesItAndMissingColoursComeFromTheTheme() {
        DisplayOptions options = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(CommonGsonAdapters.FACTORY).create()
                .fromJson("{\"palettes\":{\"theme\":{\"primary\":\"#FF000080\",\"block\":\"#FFEEEEEE\"},"
                        + "\"subtabBar\":{\"colors\":\"theme\"},\"sideMenu\":{\"primary\":\"#FF202020\"}}}", DisplayOptions.class);
        // subtabBar's colors field names theme, so both lookups return the same object, not a
        // copy.
        assertSame(options.getPalette("theme"), options.getPalette("subtabBar"));

        // ensureColorPalettes and then validate fill in sideMenu's missing colours.
        options.ensureColorPalettes();
        options.validate();
        // sideMenu keeps its own primary. Its missing block colour is taken from theme: #FFEEEEEE
        // read as ARGB is 0xFFEEEEEE.
        assertEquals(0xFF202020, options.getPalette("sideMenu").getPrimaryColor());
        assertEquals(0xFFEEEEEE, options.getPalette("sideMenu").getBlockColor());
        // An unknown palette name gives null.
        assertNull(options.getPalette("missing"));
    }

    @Test
    public void aRemovedItemIsReportedAtItsRowBelowTheHeader() {
        Header header = new Header();
        header.setStyle(Header.HeaderStyle.BANNER);
        // A BANNER header occupies adapter position 0, so the items "a" and "b" sit at positions 1
        // and 2.
        BaseArrayAdapter<String> adapter = new BaseArrayAdapter<>(RuntimeEnvironment.getApplication(), null, 0, Arrays.asList("a", "b"), header);
        // A one-element array lets the anonymous observer write the position.
        int[] removedAt = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removedAt[0] = positionStart;
            }
        });
        adapter.removeItem("b");
        // "b" is at list index 1 and is reported at adapter position 2, one below its index
        // because of the header.
        assertEquals(2, removedAt[0]);
    }
}
