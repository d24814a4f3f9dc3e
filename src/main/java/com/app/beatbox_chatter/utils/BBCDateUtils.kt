/*
 * Converts between the app's date strings, Date objects, epoch milliseconds and relative-time
 * labels, through static functions that Java can call. Parsing and formatting go through the
 * formatter instances held by BBCDateFormatter.shared. Several functions set a time zone on one of
 * those formatters before using it, so that zone stays in effect for whichever function uses the
 * same formatter next. Day arithmetic uses java.util.Calendar in the device's default zone, while
 * age and elapsed-time counts come from Joda Period objects built by periodFromDate. getDatePeriod
 * builds its relative label from the six count functions, largest unit first.
 */
package com.app.beatbox_chatter.utils

import android.text.format.DateFormat
import com.app.beatbox_chatter.enums.BBCDatePeriods
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.joda.time.DateTime
import org.joda.time.Period

class BBCDateUtils {

    companion object {

        /**
         * Returns current age as years count
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun getCurrentAge(dateOfBirthday: String?): Int? {
            // A null birthday yields null rather than an age, while a string the main formatter
            // cannot parse throws ParseException.
            if (dateOfBirthday == null)
                return null

            val calendar = Calendar.getInstance()
            val currentTimestamp = calendar.timeInMillis
            val fromDate = BBCDateFormatter.shared.main.parse(dateOfBirthday)
            val todayDate = Date(currentTimestamp)

            // The Period counts only whole elapsed years, so a birthday one day short of 30 years
            // ago gives 29.
            return periodFromDate(fromDate, todayDate).years
        }

        /**
         * Returns current timestamp as seconds count
         */
        @JvmStatic
        fun getCurrentTimeInSeconds(): Long {
            val calendar = Calendar.getInstance()

            // Integer division drops the millisecond part, so 1,700,000,000,999 ms gives
            // 1,700,000,000 seconds.
            return calendar.timeInMillis / 1000
        }

        /**
         * Returns current timestamp as milliseconds count
         */
        @JvmStatic
        fun getCurrentTimeInMilliSeconds(): Long {
            val calendar = Calendar.getInstance()
            return calendar.timeInMillis
        }


        /**
         * Returns current server timestamp as milliseconds count
         */
        @JvmStatic
        fun getServerCurrentTimeInMilliSeconds(): Long {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"), Locale.US)
            return calendar.timeInMillis
        }


        /**
         * return Period represent difference between two dates
         */
        private fun periodFromDate(startDate: Date?, endDate: Date?): Period {
            // Joda's DateTime turns a null argument into the current instant, and getHoursCount
            // and getMinutesCount rely on this by passing a null end date.
            val startTimestamp = DateTime(startDate)
            val endTimestamp = DateTime(endDate)

            // The period is split into standard fields (years, months, weeks, days, hours, minutes
            // and smaller), each holding only what remains after the larger ones, so a ten-day
            // span becomes one week and three days.
            return Period(startTimestamp, endTimestamp)
        }


        /**
         * Counts the days from the parsed date until now. Dividing by 86,400,000 ms truncates
         * toward zero, so a date 36 hours ago gives 1 and a date 36 hours ahead gives -1. A null
         * input yields null.
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun getDaysDifferent(initialWeightDate: String?): Long? {
            if (initialWeightDate == null)
                return null

            val initialDate = BBCDateFormatter.shared.main.parse(initialWeightDate)
            val initCalendar = Calendar.getInstance()
            initCalendar.time = initialDate

            val calendarNew = Calendar.getInstance()

            val diffInMillisec = calendarNew.timeInMillis - initCalendar.timeInMillis

            return (diffInMillisec / (24 * 60 * 60 * 1000))
        }


        /**
         * Counts whole days between two dates in either order, because the difference is taken as
         * an absolute value. Both strings are parsed with mainUS after its zone is set to GMT, and
         * that setting stays on the formatter afterwards. TimeUnit.convert truncates, so dates 47
         * hours apart give 1.
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun getDaysDifferent(fromDateString: String?, toDateString: String?): Long? {
            val dateFormatter = BBCDateFormatter.shared.mainUS
            dateFormatter.timeZone = TimeZone.getTimeZone("Etc/GMT")

            val date1 = dateFormatter.parse(fromDateString)
            val date2 = dateFormatter.parse(toDateString)
            val time1 = date1.time
            val time2 = date2.time
            val difference = abs(time1 - time2)

            return TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS)
        }


        /**
         * Parses the date with main and moves it by calendar days in the default zone, forward for
         * a positive count and back for a negative one. It then renders the result as MM/dd/yyyy
         * through geStringDateFromDateInFormat. Calendar.add rolls over month and year ends, so
         * adding 1 to the last day of a month gives the first day of the next.
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun incrementDaysToData(initialWeightDate: String?, incrementDays: Int): String {
            val date = BBCDateFormatter.shared.main.parse(initialWeightDate)
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.add(Calendar.DAY_OF_YEAR, incrementDays)
            val newDate = calendar.time

            return geStringDateFromDateInFormat(newDate)
        }

        /**
         * Works like incrementDaysToData but treats incrementDays as a 1-based day number. Day 1
         * returns the start date itself and day 7 returns the date six days later.
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun incrementDaysToDataForSchedule(initialWeightDate: String?, incrementDays: Int): String {
            val date = BBCDateFormatter.shared.main.parse(initialWeightDate)
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.add(Calendar.DAY_OF_YEAR, incrementDays - 1)
            val newDate = calendar.time

            return geStringDateFromDateInFormat(newDate)
        }


        /**
         * Adds the given number of days to today's date in the default zone and returns it as
         * MM/dd/yyyy, so 0 gives today and -1 gives yesterday.
         */
        @JvmStatic
        fun getSelectedDateInStringByDayNumberRegardingCurrentDate(incrementDays: Int): String {
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, incrementDays)
            val newDate = calendar.time

            return geStringDateFromDateInFormat(newDate)
        }

