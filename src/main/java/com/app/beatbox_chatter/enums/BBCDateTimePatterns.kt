/*
 * Names date-time pattern strings written in Java date-format letters. HH patterns give 24-hour
 * time, hh and h patterns give 12-hour time, and a marks AM or PM.
 */
package com.app.beatbox_chatter.enums

enum class BBCDateTimePatterns(val dateTimePattern: String) {
    MMDDYYYY("MM/dd/yyyy"),
    MMDDYYYYHHMMSS("MM/dd/yyyy hh:mm:ss"),
    HHMMA("hh:mm a"),
    YYYYMMDDHHMMSS_PHOTO("yyyyMMdd_HHmmss"),
    DMMMMYYYY("d MMMM yyyy"),
    DMMMM("d MMMM"),
    HHMM("HH:mm"),
    HMMA("h:mm a"),
    HMM("h:mm"),
    MMMDDYYYY("MMM dd, yyyy"),
    MMMM("MMMM"),
    DD("dd"),
    YYYY("yyyy"),
    MMMDD("MMM dd"),
    YYYYMMDDHHMMSS("yyyy-MM-dd'T'HH:mm:ss")
}
