/*
 * Base adapter that offers an optional item-click listener for subclasses to call. It passes
 * view-holder creation to createViewHolder after storing the parent's context.
 */
package app.appmanager

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class ClickableAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    var listener: OnItemClickListener? = null
    /**
     * Set only in onCreateViewHolder, so reading it before the first holder is created throws.
     */
    lateinit var context: Context

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        context = parent.context
        return createViewHolder(parent.context, parent, viewType)
    }

    abstract fun createViewHolder(context: Context, parent: ViewGroup, viewType: Int): VH
}