        /**
         * Offsets from a parsed start date rather than from today, and the count is 0-based,
         * unlike the schedule variant, so 0 returns the start date.
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun getSelectedDateInStringByDayNumberRegardingStartMealPLanDate(
            startMealPlanDate: String,
            incrementDays: Int
        ): String {
            val date = BBCDateFormatter.shared.main.parse(startMealPlanDate)
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.add(Calendar.DAY_OF_YEAR, incrementDays)
            val newDate = calendar.time

            return geStringDateFromDateInFormat(newDate)
        }


        /**
         * Formats date string that was got from server with the US meal plan start date format
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun serverDateStringToLocal(dateToFormat: String?): String {
            // Null, empty and whitespace-only input returns an empty string before any parsing
            // takes place.
            if (dateToFormat == null || dateToFormat.isBlank())
                return ""

            val date = BBCDateFormatter.shared.main.parse(dateToFormat)
            return BBCDateFormatter.shared.mealPlanStartDateUS.format(date)
        }

        /**
         * Returns date parsed as UTC from the given date string, or the current date if the string is blank
         */
        @JvmStatic
        fun getDateFromStringUserLocation(dateString: String): Date {
            return if (dateString.isNotBlank()) {
                // The UTC zone set here stays on the shared serverDateTime formatter for later
                // callers.
                BBCDateFormatter.shared.serverDateTime.also { it.timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(dateString)
            } else {
                Date()
            }
        }

        /**
         * Returns milliseconds of the given date string parsed in the America/Chicago time zone,
         * or of the current date if the string is blank
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun getMillisecondsFromStringUserLocation(dateString: String): Long {
            // The zone change stays on mainWithTime after the call, as it does for serverDateTime
            // above, so convertDateTimeToMilliseconds and the count functions that use that
            // formatter parse in that zone afterwards.
            return if (dateString.isNotBlank()) {
                BBCDateFormatter.shared.mainWithTime.also {
                    it.timeZone = TimeZone.getTimeZone("America/Chicago")
                }.parse(dateString).time
            } else {
                Date().time
            }
        }

        /**
         * Returns current date in format MM/DD/YYYY
         */
        @JvmStatic
        fun getCurrentDateInFormat(): String {
            val calendar: Calendar = Calendar.getInstance()
            val dayOfMonth: Int = calendar.get(Calendar.DAY_OF_MONTH)
            val month: Int = calendar.get(Calendar.MONTH)
            val year: Int = calendar.get(Calendar.YEAR)

            // Calendar.MONTH is zero-based, hence the +1, and %02d pads month and day, so the
            // seventh day of the third month prints as 03/07 followed by the four-digit year.
            return (String.format("%02d/%02d/%d", month + 1, dayOfMonth, year))
        }


        @JvmStatic
        fun getStringTimeFromDateAMFormat(date: Date): String {
            // Formats only the time of day, using the timeUS pattern.
            return BBCDateFormatter.shared.timeUS.format(date)
        }


        @JvmStatic
        fun getStringTimeFromDateUS(date: Date): String {
            return BBCDateFormatter.shared.mainWithTimeUS.format(date)
        }


        /**
         * Returns the first day of the current week as MM/dd/yyyy. The first day follows the
         * default locale's firstDayOfWeek, which is Sunday in the US and Monday in many European
         * locales.
         */
        @JvmStatic
        fun getStartCurrentStringWeekDate(): String {
            val c: Calendar = Calendar.getInstance()
            // Resets the time of day to local midnight so the result marks the start of that day.
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.clear(Calendar.MINUTE)
            c.clear(Calendar.SECOND)
            c.clear(Calendar.MILLISECOND)
            // Setting DAY_OF_WEEK keeps the current week and moves the date to that weekday, so on
            // a Wednesday in a week that starts on Sunday it lands three days earlier.
            c.set(Calendar.DAY_OF_WEEK, c.firstDayOfWeek)
            val date: Date = c.time
            return geStringDateFromDateInFormat(date)
        }

        @JvmStatic
        fun getStartCurrentWeekDate(): Date {
            // Locale.FRANCE fixes the week start at Monday whatever the device locale is, so this
            // result and that of getStartCurrentStringWeekDate can fall on different days.
            val c: Calendar = Calendar.getInstance(Locale.FRANCE)
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.clear(Calendar.MINUTE)
            c.clear(Calendar.SECOND)
            c.clear(Calendar.MILLISECOND)
            c.set(Calendar.DAY_OF_WEEK, c.firstDayOfWeek)
            return c.time
        }


        @JvmStatic
        fun getStartCurrentMonthDate(): Date {
            val startCalendar: Calendar = Calendar.getInstance()
            startCalendar.set(Calendar.HOUR_OF_DAY, 0)
            startCalendar.clear(Calendar.MINUTE)
            startCalendar.clear(Calendar.SECOND)
            startCalendar.clear(Calendar.MILLISECOND)
            // Gives day 1 of the current month at local midnight in the default zone.
            startCalendar.set(Calendar.DAY_OF_MONTH, 1)
            return startCalendar.time
        }

        @JvmStatic
        fun geStringDateFromDateInFormat(date: Date): String {
            // Android's DateFormat.format returns a CharSequence, which is cast to String here.
            // Each part is then converted to Int so that String.format can zero-pad month and day
            // into MM/dd/yyyy.
            val dayOfMonth: String = DateFormat.format("dd", date) as String
            val month: String = DateFormat.format("MM", date) as String
            val year: String = DateFormat.format("yyyy", date) as String

            return (String.format("%02d/%02d/%d", month.toInt(), dayOfMonth.toInt(), year.toInt()))
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getDateFromString(dateString: String): Date {
            // Parses with the main formatter, and isOutDate uses this function to turn both of its
            // stored date strings into Dates.
            return BBCDateFormatter.shared.main.parse(dateString)
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getDateValueFromString(dateString: String): String {
            // Returns the two-digit day of the month, such as 07.
            return DateFormat.format(
                "dd",
                BBCDateFormatter.shared.main.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getDateValueFromStringShort(dateString: String): String {
            // The EEE pattern yields the abbreviated weekday name in the device locale, such as
            // Mon in English.
            return DateFormat.format(
                "EEE",
                BBCDateFormatter.shared.main.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getMonthValueFromString(dateString: String): String {
            // Parses with mainUS instead of main and returns the full month name in the device
            // locale.
            return DateFormat.format(
                "MMMM",
                BBCDateFormatter.shared.mainUS.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getMonthValueFromStringShort(dateString: String): String {
            // Returns the two-digit month number, such as 03.
            return DateFormat.format(
                "MM",
                BBCDateFormatter.shared.mainUS.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getYearValueFromString(dateString: String): String {
            return DateFormat.format(
                "yyyy",
                BBCDateFormatter.shared.main.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getHourValueFromString(dateString: String): String {
            // The input is parsed with simpleHHMMAdateFormatter, and hh gives the hour on the
            // 12-hour clock from 01 to 12, so a time of 14:05 comes back as 02.
            return DateFormat.format(
                "hh",
                BBCDateFormatter.shared.simpleHHMMAdateFormatter.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getMinuteValueFromString(dateString: String): String {
            // Returns the minutes as two digits, which getWakingUpTimeinSeconds converts to a
            // number.
            return DateFormat.format(
                "mm",
                BBCDateFormatter.shared.simpleHHMMAdateFormatter.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getPartValueFromString(dateString: String): String {
            // The a pattern gives the AM or PM marker of the parsed time.
            return DateFormat.format(
                "a",
                BBCDateFormatter.shared.simpleHHMMAdateFormatter.parse(dateString)
            ) as String
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getScheduleTime(afterWakeUpTime: String?, differentInSeconds: Int): String {
            // Parses a clock time, places its hour and minute on today's date with the seconds set
            // to zero, adds the offset and formats the result with timeA.
            val sdf: SimpleDateFormat = BBCDateFormatter.shared.timeA

            // A time without an AM/PM marker is treated as AM
            var timeValue = afterWakeUpTime
            if (timeValue != null && timeValue.isNotBlank() && (!timeValue.contains("AM") && !timeValue.contains(
                    "PM"
                ))
            ) {
                timeValue += " AM"
            }
            val time: Date = sdf.parse(timeValue)

            // Date.hours and Date.minutes read the parsed time in the default zone as 24-hour
            // values, so 7:30 PM gives 19 and 30.
            val hours: Int = time.hours
            val minutes: Int = time.minutes

            var c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, hours)
            c.set(Calendar.MINUTE, minutes)
            c.set(Calendar.SECOND, 0)

            // The offset is in seconds, so 5,400 moves 7:30 AM to 9:00 AM.
            var timeInMillis: Long = c.timeInMillis + differentInSeconds * 1000
            return BBCDateFormatter.shared.timeA.format(timeInMillis)
        }

        @JvmStatic
        fun getTomorrowInFormat(): String {
            val c = Calendar.getInstance()
            // Adds exactly 24 hours to the current instant rather than one calendar day, then
            // formats the result with main.
            val timeInMillis: Long = c.timeInMillis + 1000 * 60 * 60 * 24
            return BBCDateFormatter.shared.main.format(timeInMillis)
        }

        @JvmStatic
        fun getTomorrowInMilliseconds(): Long {
            val c = Calendar.getInstance()
            // 24 * 60 * 60 * 1000 is 86,400,000 ms.
            return c.timeInMillis + (24 * 60 * 60 * 1000)
        }

        @JvmStatic
        fun getEightDaysInMilliseconds(): Long {
            val c = Calendar.getInstance()
            // 8 * 24 * 60 * 60 * 1000 is 691,200,000 ms, which still fits in an Int before it is
            // added to the Long timestamp.
            return c.timeInMillis + (8 * 24 * 60 * 60 * 1000)
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun isOutDate(membershipExpirationDate: String, checkDate: String): Boolean {
            val checkingDate = getDateFromString(checkDate)
            val membershipExpire = getDateFromString(membershipExpirationDate)

            // Returns true when the check date is on or after the expiration date, and both
            // strings go through main, so only the fields that format keeps are compared.
            return (checkingDate.after(membershipExpire) || checkingDate == membershipExpire)
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun dateStringToFormat(dateToFormat: String?): String {
            // Null or blank input gives an empty string; any other string in the main format is
            // reformatted with mealPlanStartDate.
            if (dateToFormat == null || dateToFormat.isBlank())
                return ""

            val sourceFormat = BBCDateFormatter.shared.main
            val destFormat = BBCDateFormatter.shared.mealPlanStartDate

            val date = sourceFormat.parse(dateToFormat)
            return destFormat.format(date)
        }

        @JvmStatic
        @Throws(ParseException::class)
        fun dateStringToShortFormat(dateToFormat: String?): String {
            // Follows the same rules as dateStringToFormat but formats the output with
            // weightHistoryDate.
            if (dateToFormat == null || dateToFormat.isBlank())
                return ""

            val sourceFormat = BBCDateFormatter.shared.main
            val destFormat = BBCDateFormatter.shared.weightHistoryDate

            val date = sourceFormat.parse(dateToFormat)
            return destFormat.format(date)
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getWakingUpTimeinSeconds(timeToFormat: String?): Long {
            if (timeToFormat == null || timeToFormat.isBlank())
                // The value -1 marks a missing time, so callers can tell it apart from 12:00 AM,
                // which gives 0.
                return -1

            // The hour of day counts the AM/PM part, so "2:15 PM" gives 14 * 3600 + 15 * 60 = 51,300
            // and "12:15 AM" gives 900.
            return (BBCDateFormatter.shared.simpleHHMMAdateFormatter.parse(timeToFormat).hours.toLong() * 60L * 60L) + (getMinuteValueFromString(
                timeToFormat
            ).toLong() * 60L)
        }

        @JvmStatic
        @Throws(ParseException::class)
        fun convertDateToMiliseconds(dateStr: String?): Long {
            if (dateStr == null || dateStr.isBlank())
                // Null or blank input returns -1 instead of throwing; any other input gives the
                // epoch milliseconds of the main-format date.
                return -1
            else {
                val dateFormat = BBCDateFormatter.shared.main
                val convertedDate = dateFormat.parse(dateStr)

                return convertedDate.time
            }
        }

        @JvmStatic
        fun convertServerDateToMiliseconds(dateStr: String?): Long {
            if (dateStr == null || dateStr.isBlank())
                // Keeps the same -1 rule but parses with serverDateTime, whose zone may already
                // have been set by getDateFromStringUserLocation.
                return -1
            else {
                val dateFormat = BBCDateFormatter.shared.serverDateTime
                val convertedDate = dateFormat.parse(dateStr)

                return convertedDate.time
            }
        }

        @JvmStatic
        fun getTimeFromDate(dateStr: String): String {
            // Parses a serverDateTime string and keeps only its time of day, in the timeA format.
            val date = BBCDateFormatter.shared.serverDateTime.parse(dateStr)
            return BBCDateFormatter.shared.timeA.format(date.time)
        }


        @JvmStatic
        fun getFormattedDateString(
            dateStr: String,
            inputFormat: String,
            outputFormat: String
        ): String {
            // Both formatters are built for each call from the given patterns and the default
            // locale, so any pair of patterns works without changing the shared formatters.
            val fmt = SimpleDateFormat(inputFormat, Locale.getDefault())
            val fmtOut = SimpleDateFormat(outputFormat, Locale.getDefault())

            val date = fmt.parse(dateStr)
            return fmtOut.format(date.time)
        }

        @JvmStatic
        fun getFormattedDateString(date: Date, outputFormat: String): String {
            // A date on the current calendar day gives the literal Today, and any other date is
            // formatted with outputFormat.
            val formattedDate = if (BBCDateUtils.isDateToday(date.time))
                "Today"
            else SimpleDateFormat(outputFormat, Locale.getDefault()).format(date)

            return formattedDate
        }

        @JvmStatic
        fun isDateToday(dateInMillisec: Long): Boolean {
            val todayCal = Calendar.getInstance()

            val incomingDateCal = Calendar.getInstance()
            incomingDateCal.timeInMillis = dateInMillisec

            // Both calendars use the default zone, and comparing the year as well as the day of
            // year keeps the same date in another year from counting as today.
            return todayCal.get(Calendar.YEAR) == incomingDateCal.get(Calendar.YEAR) &&
                todayCal.get(Calendar.DAY_OF_YEAR) == incomingDateCal.get(Calendar.DAY_OF_YEAR)
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun convertDateTimeToMilliseconds(dateStr: String?): Long {
            if (dateStr == null || dateStr.isBlank())
                // Null or blank input returns -1; any other input is parsed with mainWithTime,
                // whose zone may have been changed by getHoursCount or
                // getMillisecondsFromStringUserLocation.
                return -1
            else {
                val dateFormat = BBCDateFormatter.shared.mainWithTime
                val convertedDate = dateFormat.parse(dateStr)

                return convertedDate.time
            }
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getYearsCount(date: String?): Int? {
            // Gives the whole years from the parsed date to now, taken from the years field of the
            // Period.
            val fromDate = BBCDateFormatter.shared.mainWithTime.parse(date)
            val calendar = Calendar.getInstance()
            val currentTimestamp = calendar.timeInMillis
            val nowDate = Date(currentTimestamp)

            return periodFromDate(fromDate, nowDate).years
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getMonthCount(date: String?): Int? {
            // Returns only the months left over after whole years, so a date 14 months ago gives
            // 2, not 14.
            val fromDate = BBCDateFormatter.shared.mainWithTime.parse(date)
            val calendar = Calendar.getInstance()
            val currentTimestamp = calendar.timeInMillis
            val nowDate = Date(currentTimestamp)

            return periodFromDate(fromDate, nowDate).months
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getWeeksCount(date: String?): Int? {
            // Returns the weeks left over after years and months, so a date 10 days ago gives 1.
            val fromDate = BBCDateFormatter.shared.mainWithTime.parse(date)
            val calendar = Calendar.getInstance()
            val currentTimestamp = calendar.timeInMillis
            val nowDate = Date(currentTimestamp)

            return periodFromDate(fromDate, nowDate).weeks
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getDaysCount(date: String?): Int? {
            // Returns the days left over after whole weeks, so a date 10 days ago gives 3.
            val fromDate = BBCDateFormatter.shared.mainWithTime.parse(date)
            val calendar = Calendar.getInstance()
            val currentTimestamp = calendar.timeInMillis
            val nowDate = Date(currentTimestamp)

            return periodFromDate(fromDate, nowDate).days
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getHoursCount(date: String?): Int? {
            val formatter = BBCDateFormatter.shared.mainWithTime
            // Sets America/Chicago on mainWithTime before parsing, and the zone stays on that
            // formatter for later calls.
            formatter.timeZone = TimeZone.getTimeZone("America/Chicago")

            val fromDate = formatter.parse(date)
            // A null end date becomes the current instant inside periodFromDate.
            val nowDate: Date? = null

            return periodFromDate(fromDate, nowDate).hours
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getMinutesCount(date: String?): Int? {
            // Parses with mainWithTime in whatever zone it holds at that moment and measures to
            // now through a null end date.
            val fromDate = BBCDateFormatter.shared.mainWithTime.parse(date)
            val nowDate: Date? = null

            return periodFromDate(fromDate, nowDate).minutes
        }


        @JvmStatic
        @Throws(ParseException::class)
        fun getDatePeriod(dateStr: String?): String {
            // Blank input gives an empty label instead of a parse error.
            if (dateStr == null || dateStr.isBlank())
                return ""

            // Each count parses the string again and reads the clock on its own.
            var minutes = getMinutesCount(dateStr) ?: 0
            var hours = getHoursCount(dateStr) ?: 0
            var days = getDaysCount(dateStr) ?: 0
            var weeks = getWeeksCount(dateStr) ?: 0
            var months = getMonthCount(dateStr) ?: 0
            var years = getYearsCount(dateStr) ?: 0

            // The checks run from the largest unit down and return at the first field above zero.
            // Since each field holds only a remainder, a date 1 year 3 months ago gives the
            // LAST_YEAR label and one 2 hours 30 minutes ago gives 2 hours ago.
            if (years > 0) {
                return if (years == 1) BBCDatePeriods.LAST_YEAR.datePeriod
                else "$years years ago"
            }

            if (months > 0) {
                return if (months == 1) BBCDatePeriods.LAST_MONTH.datePeriod
                else "$months months ago"
            }

            if (weeks > 0) {
                return if (weeks == 1) BBCDatePeriods.LAST_WEEK.datePeriod
                else "$weeks weeks ago"
            }

            if (days > 0) {
                return if (days == 1) BBCDatePeriods.YESTERDAY.datePeriod
                else "$days days ago"
            }

            if (hours > 0) {
                return if (hours == 1) BBCDatePeriods.AN_HOUR_AGO.datePeriod
                else "$hours hours ago"
            }

            if (minutes > 0) {
                return if (minutes == 1) BBCDatePeriods.A_MINUTE_AGO.datePeriod
                else "$minutes minutes ago"
            }

            // Reached when every field is zero or negative, as for a date under a minute ago or
            // one in the future.
            return BBCDatePeriods.JUST_NOW.datePeriod
        }
    }
}
