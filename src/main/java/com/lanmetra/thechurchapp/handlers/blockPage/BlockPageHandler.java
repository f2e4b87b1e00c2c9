/*
 * Describes a block page shown in BlockPageActivity, carrying one top bar style that starts as
 * DEFAULT. The style is passed to the React component as a string prop and carried across Parcel
 * by its enum name. setTopBarStyle can replace it. getFragment builds one BlockPageFragment and
 * caches it until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.blockPage;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;

import kotlin.jvm.internal.Intrinsics;

public final class BlockPageHandler extends ReactNativeHandler {
    public final TopBarStyle getTopBarStyle() {
        return this.topBarStyle;
    }

    public static final String JSON_VALUE = "blockPage";
    @Expose
    private TopBarStyle topBarStyle;
    private HandlerFragment fragment;

    public HandlerFragment getFragment() {
        if (this.fragment == null) {
            this.fragment = new BlockPageFragment(this);
        }

        return this.fragment;
    }

    public Bundle getProps() {
        Bundle bundle = super.getProps();
        // Gson converts the enum to a JSON primitive, and getAsString takes its text for the
        // topBarStyle prop.
        JsonElement jsonElement = (new GsonBuilder()).create().toJsonTree(this.topBarStyle);
        Intrinsics.checkExpressionValueIsNotNull(jsonElement, "GsonBuilder().create().t…sonTree(this.topBarStyle)");
        bundle.putString("topBarStyle", jsonElement.getAsString());
        return bundle;
    }

    public final void setTopBarStyle(TopBarStyle topBarStyle) {
        // Rejects null, so a style set through this setter can always be written by writeToParcel.
        Intrinsics.checkParameterIsNotNull(topBarStyle, "<set-?>");
        this.topBarStyle = topBarStyle;
    }

    public Class<?> getTargetActivityClass() {
        return BlockPageActivity.class;
    }

    public void readFromParcel(Parcel in) {
        Intrinsics.checkParameterIsNotNull(in, "in");
        super.readFromParcel(in);
        // Reads back the constant name written by writeToParcel; valueOf throws if the text
        // matches no TopBarStyle constant.
        this.topBarStyle = TopBarStyle.valueOf(in.readString());
    }

    public void writeToParcel(Parcel out, int flags) {
        Intrinsics.checkParameterIsNotNull(out, "out");
        super.writeToParcel(out, flags);
        // Uses the Java constant name so that readFromParcel can restore the style with valueOf.
        out.writeString(this.topBarStyle.name());
    }

    public void resetFragment() {
        this.fragment = null;
    }

    public BlockPageHandler() {
        super();
        this.type = HandlerType.BlockPage;
        this.handlerName = JSON_VALUE;
        this.topBarStyle = TopBarStyle.DEFAULT;
    }

}
