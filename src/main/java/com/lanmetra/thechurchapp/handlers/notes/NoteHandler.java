package com.lanmetra.thechurchapp.handlers.notes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * Notes ("notes"): a list of the user's notes, each row's action a note of its own (its URL and
 * "sapid"), shown by NoteListFragment where selected notes can be deleted.
 */
public class NoteHandler extends TableHandler {
    public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    @Expose
    @SerializedName("sapid")
    public String sapId;

    @Override
    public HandlerFragment getFragment() {
        // Made once and kept until reset, so the handler keeps showing the same fragment.
        if (fragment == null) {
            fragment = new NoteListFragment(this);
        }
        return fragment;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the superclass fields and read back in the same order.
        out.writeString(sapId);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        sapId = in.readString();
    }
}
