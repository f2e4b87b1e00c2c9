/*
 * Feeds a list of items to a RecyclerView, with optional header, top-margin and footer rows around
 * them. Subclasses turn those rows on through the Enabled methods and supply their views through
 * the create and bind hooks. itemIndexOffset converts between adapter positions and list indexes,
 * and getItemViewType, onCreateViewHolder and onBindViewHolder route each position to the matching
 * hook. The list is replaced as a whole rather than edited in place.
 */
package com.lanmetra.thechurchapp.dataObjects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.lanmetra.widgets.viewholders.FooterViewHolder
import com.lanmetra.widgets.viewholders.HeaderViewHolder
import com.lanmetra.widgets.viewholders.ItemViewHolder
import com.lanmetra.widgets.viewholders.TopMarginViewHolder

open class BaseArrayAdapter<T>(protected open val context: Context, protected val onItemClickListener: View.OnClickListener?, @param:LayoutRes protected val itemLayoutResourceId: Int, objects: List<T>, var header: Header?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A null list counts as empty in getItemCount.
     */
    private var items: List<T>?

    init {
        items = objects
    }

    open fun setItems(items: List<T>?) {
        setItems(items, true)
    }

    open fun setItems(newItems: @JvmSuppressWildcards List<T>?, notifyDataSetChanged: Boolean = true) {
        // The new list is kept by reference, not copied, so later changes to it show through.
        if (newItems !== items) {
            items = newItems
        }
        // Passing false lets a caller such as removeItem send a finer-grained notification itself.
        if (notifyDataSetChanged) {
            notifyDataSetChanged()
        }
    }

    fun getItem(position: Int): T? {
        // This takes a list index, not an adapter position, and throws when the index is out of
        // range.
        return if (items != null) items!![position] else null
    }

    override fun getItemCount(): Int {
        // For example, three items with a header and a footer give 3 + 1 + 1 = 5 rows.
        return (if (items != null) items!!.size else 0) + itemIndexOffset() + (if (footerViewEnabled()) 1 else 0)
    }

    fun getPosition(item: T): Int {
        return (if (items != null) items!!.indexOf(item) else -1)
    }

    protected open fun headerViewEnabled(): Boolean {
        return header != null && header!!.style != Header.HeaderStyle.NONE
    }

    protected open fun topMarginViewEnabled(): Boolean {
        return false
    }

    protected open fun footerViewEnabled(): Boolean {
        return false
    }

    protected open fun itemIndexOffset(): Int {
        var offset = 0
        // The header comes first and the top margin second, so with both enabled the items start
        // at adapter position 2.
        if (headerViewEnabled()) offset++
        if (topMarginViewEnabled()) offset++
        return offset
    }

    override fun getItemViewType(position: Int): Int {
        // With both header and margin enabled, position 0 is the header and position 1 the margin.
        // With only the margin, the margin takes position 0. The footer is the last position, such
        // as position 4 of 5 rows.
        return if (headerViewEnabled() && position == 0) VIEW_TYPE_HEADER else if (topMarginViewEnabled() && !headerViewEnabled() && position == 0) VIEW_TYPE_TOP_MARGIN else if (topMarginViewEnabled() && headerViewEnabled() && position == 1) VIEW_TYPE_TOP_MARGIN else if (footerViewEnabled() && position == getItemCount() - 1) VIEW_TYPE_FOOTER else VIEW_TYPE_DEFAULT
    }

    protected open fun createHeaderView(parent: ViewGroup, headerStyle: Header.HeaderStyle): View {
        return View(context)
    }

    protected open fun bindHeaderView(headerView: View, header: Header?) {}
    protected open fun createTopMarginView(parent: ViewGroup): View {
        return View(context)
    }

    protected open fun bindTopMarginView(marginView: View) {}
    protected open fun createFooterView(parent: ViewGroup): View {
        return View(context)
    }

    protected open fun bindFooterView(footerView: View) {}
    protected open fun createItemView(parent: ViewGroup, viewType: Int): View {
        return LayoutInflater.from(context).inflate(itemLayoutResourceId, parent, false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_HEADER) {
            // The elvis fallback covers a null header.
            val view = createHeaderView(parent, header?.style ?: Header.HeaderStyle.NONE)
            return HeaderViewHolder(view)
        } else if (viewType == VIEW_TYPE_TOP_MARGIN) {
            val view = createTopMarginView(parent)
            return TopMarginViewHolder(view)
        } else if (viewType == VIEW_TYPE_FOOTER) {
            val view = createFooterView(parent)
            return FooterViewHolder(view)
        } else {
            val view = createItemView(parent, viewType)
            return ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            bindHeaderView(holder.itemView, header)
        } else if (holder is TopMarginViewHolder) {
            bindTopMarginView(holder.itemView)
        } else if (holder is FooterViewHolder) {
            bindFooterView(holder.itemView)
        } else if (position >= itemIndexOffset()) {
            val listPosition = position - itemIndexOffset()
            val item = if ((items?.size ?: 0) > 0) items?.get(listPosition) else null
            bindItemView(listPosition, holder, item as T)
        }
    }

    protected open fun bindItemView(position: Int, itemView: View, item: T) {
        // The item is stored as the view's tag, so the shared click listener can read which item
        // the clicked view shows.
        itemView.setOnClickListener(onItemClickListener)
        itemView.tag = item
    }

    /**
     * Subclasses that need the holder override this overload, and by default it forwards to the
     * view-based one.
     */
    protected open fun bindItemView(position: Int, holder: RecyclerView.ViewHolder, item: T) {
        bindItemView(position, holder.itemView, item)
    }

    open fun removeItem(item: T) {
        // Only the first item found equal by equals is removed.
        val position = if (items != null) items!!.indexOf(item) else -1
        if (position >= 0 && items != null) {
            // A copy is edited and swapped in, so the list the caller handed over is not changed.
            val tempItems = ArrayList<T>(items!!)
            tempItems.removeAt(position)
            setItems(tempItems, false)
            // The index is in list coordinates; the adapter position adds the rows above the items.
            notifyItemRemoved(position + itemIndexOffset())
        }
    }

    companion object {
        const val VIEW_TYPE_DEFAULT = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_TOP_MARGIN = 2
        const val VIEW_TYPE_FOOTER = 3
    }
}
