/*
 * Checks one at a time the rules that the start path relies on. Data binding must resolve the
 * app's layouts by resource id and by root tag, and the connection bar's binding must follow an
 * ApplicationInstance's connection data. A failed structure load must give placeholder tabs, and
 * an empty tab list must select nothing. A FragmentHostActivity with no handler must react
 * correctly to a stale launch and to back. These tests load no app from a content server; they
 * work with the instance for the key "RULES".
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.binding.ConnectionBarBinding;
import com.lanmetra.thechurchapp.binding.LaunchBinding;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules the start path rests on: data-binding registration, placeholder tabs, stale and empty host screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void dataBindingReachesTheAppsLayoutsByIdAndByRootTag() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // Inflating by layout id must yield the generated LaunchBinding for the splash layout.
        assertTrue(DataBindingUtil.inflate(inflater, R.layout.splash, null, false) instanceof LaunchBinding);
        LayoutDataBinderMapper mapper = new LayoutDataBinderMapper();
        // getLayoutId maps a root tag of the form folder/name_0 to a layout id. The landscape tag
        // resolves to media_info_view, and an unknown tag gives 0.
        assertEquals(R.layout.media_info_view, mapper.getLayoutId("layout-land/media_info_view_0"));
        assertEquals(0, mapper.getLayoutId("layout/unknown_0"));
    }

    @Test
    public void theConnectionBarFollowsTheInstancesConnectionData() {
        ApplicationInstance app = ApplicationInstance.getInstance("RULES");
        // The bar is inflated attached to a FrameLayout parent, so its root gets layout params
        // like the real bar.
        ViewDataBinding bar = DataBindingUtil.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()), R.layout.connection_bar,
                new FrameLayout(RuntimeEnvironment.getApplication()), true);
        assertTrue(bar instanceof ConnectionBarBinding);
        // Binds the instance's connectionBarData. executePendingBindings applies the change at
        // once instead of on the next frame.
        bar.setVariable(2, app.connectionBarData);
        bar.executePendingBindings();
        // With no connection state shown yet, the bar starts hidden.
        assertEquals(View.GONE, bar.getRoot().getVisibility());
        // After showConnectionBar with the text "Offline", the bar becomes visible. Its root is
        // itself the TextView that shows that text.
        app.showConnectionBar(true, false, false, "Offline");
        bar.executePendingBindings();
        assertEquals(View.VISIBLE, bar.getRoot().getVisibility());
        assertEquals("Offline", ((TextView) bar.getRoot()).getText().toString());
    }

    @Test
    public void aFailedStructureLoadShowsPlaceholderTabsAndAnEmptyTabListSelectsNothing() {
        // MainActivity is built for key RULES, and that instance is made current before the
        // failure is reported.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("appKey", "RULES")).setup().get();
        ApplicationInstance app = ApplicationInstance.getInstance("RULES");
        ApplicationInstance.setCurrentInstance(app);
        // A Structure load failure with a null exception must still give tabs rather than throw.
        main.onLoadFailed(app, com.lanmetra.thechurchapp.dataObjects.AppLoadContext.Structure, null);
        // The failure gives four placeholder tabs, with the first one selected.
        assertEquals(4, main.getTabController().getTabItems().size());
        assertEquals(0, main.getTabController().getCurrentIndex());
        // Setting an empty list with index 0 gives a count of 0 and a null current item, not an
        // out-of-range error.
        main.getTabController().setTabItems(new ArrayList<NavigationItem>(), 0);
        assertEquals(0, main.getTabController().getCount());
        assertNull(main.getTabController().getCurrentTabItem());
    }

    @Test
    public void aHostScreenWithNoHandlerAndAStaleLaunchRestartsTheApp() {
        // The host gets no handler, and sapTimestamp is a string of the time 5000 ms ago. Seeing
        // this, the screen starts SplashActivity to restart the app.
        Intent stale = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class)
                .putExtra("sapTimestamp", String.valueOf(System.currentTimeMillis() - 5000));
        Robolectric.buildActivity(FragmentHostActivity.class, stale).setup();
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void backOnAHostScreenWithNoHandlerClosesIt() {
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        // Back on a host with no handler must finish it, not fail.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.isFinishing());
    }
}
