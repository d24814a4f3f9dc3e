/*
 * Shows nearby users from a paginated list, one people_item row each, with name, status, a teacher
 * badge, a distance and an avatar loaded by Glide. A tap on a row goes to the
 * OnNearbyUserItemClickListener given to the constructor, which receives that row's user.
 */
package com.app.beatbox_chatter.ui.nearby

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.models.BBCUser
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.softrunapps.paginatedrecyclerview.PaginatedAdapter

class BCNearbyAdapter (
        val context : Context,
        private val adapterInteraction : BCNearbyAdapter.OnNearbyUserItemClickListener)
    : PaginatedAdapter<BBCUser, BCNearbyAdapter.UserViewHolder>() {

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each lookup uses !!, so a row layout without one of these ids throws when the holder is
         * built.
         */
        val userName = itemView.findViewById<BCCustomFontTextView>(R.id.user_name)!!
        val userStatus = itemView.findViewById<BCCustomFontTextView>(R.id.user_status)!!
        val userDistance = itemView.findViewById<BCCustomFontTextView>(R.id.distance_tv)!!
        val peopleItem = itemView.findViewById<RelativeLayout>(R.id.people_item)!!
        val userAvatar = itemView.findViewById<RoundedImageView>(R.id.user_nearby_avatar)!!
        val teacherBadge = itemView.findViewById<ViewGroup>(R.id.teacher_badge)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // The view is not attached here, since RecyclerView adds rows itself; parent is passed so
        // the row root's layout params take effect.
        val listItem = layoutInflater.inflate(R.layout.people_item, parent, false)
        return UserViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: UserViewHolder, listPosition: Int) {
        val user = getItem(listPosition)

        holder.userName.text = user?.name ?: context.getString(R.string.no_name)
        // isTeacher is nullable, so null counts as not a teacher; both branches set visibility
        // because a recycled holder keeps the last row's badge state.
        if (user!!.isTeacher == true) {
            holder.teacherBadge.visibility = View.VISIBLE
        } else {
            holder.teacherBadge.visibility = View.GONE
        }

        holder.userStatus.text = user.status ?: context.getString(R.string.hi_there)
        val distance = user.distance
        // A missing distance shows a bare "0" with no unit. Zero or negative distances fall
        // through to "0 m" below.
        if (distance == null) holder.userDistance.text = String.format("0")
        else {
            // From 1 km the distance is truncated: 3.7 gives "3 km". Below 1 it becomes rounded
            // metres: 0.4567 gives "457 m".
            holder.userDistance.text = when {
                distance >= 1 -> {
                    "${distance.toInt()} km"
                }
                distance < 1 && distance > 0 -> {
                    val roundedDistance : String = String.format("%.0f", (distance * 1000))
                    "$roundedDistance m"
                }
                else -> "0 m"
            }
        }
        // The listener is set again on every bind so that a recycled row reports its current user,
        // not an earlier one.
        holder.peopleItem.setOnClickListener {
            adapterInteraction.onUserItemClicked(user)
        }
        // The avatar is asked for at 400 by 400; with no avatar the url is null.
        val url = user.avatar?.createResultPhotoUrl(400, 400)
        Glide
                .with(context)
                .load(url)
                .into(holder.userAvatar)
    }

    /**
     * Implemented by the screen that owns the adapter, which decides what a tap on a user does.
     */
    interface OnNearbyUserItemClickListener {
        fun onUserItemClicked(user: BBCUser?)
    }
}
