/*
 * Builds four console cells, each counting the records of the selected app whose topic is in its
 * set. attach hooks a cell to LogRepository.logs, and every emission recounts the whole list and
 * redraws that cell's position. The index given to attach must match the cell's position in the
 * list handed to the adapter.
 */
package console

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.LogRepository

/** A cell of the console grid: how many of the selected app's records belong to its topics. */
class NavItem(val title: String, private val topics: Set<String>) {
    /**
     * Stays 0 until logs first holds a value; observeForever delivers a value already set at once.
     */
    var count = 0
        private set

    fun attach(index: Int, adapter: NavItemAdapter) {
        // Each call adds another observer that is never removed.
        LogRepository.getInstance().logs.observeForever { logs ->
            count = logs.count { it.topic in topics }
            adapter.notifyItemChanged(index)
        }
    }
}

object NavItemFactory {
    fun create(): List<NavItem> = listOf(
        NavItem("初始化", setOf("applog_init_begin", "applog_init_end", "applog_start_end",
            "applog_device_register_end", "applog_local_did_load")),
        NavItem("配置", setOf("applog_update_config", "applog_server_time_sync", "applog_set_abconfig",
            "applog_remote_settings", "applog_priority_config", "applog_sampling_config",
            "applog_forward_config", "applog_set_header")),
        NavItem("埋点事件", setOf("applog_event_receive", "applog_event_realtime_eid", "applog_event_save_db",
            "applog_event_pack", "applog_event_upload_eid")),
        NavItem("网络请求", setOf("applog_do_request_begin", "applog_do_request_end"))
    )
}

class NavItemAdapter(private val items: List<NavItem>) : RecyclerView.Adapter<NavItemAdapter.Holder>() {
    class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(TextView(parent.context).apply {
        gravity = Gravity.CENTER
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The title and its count go on two lines of one centred text.
        holder.textView.text = "${items[position].title}\n${items[position].count}"
    }

    override fun getItemCount(): Int = items.size
}
