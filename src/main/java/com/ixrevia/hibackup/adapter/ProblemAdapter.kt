/*
 * Shows a list of ProblemBean entries in a RecyclerView as single-choice rows. Tapping a row
 * reports its position to the registered IItemClickListener, clears the selected flag on every
 * bean, marks the tapped one and redraws the whole list. bind then styles each row from that flag.
 * setDefault clears all selections without notifying the listener. The adapter changes the
 * caller's list in place, so the selection state lives in the beans themselves.
 */
package com.ixrevia.hibackup.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.feedback.bean.ProblemBean
import com.ixrevia.hibackup.utils.DensityUtil

import java.util.ArrayList

/**
 * mData must be non-null once the adapter is attached, because getItemCount, onBindViewHolder and
 * setDefault all dereference it with !!.
 */
class ProblemAdapter(
    val mContext: Context,
    val mData: ArrayList<ProblemBean>?
) :
    RecyclerView.Adapter<ProblemAdapter.ViewHolder>() {
    /**
     * Must be set through setOnItemClickListener before any row is tapped, since the click handler
     * calls it with !!.
     */
    private var itemClickListener: IItemClickListener? = null

    interface IItemClickListener {
        fun onItemClickListener(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.problem_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(mData!![position])
        // The listener runs before the flags change, so any reads of the beans there still see the
        // old selection. Example: with rows A, B, C and B selected, tapping C reports 2, clears A,
        // B and C, sets C, and notifyDataSetChanged rebinds every row.
        holder.itemView.setOnClickListener {
            itemClickListener!!.onItemClickListener(position)
            for (bean in mData) {
                bean.selected = false
            }
            mData[position].selected = true
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }


    fun setOnItemClickListener(iItemClickListener: IItemClickListener) {
        this.itemClickListener = iItemClickListener
    }

    fun setDefault(){
        for (bean in mData!!) {
            bean.selected = false
        }
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Both branches set the same text colour. They differ only in background and in the left
         * check icon. setCompoundDrawables draws with the drawable's own bounds, which is why each
         * icon is given its intrinsic size first.
         */
        fun bind(problemBean: ProblemBean?) {
            itemView.findViewById<TextView>(R.id.tvProblem).text = problemBean!!.problemName
            if (problemBean.selected) {
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .setTextColor(mContext.resources.getColor(R.color.white))
                itemView.findViewById<LinearLayout>(R.id.ll)
                    .setBackgroundResource(R.drawable.feed_back_blue_bg)

                val chooseSelected = mContext.resources.getDrawable(R.mipmap.choose_white)
                //设置宽高
                chooseSelected.setBounds(
                    0,
                    0,
                    chooseSelected.intrinsicWidth,
                    chooseSelected.intrinsicHeight
                )

                // The 6 dp gap between icon and text is converted to pixels for the device
                // density.
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .compoundDrawablePadding = DensityUtil.dip2px(mContext,6f)
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .setCompoundDrawables(chooseSelected, null, null, null)
            } else {
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .setTextColor(mContext.resources.getColor(R.color.white))
                itemView.findViewById<LinearLayout>(R.id.ll)
                    .setBackgroundResource(R.drawable.feed_back_bg)
                val chooseNormal = mContext.resources.getDrawable(R.mipmap.choose_nor)
                //设置宽高
                chooseNormal.setBounds(
                    0,
                    0,
                    chooseNormal.intrinsicWidth,
                    chooseNormal.intrinsicHeight
                )

                itemView.findViewById<TextView>(R.id.tvProblem)
                    .compoundDrawablePadding = DensityUtil.dip2px(mContext,6f)
                itemView.findViewById<TextView>(R.id.tvProblem)
                    .setCompoundDrawables(chooseNormal, null, null, null)
            }
        }
    }
}
