/*
 * Shows a list of apps, each row with an icon, a label and a check mark, and keeps a caller-owned
 * set of selected package names in step with taps. setApps replaces the whole list and redraws
 * every row. onBindViewHolder records each holder's position so its click handler can toggle the
 * matching item, update the shared set and redraw that row.
 */
package app.appmanager

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valdebex.acce.R

class AppListAdapter(private val selectApp: MutableSet<String>) :
    ClickableAdapter<AppListAdapter.AppViewHolder>() {

    private var apps: List<AppItem> = emptyList()

    /**
     * itemPosition is rewritten on every bind, so the click handler acts on the item this reused
     * holder currently shows.
     */
    inner class AppViewHolder(itemView: View, var itemPosition: Int = 0) :
        RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        val title: TextView = itemView.findViewById(R.id.tv_app_name)
        val checkBox: ImageView = itemView.findViewById(R.id.iv_select)

        init {
            itemView.setOnClickListener {
                // The listener is notified before the toggle, so it still sees the item's old
                // selected state.
                listener?.onItemClick(itemView, itemPosition)
                val item = apps[itemPosition]
                if (item.selected) {
                    selectApp.remove(item.packageName)
                } else {
                    selectApp.add(item.packageName)
                }
                item.selected = !item.selected
                notifyItemChanged(itemPosition)
            }
        }

    }

    fun setApps(list: List<AppItem>) {
        this.apps = list
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.itemPosition = position
        val item = apps[position]
        holder.icon.setImageDrawable(item.icon)
        holder.title.text = item.label
        holder.checkBox.setImageResource(if (item.selected) R.drawable.ic_item_select else R.drawable.ic_item_unselect)
    }


    override fun getItemCount(): Int {
        return apps.size
    }

    override fun createViewHolder(context: Context, parent: ViewGroup, viewType: Int): AppViewHolder {
        return AppViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_app_manager, parent, false)
        )
    }
}
