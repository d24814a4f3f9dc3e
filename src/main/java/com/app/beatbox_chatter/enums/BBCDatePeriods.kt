/*
 * Pairs each relative-time bucket, from last year down to just now, with its English display
 * label.
 */
package com.app.beatbox_chatter.enums

enum class BBCDatePeriods(val datePeriod: String) {
    LAST_YEAR("Last year"),
    LAST_MONTH("Last month"),
    LAST_WEEK("Last week"),
    YESTERDAY("Yesterday"),
    AN_HOUR_AGO("An hour ago"),
    A_MINUTE_AGO("A minute ago"),
    JUST_NOW("Just now");
}
