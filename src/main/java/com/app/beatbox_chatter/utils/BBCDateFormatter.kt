/*
 * Keeps a fixed set of SimpleDateFormat objects, one for each BBCDateTimePatterns entry in use,
 * built together and reached through the single shared instance. Most take the device's default
 * locale at construction. The US-suffixed ones repeat some of the same patterns under Locale.US.
 */
package com.app.beatbox_chatter.utils

import com.app.beatbox_chatter.enums.BBCDateTimePatterns
import java.text.SimpleDateFormat
import java.util.Locale

class BBCDateFormatter {

    val main = SimpleDateFormat(BBCDateTimePatterns.MMDDYYYY.dateTimePattern, Locale.getDefault())
    val mainWithTime = SimpleDateFormat(BBCDateTimePatterns.MMDDYYYYHHMMSS.dateTimePattern, Locale.getDefault())
    val photoNameFormatter = SimpleDateFormat(BBCDateTimePatterns.YYYYMMDDHHMMSS_PHOTO.dateTimePattern, Locale.getDefault())
    val time = SimpleDateFormat(BBCDateTimePatterns.HMM.dateTimePattern, Locale.getDefault())
    val timeA = SimpleDateFormat(BBCDateTimePatterns.HMMA.dateTimePattern, Locale.getDefault())
    val mealPlanStartDate = SimpleDateFormat(BBCDateTimePatterns.MMMDDYYYY.dateTimePattern, Locale.getDefault())
    val weightHistoryDate = SimpleDateFormat(BBCDateTimePatterns.MMMDD.dateTimePattern, Locale.getDefault())
    val simpleHHMMAdateFormatter = SimpleDateFormat(BBCDateTimePatterns.HHMMA.dateTimePattern, Locale.getDefault())
    val serverDateTime = SimpleDateFormat(BBCDateTimePatterns.YYYYMMDDHHMMSS.dateTimePattern, Locale.getDefault())
    val day = SimpleDateFormat(BBCDateTimePatterns.DD.dateTimePattern, Locale.getDefault())
    val month = SimpleDateFormat(BBCDateTimePatterns.MMMM.dateTimePattern, Locale.getDefault())
    val year = SimpleDateFormat(BBCDateTimePatterns.YYYY.dateTimePattern, Locale.getDefault())

    /**
     * These reuse patterns from the block above but pin Locale.US, so month names and AM/PM
     * markers stay English whatever language the device uses.
     */
    val mainUS = SimpleDateFormat(BBCDateTimePatterns.MMDDYYYY.dateTimePattern, Locale.US)
    val mealPlanStartDateUS = SimpleDateFormat(BBCDateTimePatterns.MMMDDYYYY.dateTimePattern, Locale.US)
    val mainWithTimeUS = SimpleDateFormat(BBCDateTimePatterns.MMDDYYYYHHMMSS.dateTimePattern, Locale.US)
    val simpleHHMMAdateFormatterUS = SimpleDateFormat(BBCDateTimePatterns.HHMMA.dateTimePattern, Locale.US)
    val timeUS = SimpleDateFormat(BBCDateTimePatterns.HMMA.dateTimePattern, Locale.US)

    companion object {
        // Built the first time the companion is touched; every caller then shares these formatter
        // objects for the life of the process.
        val shared = BBCDateFormatter()
    }
}
