package com.app.beatbox_chatter.holders

import android.view.View
import android.widget.TextView

import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.enums.BBCDateTimePatterns
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.stfalcon.chatkit.commons.ViewHolder

import java.util.Date

/**
 * The day above each day's messages: "Today", or the date such as "5 March 2024".
 */
class BBCCustomDateHeaderViewHolder(itemView: View) : ViewHolder<Date>(itemView) {

    private val dateText: TextView = itemView.findViewById(R.id.messageText)

    override fun onBind(data: Date) {
        dateText.text = BBCDateUtils.getFormattedDateString(data, BBCDateTimePatterns.DMMMMYYYY.dateTimePattern)
    }
}
