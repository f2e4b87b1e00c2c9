/*
 * Static helpers that open the dialer, an email chooser or a browser (showing a toast and logging
 * on failure), build and refresh options-menu items for favorites, set-as-home, now-playing and
 * chat, show and hide the keyboard, keep install identifiers and the chat badge count in
 * preferences, tidy notification channels, and hold back trigger dispatch until MainActivity is
 * current. Most helpers reach the application context through TheChurchApp rather than a passed
 * context. The menu methods share item ids: buildKebabMenu adds the favorites and set-as-home
 * items hidden, and updateFavoritesMenuItems only changes items it finds, deciding their
 * visibility and title. The badge count written by setChatBadgeNumber is read back when
 * updateNowPlayingAndChatMenu refreshes the chat icon.
 */
package com.lanmetra.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedClient;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandlers;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesState;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.handlers.notification.NotificationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.media.PlaybackController;
import com.lanmetra.thechurchapp.onenewman.R;
import com.lanmetra.widgets.BadgeDrawable;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenuHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class AppUtil {

    /**
     * Resolves the resource, following references, and returns its float only when the resolved
     * type is TYPE_FLOAT; any other type, such as an integer or dimension, yields 1.0f. A stored
     * float 0.5 gives 0.5, an integer 2 gives 1.0. An unknown id throws
     * Resources.NotFoundException from getValue, which is not caught here.
     */
    public static float getFloatResource(int resourceId) {
        // Getting values resources
        TypedValue value = new TypedValue();
        TheChurchApp.getAppContext().getResources().getValue(resourceId, value, true);
        float floatValue;
        if (value.type == TypedValue.TYPE_FLOAT) {
            floatValue = value.getFloat();
        }
        else {
            floatValue = 1.0f;
        }
        return floatValue;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void bringLauncherToFront(){
        // getAppTasks needs API 21, so older devices return here with no effect despite the
        // annotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        ActivityManager am = (ActivityManager) TheChurchApp.getAppContext().getSystemService(Activity.ACTIVITY_SERVICE);
        if (am == null) return;

        // Walks this app's own tasks and moves to the front the first one whose base intent
        // carries the launcher category, then stops. Base intents with no categories are skipped,
        // and any exception while reading tasks is swallowed, leaving task order as it was.
        try {
            Iterator<ActivityManager.AppTask> tasks = am.getAppTasks().iterator();
            while (tasks.hasNext()) {
                ActivityManager.AppTask next = tasks.next();
                Intent base = next.getTaskInfo().baseIntent;
                Set<String> cs = base.getCategories();
                if (cs == null) continue;
                if (!cs.contains(Intent.CATEGORY_LAUNCHER)) {
                    continue;
                }
                next.moveToFront();
                break;
            }
        }
        catch (Exception ex){
        }
    }

    public static void placeCall(Context ctx, String number) {
        // Every non-digit goes, so "+1 (555) 010-2000" becomes "15550102000" and the plus sign is
        // lost. This runs outside the try, so number must not be null.
        final String justNumbers = number.replaceAll("\\D", "");
        try {
            // ACTION_DIAL only fills in the dialer; the user still has to press call, and no call
            // permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + justNumbers));
            ctx.startActivity(callIntent);
        }
        catch(Exception e) {
            AppUtil.showContextToast(ctx, ctx.getString(R.string.error_cannot_place_call));
            Log.e("AppUtil", "Call failed to " + justNumbers, e);
        }
    }

    /**
     * Each extra is added only when non-null, and the chooser title comes from a string resource.
     * The cast of ctx to Activity happens inside the try, so a non-Activity context ends in the
     * toast and log instead of a crash.
     */
    public static void sendEmail(Context ctx, String subject, String emailBody) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            if (subject != null) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if (emailBody != null) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }

            sendIntent.setType("plain/text");
            ((Activity) ctx).startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.email_chooser)));

        } catch (Exception e) {
            AppUtil.showContextToast(ctx, "Could not launch email application");
            Log.e("AppUtil", "Could not send email", e);
        }
    }

    public static void openBrowser(Context ctx, URL url) {
        try {
            // note: test with = adb shell am start -a android.intent.action.VIEW -d <Uri>
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // A null url throws here, inside the try, and so lands in the same toast and log path
            // as a failed launch.
            intent.setData(Uri.parse(url.toExternalForm()));
            ctx.startActivity(intent);
        }
        catch(Exception e) {
            AppUtil.showContextToast(ctx, "Could not launch browser");
            Log.e("AppUtil", "Intent calling external browser failed", e);
        }
    }

    /**
     * Only changes items already in the menu. Both items require the APPS favorites handler to be
     * READY_FOR_ACTION, favorites enabled on the root instance, and a current app key that is
     * non-null and differs, ignoring case, from the default key; any failing condition hides the
     * item.
     */
    public static void updateFavoritesMenuItems(Menu menu) {
        final ApplicationInstance ai = ApplicationInstance.getCurrentInstance();
        final FavoritesHandler appHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);

        MenuItem favoritesItem = menu.findItem(R.id.menuitem_favorites_addremove);
        if (favoritesItem != null) {
            // Show add/remove option only if in the Ready state.
            boolean favoritesItemVisible = false;
            if (appHandler.state == FavoritesState.READY_FOR_ACTION) {
                if(ApplicationInstance.getRootInstance().isFavoritesEnabled() && ai.appKey != null &&
                    !ai.appKey.equalsIgnoreCase( FeedClient.getDefaultAppKey() ) ){
                    // Figure out the current state of the instance menu item,
                    // and update the text of the menu item appropriately.
                    final boolean resourceExistsInFavorites = appHandler.hasResource(ai);
                    // The title mirrors the click toggle set up in buildKebabMenu: present in
                    // favorites shows remove, absent shows add.
                    favoritesItem.setTitle(resourceExistsInFavorites ?
                        R.string.favorites_action_remove :
                        R.string.favorites_action_add);
                    favoritesItemVisible = true;
                }
            }
            favoritesItem.setVisible(favoritesItemVisible);
        }

        MenuItem setAsHomeItem = menu.findItem(R.id.menuitem_set_as_home);
        if (setAsHomeItem != null){
            boolean homeItemVisible = false;
            if (appHandler.state == FavoritesState.READY_FOR_ACTION) {
                if(ApplicationInstance.getRootInstance().isFavoritesEnabled() &&
                  ai.appKey != null && !ai.appKey.equalsIgnoreCase( FeedClient.getDefaultAppKey() ) ) {
                    // Set-as-home additionally needs canBecomeHome, so it can stay hidden while
                    // the favorites item is shown.
                    if (ai.canBecomeHome()) {
                        homeItemVisible = true;
                    }
                }
            }
            setAsHomeItem.setVisible(homeItemVisible);
        }
    }

    /**
     * The disabled title item acts as a marker, so the whole build runs once per menu. Row items
     * take ids and order from a counter starting at 1: rows without sharing data navigate on
     * click, rows whose sharing data has content get a share action provider, and rows with empty
     * sharing data are dropped. Rows [navigate, empty share, share with content] become ids 1 and
     * 2; favorites then gets order 3 and set-as-home order 4.
     */
    public static void buildKebabMenu(Menu menu, final Context context){

        if (menu.findItem(R.id.kebab_menu_title)!=null){
            //property we use to create menu items as not already displayed. Already created
            //means no need to do anything.
            return;
        }

        AppMenuHandler h = new AppMenuHandler();
        h.feedCacheKey = AppMenuHandler.KEY_KEBAB_MENU;
        h.loadData();

        if (menu.findItem(R.id.kebab_menu_title)==null) {
            MenuItem item = menu.add(Menu.NONE, R.id.kebab_menu_title, Menu.NONE, ApplicationInstance.getCurrentInstance().getTitle());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            item.setEnabled(false);
        }

        //Items may already be in the menu, so make sure none is created twice.
        int i=1;
        if (h.rows!=null && h.rows.size()>0) {
            for (final TableRow row : h.rows) {
                SharingData data = row.getSharingData();
                if (data==null) {
                    // Row ids are small integers, so this lookup keeps the same id from being
                    // added twice.
                    if (menu.findItem(i) == null) {
                        MenuItem item = menu.add(Menu.NONE, i, i, row.getName());
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Only a NavigationHandler row does anything, navigating from the
                                // application context; the click is consumed either way.
                                if (row.getHandler() instanceof NavigationHandler) {
                                    NavigationHandler nh = (NavigationHandler) row.getHandler();
                                    nh.navigate(AppUtil.getAppContext());
                                }
                                return true;
                            }
                        });
                    }
                }
                else if (data.hasContent())
                {
                    if (menu.findItem(i) == null) {
                        MenuItem item = menu.add(Menu.NONE, i, i, row.getName());
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        MenuItemCompat.setActionProvider(item, new TCAShareActionProvider(context));
                        TCAShareActionProvider.setupMenuItem(context, item, data, null);
                    }
                }
                else {
                    // skipped rows don't use up an item id
                    continue;
                }
                i++;
            }
        }

        // Added hidden with the add title; updateFavoritesMenuItems later shows it and sets the
        // right title.
        if (menu.findItem(R.id.menuitem_favorites_addremove) == null){
            MenuItem favoritesItem = menu.add(Menu.NONE, R.id.menuitem_favorites_addremove, i, R.string.favorites_action_add);
            favoritesItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            favoritesItem.setVisible(false);
            favoritesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The instance and handler are looked up at click time, so the toggle acts
                        // on whichever instance is current then, not when the menu was built.
                        final ApplicationInstance ai = ApplicationInstance.getCurrentInstance();
                        final FavoritesHandler appHandler = FavoritesHandlers.getInstance().getHandler(FavoritesType.APPS);

                        if(!appHandler.hasResource(ai)) {
                            appHandler.add(ai);
                        }
                        else {
                            appHandler.remove(ai);
                        }
                        return true;
                    }
                });
        }
        // Incremented even when the favorites item already existed, keeping set-as-home ordered
        // after it.
        i+=1;

        if(menu.findItem(R.id.menuitem_set_as_home) == null) {
            MenuItem setAsHomeItem = menu.add(Menu.NONE,
                R.id.menuitem_set_as_home, i, R.string.favorites_action_set_as_home);
            setAsHomeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            setAsHomeItem.setVisible(false);
            setAsHomeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    final ApplicationInstance ai = ApplicationInstance.getCurrentInstance();
                    // canBecomeHome is checked again at click time because the item may still be
                    // visible after the instance changed.
                    if (ai.canBecomeHome()) {
                        ai.dispatchPromptForSetAsHome();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Both margin helpers ignore a null LayoutParams and otherwise set the start or end margin
     * directly.
     */
    static public void setMarginStartCompat(ViewGroup.MarginLayoutParams lp, int marginStart){
        if (lp==null) return;

        lp.setMarginStart(marginStart);
    }

    static public void setMarginEndCompat(ViewGroup.MarginLayoutParams lp, int marginEnd){
        if (lp==null) return;

        lp.setMarginEnd(marginEnd);
    }

    public static void showKeyboard( final EditText activeText, Context context){
        // A null field is ignored; context must not be null, as it is used at once for the input
        // service.
        if (activeText==null) return;
        InputMethodManager keyboard = (InputMethodManager)
            context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        keyboard.showSoftInput(activeText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showToast(String msg){
        noOp(getAppContext(), msg);
    }

    public static void showContextToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(String msg){
        // Going through the application context lets this work with no activity in front.
        Toast.makeText(getAppContext().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isPlayServicesAvailable(Context context){

        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Only SUCCESS counts; results such as service missing or needing an update all give
        // false.
        return result == ConnectionResult.SUCCESS;
    }

    public static void installSecurityProvider(Context context){
        // The provider is only installed when Play services are available, and any failure is
        // logged rather than thrown, leaving the existing provider in place.
        if ( isPlayServicesAvailable(context)) {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (Exception os) {
                Log.e( "SecurityException", "Could not update Security Provider." );
            }
        }
    }

    public static void noOp(Context ctx, String msg){
    }

    public static Context getAppContext(){
        return TheChurchApp.getAppContext();
    }

    public static String getPackageName(){

        return getAppContext().getPackageName();
    }

    public static String getInstallUid(){
        // An absent key reads as 0, and 0 or a negative value gives null.
        long uid = TheChurchApp.getDefaultPreferences().getLong("app_install_uid", 0);
        if (uid>0){
            return String.valueOf(uid);
        }

        return null;
    }

    /**
     * Prefers the no-backup preferences; when the id is missing there it is read from the default
     * preferences, removed from them, and written to the no-backup ones. If neither had it, a
     * random UUID is created and stored, so later calls return the same id.
     */
    public static String getUserInstallId(){
        SharedPreferences prefs = TheChurchApp.getNoBackupPreferences();
        String value = prefs.getString("user_install_id", null);
        if (value==null){
            prefs = TheChurchApp.getDefaultPreferences();
            value = prefs.getString("user_install_id", null);
            prefs.edit().remove("user_install_id").commit();

            prefs = TheChurchApp.getNoBackupPreferences();
            prefs.edit().putString("user_install_id", value).commit();
        }

        if (value==null) {
            value = UUID.randomUUID().toString();
            // By this point prefs always refers to the no-backup preferences, whichever branch ran
            // above.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("user_install_id", value);
            editor.commit();
        }

        return value;
    }

    public static int getChatBadgeNumber() {
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        // Returns 0 until saveChatBadgeNumber has stored a count.
        return prefs.getInt("savedChatBadgeNumber", 0 );
    }

    public static Date now() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    public static long getCurrentTimeMillis() {
        // Milliseconds since the epoch, taken from the same Calendar-based now().
        return now().getTime();
    }

    public static void refreshOptionsMenu(){
        // Only AppCompatActivity menus are invalidated; any other current activity, or none, is
        // left alone.
        if (TheChurchApp.getCurrentActivity() instanceof AppCompatActivity){
            ((AppCompatActivity)TheChurchApp.getCurrentActivity()).supportInvalidateOptionsMenu();
        }
    }

    public static void hideKeyboard(Context context) {
        // Needs an Activity with a window; the decor view's token lets this close the keyboard
        // whichever view has focus.
        if (!(context instanceof  Activity)){
            return;
        }

        Activity activity = (Activity)context;
        View v = null;
        if (activity.getWindow() != null){
            v = activity.getWindow().getDecorView();
        }
        if (v==null){
            return;
        }
        InputMethodManager imm = (InputMethodManager)TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }

    public static void cleanupNotificationChannels()
    {
        int buildVersion = Build.VERSION.SDK_INT;
        // Channels exist only from API 26, so earlier versions return here.
        if (buildVersion < Build.VERSION_CODES.O ) return;

        NotificationManager mgr = (NotificationManager)TheChurchApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel with id "sap" is deleted on every call, whether or not it exists.
        mgr.deleteNotificationChannel("sap");

        String psnID = NotificationHandler.NOTIFICATION_CHANNEL_ID;
        NotificationChannel channel = mgr.getNotificationChannel(psnID);

        // The push channel is deleted only when it exists with an importance other than high;
        // Android doesn't let an app raise the importance of an existing channel, so a later
        // creation under this id can only take effect after the delete.
        if (channel!=null && channel.getImportance()!= NotificationManager.IMPORTANCE_HIGH){
            mgr.deleteNotificationChannel(psnID);
        }
    }

    public static void setChatBadgeNumber(int newNumber){
        // The count is saved first so that the menu rebuild triggered next reads the new value.
        saveChatBadgeNumber(newNumber);

        if (TheChurchApp.getCurrentActivity() !=null) {
            TheChurchApp.getCurrentActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Nothing changes when the activity intent has a suppress_actionbar extra, even an empty one.
     * Now-playing is added while playback is active or a playlist is saved and removed otherwise;
     * chat shows when the root instance has chat enabled and the activity isn't tied to a chat.
     * Finally a BaseActivity gets its top-bar theme applied to the menu.
     */
    public static void updateNowPlayingAndChatMenu(Menu menu, Context context){

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity != null && activity.getIntent() != null
                && activity.getIntent().getStringExtra("suppress_actionbar") != null) {
                //action bar suppressed, leave it off
                return;
            }
        }

        boolean showNowPlaying = (PlaybackController.getInstance().isActive() || PlaybackController.getInstance().hasSavedPlaylist());
        MenuItem miNowPlaying = menu.findItem(R.id.nowPlayingButton);
        if (miNowPlaying==null && showNowPlaying){
            miNowPlaying = menu.add(Menu.NONE, R.id.nowPlayingButton, Menu.NONE, R.string.nowplaying_button);
            miNowPlaying.setIcon(R.drawable.title_bar_now_playing);
            miNowPlaying.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else if (miNowPlaying!=null && !showNowPlaying){
            menu.removeItem(R.id.nowPlayingButton);
        }

        boolean chatEnabled = ApplicationInstance.getRootInstance().isChatEnabled() && !AppUtil.hasChatAssociation(context);
        MenuItem miChat = menu.findItem(R.id.menuitem_chat);
        if (miChat!=null){
            if (!chatEnabled ){
                menu.removeItem(R.id.menuitem_chat);
            }
        }
        else if (chatEnabled) {
            // Order 1 places chat among the early items, and the badge drawable is what the count
            // update below relies on.
            miChat = menu.add(Menu.NONE, R.id.menuitem_chat, 1, R.string.button_chat);
            miChat.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            miChat.setIcon(new BadgeDrawable(R.drawable.icon_bar_chat));
        }

        // When chatEnabled is true miChat is never null here, because it was either found or just
        // added.
        if (chatEnabled && (miChat.getIcon() instanceof BadgeDrawable)){
            final BadgeDrawable bd = (BadgeDrawable)miChat.getIcon();
            bd.setCount(AppUtil.getChatBadgeNumber());
        }

        if (context instanceof BaseActivity) {
            ThemeApplier.Builder builder =  ((BaseActivity)context).createTopBarBuilder();
            builder.setGravity(Gravity.NO_GRAVITY);
            builder.setTarget(menu);
            builder.apply();
        }
    }

    /**
     * True only for an Activity whose intent carries a non-empty associated_chat extra.
     */
    public static boolean hasChatAssociation(Context context){
        if (!(context instanceof Activity)){
            return false;
        }

        Activity activity = (Activity)context;
        String chatId = activity.getIntent().getStringExtra("associated_chat");
        return StringUtils.isNotEmpty(chatId);
    }

    /**
     * Returns null when the context isn't an Activity, when associated_appkey is missing or empty,
     * or when no instance is registered for that key.
     */
    public static ApplicationInstance getAssociatedInstance(Context context){
        if (!(context instanceof Activity)){
            return null;
        }

        Intent intent = ((Activity)context).getIntent();
        String key = intent.getStringExtra("associated_appkey");
        if (!StringUtils.isNotEmpty(key)){
            return null;
        }
        if(!ApplicationInstance.hasInstanceForKey(key)){
            return null;
        }

        return ApplicationInstance.getInstance(key);
    }

    public static void openChat(){
        // Checks the chat provider instance, which can differ from the root instance checked in
        // updateNowPlayingAndChatMenu.
        if (!ApplicationInstance.getChatProviderInstance().isChatEnabled()){
            return;
        }

        NavigationHandler nh = NavigationHandler.CreateHandler("chat", (String) null);
        if (nh!=null) {
            // Both extras are set before navigating so the chat screen receives the root app and
            // chat associations.
            nh.setExtraWithRootAppAssociation();
            nh.setExtraWithChatAssociation();
            nh.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    public static void saveChatBadgeNumber(int chatBadgeNumber){
        SharedPreferences prefs = TheChurchApp.getDefaultPreferences();
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("savedChatBadgeNumber", 	chatBadgeNumber);
        // apply writes to disk in the background, but the in-memory value is visible at once to
        // getChatBadgeNumber.
        editor.apply();
    }

    public static void openUrl(Context ctx, String url) {
        URL finalUrl = null;
        try {
            // A string with no protocol, for example, makes this throw; it is logged and finalUrl
            // stays null.
            finalUrl = new URL(url);
        }
        catch(MalformedURLException e){
            Log.e("AppUtil", "Malformed URL", e);
            //we just open on null. We could change this call as we know it's a bad URL
        }

        openBrowser(ctx, finalUrl);
    }

    /*
       Fires the current instance's triggers once MainActivity is the current activity:
       right away if it already is, otherwise when it is next resumed.
     */
    public static void dispatchTriggersWhenReady() {
        Activity ca = TheChurchApp.getCurrentActivity();
        if (ca instanceof MainActivity) {
            //safe to fire triggers on this activity
            ApplicationInstance ai = ApplicationInstance.getCurrentInstance();
            ai.dispatchTriggers();
        } else {
            // Each call made while MainActivity isn't current registers its own callback, and each
            // fires the triggers once.
            TheChurchApp.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (activity instanceof MainActivity) {
                        //safe to fire triggers on this activity
                        ApplicationInstance ai = ApplicationInstance.getCurrentInstance();
                        ai.dispatchTriggers();
                        // Unregistering inside the callback makes it fire on the first
                        // MainActivity resume only.
                        TheChurchApp.getInstance().unregisterActivityLifecycleCallbacks(this);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }
            });
        }
    }
}
