/*
 * A navigation handler that points to another app by its key and may carry a push token URL.
 * navigate passes the key to MainActivity's launcher. getIntent puts the key on the base intent
 * under the "appKey" extra. Both fields go into parcels after the base handler's fields and are
 * read back in that same order.
 */
package com.lanmetra.thechurchapp.handlers.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.PushUtil;
import com.lanmetra.util.StringUtils;

/**
 * A link to another app (by its app key): navigating opens that app in the main screen.
 */
public class AppHandler extends NavigationHandler {
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    @Expose
    @SerializedName("appkey")
    public String appKey;

    @Expose
    @SerializedName("push_token_url")
    protected String pushTokenUrl;

    public String getAppKey() {
        return appKey;
    }

    public String getPushTokenUrl() {
        return pushTokenUrl;
    }

    public boolean supportsPushNotifications() {
        // Push support depends only on whether the token URL is present, as judged by
        // StringUtils.isNotEmpty.
        return StringUtils.isNotEmpty(getPushTokenUrl());
    }

    public void dispatchPromptForPushNotification() {
        PushUtil.promptForPush(this);
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MainActivity.class;
    }

    /** Opens the app through MainActivity's launch, which saves the app stack and picks the sub-app screen. */
    @Override
    public void navigate(android.content.Context context, int intentFlags, int requestCode) {
        // A null context does nothing. Starting an activity from a context that is not an Activity
        // needs FLAG_ACTIVITY_NEW_TASK, so that flag is OR-ed onto the caller's flags. An Activity
        // context gets the flags unchanged.
        if (context != null) MainActivity.Companion.launch(appKey, context,
                intentFlags | (context instanceof android.app.Activity ? 0 : android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public android.content.Intent getIntent(android.content.Context context) {
        android.content.Intent intent = super.getIntent(context);
        // Adds the key under "appKey" to the intent the base class builds. A null intent is
        // returned as is.
        if (intent != null) intent.putExtra("appKey", appKey);
        return intent;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The order here must match readFromParcel: appKey, then pushTokenUrl, both after what the
        // base class writes.
        out.writeString(appKey);
        out.writeString(pushTokenUrl);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        appKey = in.readString();
        pushTokenUrl = in.readString();
    }
}
