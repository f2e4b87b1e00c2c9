package com.lanmetra.widgets

import android.content.Context
import android.view.View
import com.lanmetra.thechurchapp.dataObjects.HeaderItem
import java.lang.ref.WeakReference

/**
 * Navigates with the header item's navigation handler, if it has one.
 */
class HeaderItemClickListener internal constructor(
    private val item: HeaderItem,
    private val reference: WeakReference<Context>
) : View.OnClickListener {
    /**
     * The context is held weakly, so a destroyed activity is not kept alive by the listener;
     * navigate then receives null.
     */
    override fun onClick(v: View) {
        item.navigationHandler?.navigate(reference.get())
    }
}
