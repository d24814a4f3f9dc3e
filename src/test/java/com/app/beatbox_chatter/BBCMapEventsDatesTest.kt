/*
 * Checks three groups of behaviour: the maps screen's text for its fixed marker, the Firebase
 * Analytics screens and events that the chat, nearby, profile and sign-in screens record, and the
 * pure helpers in BBCDateUtils and BBCJsonUtils together with the cover image URL. The date test
 * builds its inputs from local calendars or from the current time, so results that depend on today
 * are checked relative to now rather than to a fixed day. The analytics test reads the recorded
 * event and screen lists in the order they were logged.
 */
package com.app.beatbox_chatter

import androidx.recyclerview.widget.RecyclerView
import com.app.beatbox_chatter.utils.BBCDateUtils as D
import com.app.beatbox_chatter.utils.BBCImageGenerator
import com.app.beatbox_chatter.utils.BBCJsonUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class BBCMapEventsDatesTest : BBCTest() {

    @Test
    fun mapShowsSydneyMarkerWithCameraOnIt() {
        val activity = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        idle()
        // The text holds both the marker and the camera position, so one line checks that the
        // camera was moved onto the marker.
        assertEquals("Marker in Sydney at lat/lng: (-34.0,151.0)\nCamera: lat/lng: (-34.0,151.0)", texts(activity)[0])
    }

    @Test
    fun screensAndLinkTapReachAnalytics() {
        val me = Account.create("Me${System.nanoTime()}")
        val friend = Account.create("Friend${System.nanoTime()}")
        // Friend creates the conversation and sends both messages, so me only receives; the link
        // message goes first.
        val chat = friend.conversationWith(me)
        friend.send(chat, "See https://example.com")
        friend.send(chat, "Plain words")
        val main = openChats(me)
        val chats = main.findViewById<RecyclerView>(R.id.chats_rv)
        // Me has a single conversation, so the list has a single row.
        waitUntil("chats") { chats.childCount == 1 }
        chats.getChildAt(0).performClick()
        // Tapping the row starts BCChatActivity; the intent it started is taken from the main
        // activity and used to build the chat screen.
        val chatScreen = Robolectric.buildActivity(BCChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val messages = chatScreen.findViewById<RecyclerView>(R.id.messagesList)
        // Clicks the first laid-out message row whose texts contain the given string; first throws
        // if no row has it.
        fun tap(text: String) = (0 until messages.childCount).map { messages.getChildAt(it) }.first { text in texts(it) }.performClick()
        waitUntil("messages") { texts(chatScreen).contains("Plain words") }
        tap("Plain words")
        // Tapping a message without a link logs no event.
        assertEquals(listOf<String>(), FirebaseAnalytics.events.map { it.name })
        tap("See https://example.com")
        assertEquals(listOf("link_visit"), FirebaseAnalytics.events.map { it.name })

        val nav = main.findViewById<BottomNavigationView>(R.id.navigationView)
        nav.selectedItemId = R.id.navigation_nearby
        nav.selectedItemId = R.id.navigation_profile
        Robolectric.buildActivity(BCSignInActivity::class.java).setup()
        // Screens are logged in order of opening: the chat list, the chat, the two tabs, then the
        // sign-in screen as welcome.
        assertEquals(listOf("list_of_chats", "open_chat", "nearby", "profile", "welcome"), FirebaseAnalytics.screens.map { it.name })
    }

    @Test
    fun dateHelpersFollowTheirNamesAndComments() {
        // The month is given 1-based and shifted to Calendar's 0-based month; hour and minute
        // default to midnight.
        fun date(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0) = GregorianCalendar(y, m - 1, d, h, min).time
        fun daysFromNow(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time
        // Day arithmetic and the MM/dd/yyyy strings.
        assertEquals("03/05/2024", D.geStringDateFromDateInFormat(date(2024, 3, 5)))
        // 2024 is a leap year, so two days after 02/28 is 03/01; the schedule variant moves 03/05
        // by 3 only to 03/07, counting the start day as the first of the three.
        assertEquals(listOf("03/01/2024", "03/07/2024"),
            listOf(D.incrementDaysToData("02/28/2024", 2), D.incrementDaysToDataForSchedule("03/05/2024", 3)))
        // From 03/01 to 03/05 is 4 days; the one-argument form measures from today, so a date 3
        // days back gives 3, and null gives null.
        assertEquals(listOf(4L, 3L, null), listOf(D.getDaysDifferent("03/05/2024", "03/01/2024"),
            D.getDaysDifferent(D.getSelectedDateInStringByDayNumberRegardingCurrentDate(-3)), D.getDaysDifferent(null)))
        val birthday = Calendar.getInstance().apply { add(Calendar.YEAR, -30); add(Calendar.DAY_OF_YEAR, 1) }.time
        // The birthday falls one day short of 30 years ago, so the age is still 29.
        assertEquals(listOf(29, null), listOf(D.getCurrentAge(D.geStringDateFromDateInFormat(birthday)), D.getCurrentAge(null)))
        val monday = Calendar.getInstance().apply { time = D.getStartCurrentWeekDate() }
        assertEquals(listOf(Calendar.MONDAY, 0), listOf(monday.get(Calendar.DAY_OF_WEEK), monday.get(Calendar.HOUR_OF_DAY)))
        // The week's Monday at midnight lies within the last seven days.
        assertTrue(System.currentTimeMillis() - monday.timeInMillis in 0 until 7 * 86400000L)
        // A date counts as out when it is on or after the first date: 03/05 and 03/06 are, 03/04
        // is not.
        assertEquals(listOf(true, true, false), listOf("03/05/2024", "03/06/2024", "03/04/2024").map { D.isOutDate("03/05/2024", it) })
        // Parts and other formats of a date.
        assertEquals(listOf("05", "Tue", "March", "03", "2024"), listOf(D.getDateValueFromString("03/05/2024"),
            D.getDateValueFromStringShort("03/05/2024"), D.getMonthValueFromString("03/05/2024"),
            D.getMonthValueFromStringShort("03/05/2024"), D.getYearValueFromString("03/05/2024")))
        assertEquals(listOf("Mar 05, 2024", "Mar 05, 2024", "Mar 05", ""), listOf(D.serverDateStringToLocal("03/05/2024"),
            D.dateStringToFormat("03/05/2024"), D.dateStringToShortFormat("03/05/2024"), D.dateStringToFormat(" ")))
        assertEquals("05.03.2024", D.getFormattedDateString("2024-03-05T14:05:00", "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy"))
        // Today's date comes back as Today in place of the pattern.
        assertEquals(listOf("Today", "5 March 2024"), listOf(D.getFormattedDateString(Date(), "d MMMM yyyy"),
            D.getFormattedDateString(date(2024, 3, 5), "d MMMM yyyy")))
        // Only a time from today counts; yesterday and a year ago do not.
        assertEquals(listOf(true, false, false), listOf(0, -1, -365).map { D.isDateToday(daysFromNow(it).time) })
        assertEquals(listOf("2:05 PM", "03/05/2024 02:05:00"), listOf(D.getStringTimeFromDateAMFormat(date(2024, 3, 5, 14, 5)),
            D.getStringTimeFromDateUS(date(2024, 3, 5, 14, 5))))
        // Times of day: "hh" hours without the AM/PM part, seconds of the day with it; a time without a marker is AM.
        assertEquals(listOf("02", "15", "PM"), listOf(D.getHourValueFromString("02:15 PM"),
            D.getMinuteValueFromString("02:15 PM"), D.getPartValueFromString("02:15 PM")))
        // 02:15 PM is 14 × 3600 + 15 × 60 = 51300 seconds; 12:15 AM is hour 0, so 900; null gives
        // -1.
        assertEquals(listOf(51300L, 900L, 8100L, -1L), listOf(D.getWakingUpTimeinSeconds("02:15 PM"),
            D.getWakingUpTimeinSeconds("12:15 AM"), D.getWakingUpTimeinSeconds("02:15 AM"), D.getWakingUpTimeinSeconds(null)))
        // 7:30 has no marker, so it is AM, and 90 minutes later is 9:00 AM; 7:30 PM plus 30
        // minutes is 8:00 PM.
        assertEquals(listOf("9:00 AM", "8:00 PM"), listOf(D.getScheduleTime("7:30", 90 * 60), D.getScheduleTime("7:30 PM", 30 * 60)))
        // Server timestamps (UTC) and missing dates.
        assertEquals(1709647500000L, D.getDateFromStringUserLocation("2024-03-05T14:05:00").time)
        // The result is 08:05 UTC, so this string, unlike the one above, is not read as UTC.
        assertEquals(1709625900000L, D.getMillisecondsFromStringUserLocation("03/05/2024 02:05:00"))
        // A date gives its local midnight; null, blank and empty inputs all give -1.
        assertEquals(listOf(date(2024, 3, 5).time, -1L, -1L, -1L), listOf(D.convertDateToMiliseconds("03/05/2024"),
            D.convertDateToMiliseconds(null), D.convertServerDateToMiliseconds(" "), D.convertDateTimeToMilliseconds("")))
        // Periods: only the largest unit shows; the future is "Just now".
        val withTime = SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US)
        // Formats a time the given number of days from now and asks for its period.
        fun period(days: Int) = D.getDatePeriod(withTime.format(daysFromNow(days)))
        assertEquals(listOf("2 years ago", "Last year", "2 months ago", "Last week", "3 weeks ago", "Just now", ""),
            listOf(period(-800), period(-400), period(-70), period(-10), period(-24), period(2), D.getDatePeriod(null)))
    }

    @Test
    fun jsonHelpersFailSoftlyAndTheCoverImageUrlIsOneLineTheHostReads() {
        // A missing object or array, or one of another type, gives an empty one, as the other opt helpers give "" and 0.
        val json = JSONObject().put("users", "none")
        // "users" holds a string, so reading it as an array gives an empty array, just as a
        // missing key does.
        assertEquals(listOf("{}", "[]", "[]"), listOf(BBCJsonUtils.getObjectValue(json, "avatar"),
            BBCJsonUtils.getArrayValue(json, "users"), BBCJsonUtils.getArrayValue(json, "missing")).map { it.toString() })

        // The key is the uploaded object's URL path without its leading slash.
        val key = URL(Photos.upload(Account.create(), 120, 80)).path.substring(1)
        val cover = BBCImageGenerator.getCoverImageUrl(JSONObject().put("bucket", "beatbox-storage-prod").put("key", key))
        // lines() returns a single element only when the URL has no line break.
        assertEquals(listOf(cover), cover.lines())
        // The URL serves the 120-pixel-wide upload.
        assertEquals(120, Photos.download(cover).width)
    }
}
