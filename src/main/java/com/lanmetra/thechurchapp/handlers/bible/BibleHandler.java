/*
 * Describes a bible screen drawn by React Native. Gson fills the four reading plan fields from
 * JSON; the fields are then passed to the React component as props and carried across Parcel round
 * trips. getFragment builds one BibleFragment and reuses it until resetFragment clears it. Before
 * navigating, the handler takes the provider id of the current auth session if none is set yet.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.util.ApplicationInstance;

import kotlin.jvm.internal.Intrinsics;

/**
 * Handler for a bible
 */
public final class BibleHandler extends ReactNativeHandler {
    public static final String JSON_VALUE = "bible";

    @Expose
    @SerializedName("reading_plan_id")
    private String readingPlanId;

    @Expose
    @SerializedName("reading_plan_url")
    private String readingPlanUrl;

    @Expose
    @SerializedName("reading_plan_start_date")
    private String readingPlanStartDate;

    @Expose
    @SerializedName("reading_plan_title")
    private String readingPlanTitle;

    /**
     * Cached fragment; null until the first getFragment call, and null again after resetFragment
     * so the next call builds a new one.
     */
    private HandlerFragment fragment;

    public BibleHandler() {
        super();
        this.type = HandlerType.Bible;
        this.handlerName = JSON_VALUE;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new BibleFragment(this);
        }
        return fragment;
    }

    @Override
    public Bundle getProps() {
        // Adds to the base props rather than replacing them, so the component receives both the
        // shared keys and the reading plan keys; a null field is stored as a null string.
        Bundle bundle = super.getProps();
        bundle.putString("readingPlanId", readingPlanId);
        bundle.putString("readingPlanUrl", readingPlanUrl);
        bundle.putString("readingPlanStartDate", readingPlanStartDate);
        bundle.putString("readingPlanTitle", readingPlanTitle);
        return bundle;
    }

    @Override
    public void navigate(Context context, int intentFlags, int requestCode) {
        // Fills the provider id only when it is missing, so an id that is already set is kept;
        // with no current session it stays null.
        if (authProviderId == null) {
            ApplicationInstance appInstance = ApplicationInstance.getCurrentInstance();
            AuthSession session = appInstance.getAuthManager().getCurrentSession();
            authProviderId = session != null ? session.providerId : null;
        }
        super.navigate(context, intentFlags, requestCode);
    }

    @Override
    public void readFromParcel(Parcel in) {
        Intrinsics.checkParameterIsNotNull(in, "in");
        super.readFromParcel(in);
        // Reads the values in the same order writeToParcel writes them, after the base fields;
        // reordering either side would shift every value into the wrong field.
        readingPlanId = in.readString();
        readingPlanUrl = in.readString();
        readingPlanStartDate = in.readString();
        readingPlanTitle = in.readString();
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        super.writeToParcel(out, flags);
        out.writeString(readingPlanId);
        out.writeString(readingPlanUrl);
        out.writeString(readingPlanStartDate);
        out.writeString(readingPlanTitle);
    }
}
