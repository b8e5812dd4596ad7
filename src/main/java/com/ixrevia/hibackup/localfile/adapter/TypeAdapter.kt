/*
 * Binds DocType names into a list of type rows. The row at curFocus is marked selected, and every
 * row's enabled state follows itemEnable.
 */
package com.ixrevia.hibackup.localfile.adapter

import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.localfile.bean.DocType

class TypeAdapter(
    data: ArrayList<DocType>,
) : BaseQuickAdapter<DocType, BaseViewHolder>(R.layout.type_item, data) {
    var itemEnable = true
    /**
     * Changing curFocus or itemEnable only affects rows bound afterwards, because neither setter
     * refreshes the adapter.
     */
    var curFocus = 0
    fun setEnable(enable: Boolean) {
        itemEnable = enable
    }

    override fun convert(holder: BaseViewHolder, item: DocType) {
        holder.setText(R.id.type_name, item.name)
        holder.getView<TextView>(R.id.type_name)?.isEnabled = itemEnable
        holder.itemView.isEnabled = itemEnable
        holder.itemView.isSelected = (curFocus == holder.adapterPosition)
    }
}
