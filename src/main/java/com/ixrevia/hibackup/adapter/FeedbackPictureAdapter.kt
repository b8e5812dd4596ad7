/*
 * Shows the feedback form's picture thumbnails, each with its own delete button, and hands the add
 * and delete actions to the listener given to setClickListener. getItemCount adds one trailing
 * cell while there is room for more pictures. onBindViewHolder recognises that cell by position ==
 * mData.size.
 */
package com.ixrevia.hibackup.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.feedback.FeedbackPictureManager.MAX_COUNT
import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean

/**
 * Feedback picture thumbnails with a delete button each, followed by an "add" cell while fewer
 * than MAX_COUNT pictures are chosen.
 */
class FeedbackPictureAdapter(
    private val mContext: Context,
    private val mData: ArrayList<FeedbackPictureBean>
) : RecyclerView.Adapter<FeedbackPictureAdapter.ViewHolder>() {
    private var clickListener: OnClickListener? = null

    interface OnClickListener {
        fun addOnClick()
        fun deleteOnClick(position: Int)
    }

    fun setClickListener(listener: OnClickListener) {
        clickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_picture, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The add cell reuses the picture layout, so the image is cleared and the delete button
        // hidden in case the holder last showed a picture.
        if (position == mData.size) {
            holder.ivPicture.setImageDrawable(null)
            holder.tvAdd.visibility = View.VISIBLE
            holder.tvDelete.visibility = View.GONE
            holder.itemView.setOnClickListener { clickListener?.addOnClick() }
            return
        }
        holder.tvAdd.visibility = View.GONE
        holder.tvDelete.visibility = View.VISIBLE
        Glide.with(mContext).load(mData[position].path).into(holder.ivPicture)
        // Clears a click listener left on the holder from an earlier use as the add cell.
        holder.itemView.setOnClickListener(null)
        holder.tvDelete.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) clickListener?.deleteOnClick(pos)
        }
    }

    override fun getItemCount(): Int {
        // With MAX_COUNT 4, two pictures give 3 cells, the last being the add cell, and four
        // pictures give 4 cells with no add cell.
        return if (mData.size < MAX_COUNT) mData.size + 1 else mData.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPicture: ImageView = itemView.findViewById<ImageView>(R.id.iv_picture)!!
        val tvAdd: TextView = itemView.findViewById<TextView>(R.id.tv_add)!!
        val tvDelete: TextView = itemView.findViewById<TextView>(R.id.tv_delete)!!
    }
}
