package com.tordafen;

import app.text.TextHelper;

import android.support.v4.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the diary, calendar and log screens. Calendars use the device's default time
 * zone, and the ones that deal with weeks treat Monday as the first day.
 */
public class TimeUtils
{
    //Constants
    public static final int MAX_DIARY_WEEKS = 52;
    /**
     * Position 0 for getDayForPosition(int) and getCurrentDayPosition. It is set once when the
     * class loads and keeps that moment's time of day.
     */
    private static final Calendar FIRST_DAY_OF_TIME = Calendar.getInstance();
    private static final Calendar LAST_DAY_OF_TIME;
    static
    {
        FIRST_DAY_OF_TIME.setFirstDayOfWeek(Calendar.MONDAY);
        // The first day of week must be set before this, so a Sunday moves back six days to its
        // week's Monday rather than forward. Example: loaded on a Thursday at 14:30, this becomes
        // that week's Monday at 14:30.
        FIRST_DAY_OF_TIME.set(Calendar.DAY_OF_WEEK, FIRST_DAY_OF_TIME.getFirstDayOfWeek());
        LAST_DAY_OF_TIME = Calendar.getInstance();
        LAST_DAY_OF_TIME.setFirstDayOfWeek(Calendar.MONDAY);
        LAST_DAY_OF_TIME.set(Calendar.DAY_OF_WEEK, FIRST_DAY_OF_TIME.getFirstDayOfWeek());
    }
    /**
     * Indexed by day of month, 1 to 31; index 0 is only a filler so that suffixes[d] lines up with
     * d. Days 11 to 13 give "th", while 21, 22, 23 and 31 give "st", "nd", "rd" and "st".
     */
    public static String[] suffixes =
        {
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
            "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
            "th", "st"
        };

    /**
     * Hide default constructor
     */
    private TimeUtils()
    {
    }

    /** ------------------------------------------------------------------------------- *
     * Format the date for diary entry view
     *
     * @param dateTime Date and time in milliseconds
     * @return Format of the form "EEE dd.MM HH:mm"
     */
    public static String diaryAddADefaultTimeFormat(long dateTime)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);
        return TextHelper.concatThree(diaryAddFormat(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)),
            " ",
            Utils.leadingZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + Utils.leadingZero(c.get(Calendar.MINUTE)));
    }

    /** ------------------------------------------------------------------------------- *
     * Format the given date as "EEE dd.MM"
     *
     * @param year  Year value
     * @param month Month value
     * @param day   Day value
     * @return Format "EEE dd.MM"
     */
    public static String diaryAddFormat(int year, int month, int day)
    {
        // The calendar starts at the current instant, so the time of day is kept and only year,
        // month and day are replaced. The calendar is lenient, so a day past the month's end rolls
        // into the next month: month 1, day 30 becomes 1 or 2 March.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        //Month is zero-based
        c.set(Calendar.MONTH, (month));
        c.set(Calendar.DAY_OF_MONTH, day);
        final Date date = new Date(c.getTimeInMillis());
        // Weekday names follow the device locale.
        return new SimpleDateFormat("EEE dd.MM", Locale.getDefault()).format(date);
    }

    /** ------------------------------------------------------------------------------- *
     * Format date with the day of the week
     *
     * @param date Date before formatting
     * @return Date formatted with EEEE dd.MM.yyyy
     */
    public static String formatDate(final Date date)
    {
        // A new formatter is created per call, since SimpleDateFormat is not thread-safe and must
        // not be shared across threads.
        return new SimpleDateFormat("EEEE dd.MM.yyyy", Locale.getDefault()).format(date);
    }

    /** ------------------------------------------------------------------------------- *
     * Format the date for diary entry view
     *
     * @param dateTime Date and time in milliseconds
     * @return Format "EEE dd.MM", e.g. "Mon 07.11"
     */
    public static String formatDiaryDate(long dateTime)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);
        return diaryAddFormat(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** ------------------------------------------------------------------------------- *
     * Format the date for diary entry view
     *
     * @param dateTime Date and time in milliseconds
     * @return Format "HH:mm"
     */
    public static String formatDiaryTime(long dateTime)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dateTime);
        return Utils.leadingZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + Utils.leadingZero(c.get(Calendar.MINUTE));
    }

    /** ------------------------------------------------------------------------------- *
     * Format start date of import
     *
     * @param millis Date before formatting
     * @return Date formatted with DD.MM.YYYY
     */
    public static String formatImportStartDate(long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        final Date date = new Date(c.getTimeInMillis());
        // The English locale keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH).format(date);
    }

    /** ------------------------------------------------------------------------------- *
     * Return a human readable duration value for a calendar event, i.e. start from - to
     *
     * @param fromTime Start time of the event
     * @param toTime   End time of the event
     * @param allDay   If true then only date is read
     * @return Duration string, i.e. "03:04 - 12:35"
     */
    public static String getActivityDurationText(final long fromTime, final long toTime, boolean allDay)
    {
        //Calendar start obj.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(fromTime);
        //Calendar end obj.
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(toTime);
        int startDay = startCal.get(Calendar.DAY_OF_YEAR);
        int startDateNumber = startCal.get(Calendar.DATE);
        int endDay = endCal.get(Calendar.DAY_OF_YEAR);
        int endDateNumber = endCal.get(Calendar.DATE);
        // For all-day events the end is treated as exclusive. An event from the 5th to the 6th
        // counts as one day, and a multi-day one ending on the 8th is shown as ending on the 7th;
        // one ending on the 1st is shown as ending on the previous month's (or year's) last day.
        if (allDay)
        {
            //All/multiple days
            endCal.add(Calendar.DATE, -1);
            endDay = endCal.get(Calendar.DAY_OF_YEAR);
            endDateNumber = endCal.get(Calendar.DATE);
            if (endDay == startDay) //One day event
            {
                // One-day event: the start day number, its suffix, then ", All Day".
                return TextHelper.appendTwoStrings(new StringBuilder().append(startDateNumber), suffixes[startDateNumber], ", All Day");
            }
            //Multiple days event
            return TextHelper
                .appendTwoStrings(new StringBuilder().append(startDateNumber).append(suffixes[startDateNumber]).append(" - ").append(endDateNumber),
                    suffixes[endDateNumber], " All Day");
        }
        //Parsed dates
        Date startDate = new Date(startCal.getTimeInMillis());
        Date endDate = new Date(endCal.getTimeInMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String startTime = simpleDateFormat.format(startDate);
        String endTime = simpleDateFormat.format(endDate);
        // DAY_OF_YEAR is compared, so only events that start and end on the same date take this
        // branch.
        if (startDay == endDay)
        {
            //Same day event
            return TextHelper.concatThree(startTime, " - ", endTime);
        }
        //Multiple days event
        return startTime + " - " + endDateNumber + suffixes[endDateNumber] + " " + endTime;
    }

    /**
     * Get the max date: the end of next week's Sunday.
     *
     * @return The calendar event max date
     */
    public static Date getCalendarEventMaxDate()
    {
        Calendar maxDate = Calendar.getInstance();
        maxDate.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, Sunday is the last day of the current week, and adding one
        // week gives next week's Sunday. Milliseconds keep their current value. Example: called on
        // a Wednesday, the result is the Sunday eleven days later at 23:59:59.
        maxDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        maxDate.set(Calendar.HOUR_OF_DAY, 23);
        maxDate.set(Calendar.MINUTE, 59);
        maxDate.set(Calendar.SECOND, 59);
        maxDate.add(Calendar.WEEK_OF_YEAR, 1);
        return new Date(maxDate.getTimeInMillis());
    }

    /**
     * Get the min date
     *
     * @return The calendar event min date
     */
    public static Date getCalendarEventMinDate()
    {
        Calendar minDate = Calendar.getInstance();
        minDate.setFirstDayOfWeek(Calendar.MONDAY);
        // Monday of the current week at 00:00:00, then one week back. Example: called on a
        // Wednesday, the result is the Monday nine days earlier.
        minDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.add(Calendar.WEEK_OF_YEAR, -1);
        return new Date(minDate.getTimeInMillis());
    }

    /**
     * Calculate the current day position, since position 0 is the first_day_of_time day.
     *
     * @return The current day position
     */
    public static int getCurrentDayPosition()
    {
        Calendar current = Calendar.getInstance();
        current.setFirstDayOfWeek(Calendar.MONDAY);
        // Whole days since FIRST_DAY_OF_TIME, assuming 24-hour days, rounded down. Example: with
        // the class loaded on Thursday at 14:30, position 0 is Monday at 14:30. A call on Thursday
        // at 15:00 gives 3.02 days, floor 3, i.e. Thursday; so does a call at 14:30 itself.
        return ((int) (Math.floor((current.getTimeInMillis() - FIRST_DAY_OF_TIME.getTimeInMillis()) / ((float) 24 * 60 * 60 * 1000))));
    }

    /**
     * Converts a position to the corresponding day number.
     *
     * @param position the position to convert into the corresponding day number
     * @return the corresponding {@link Calendar} instance for a specific date
     * @throws IllegalArgumentException if the argument position is negative
     */
    public static Calendar getDayForPosition(final int position) throws IllegalArgumentException
    {
        // Negative positions are rejected; there is no upper bound.
        if (position < 0)
        {
            throw new IllegalArgumentException("position cannot be negative");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(FIRST_DAY_OF_TIME.getTimeInMillis());
        // Adding DAY_OF_YEAR carries into month and year as needed. Example: position 9 is the
        // Wednesday of the following week, at the class-load time of day.
        calendar.add(Calendar.DAY_OF_YEAR, position);
        return calendar;
    }

    /**
     * Compute the numeric day number
     *
     * @param millis date in milliseconds
     * @return The numeric representation of the day, from 1 to 31 inclusive
     */
    public static int getDayNumber(final long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Gets the day of week
     *
     * @param millis date in milliseconds
     * @return Returns the short name of the day of the week, as string
     */
    public static String getDayOfWeek(final long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(millis);
        // The US locale keeps the name in English, e.g. "Mon".
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
    }

    /**
     * Get the fragment title
     *
     * @param millis date in milliseconds
     * @return Pair where first is the value for title and second is the value of subtitle
     */
    public static Pair<String, String> getFragmentTitle(final long millis)
    {
        // Describes the span from the given day to the next one. The title holds the first day and
        // the subtitle the second.
        String title;
        String subtitle;
        Date date = new Date(millis);
        //First day.
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        String dayOfWeek1 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        int dateNumber1 = c.get(Calendar.DAY_OF_MONTH);
        String strNumber1 = dateNumber1 + suffixes[dateNumber1];
        int monthNumber1 = c.get(Calendar.MONTH) + 1;
        int yearNumber1 = c.get(Calendar.YEAR);
        //Last day
        c.add(Calendar.DAY_OF_YEAR, 1);
        int dateNumber2 = c.get(Calendar.DAY_OF_MONTH);
        String strNumber2 = dateNumber2 + suffixes[dateNumber2];
        int monthNumber2 = c.get(Calendar.MONTH) + 1;
        int yearNumber2 = c.get(Calendar.YEAR);
        // Within one month the suffix form is used, e.g. title "Mon 7th" and subtitle " - 8th".
        // Across months only numeric day.month is used, e.g. "Fri 31.3" and " - 1.4". A year
        // change also appends the year to both.
        if (monthNumber1 == monthNumber2)
        {
            title = TextHelper.concatThree(dayOfWeek1, " ", strNumber1);
            subtitle = TextHelper.concatTwo(" - ", strNumber2);
        }
        else
        {
            if (yearNumber1 == yearNumber2)
            {
                title = dayOfWeek1 + " " + dateNumber1 + "." + monthNumber1;
                subtitle = " - " + dateNumber2 + "." + monthNumber2;
            }
            else
            {
                title = dayOfWeek1 + " " + dateNumber1 + "." + monthNumber1 + "." + yearNumber1;
                subtitle = " - " + dateNumber2 + "." + monthNumber2 + "." + yearNumber2;
            }
        }
        return new Pair<>(title, subtitle);
    }

    /**
     * @param millis in milliseconds
     * @return Returns the last day of the month with suffix
     */
    public static String getLastDaySuffixString(final long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // The length of that month, 28 to 31, e.g. "29th" for February of a leap year.
        int suffixNo = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        return suffixNo + suffixes[suffixNo];
    }

    /**
     * Format the title for day log (day log fragment)
     *
     * @param millis date in milli seconds
     * @return Title in the format "Mon 12 July"
     */
    public static String getLogDayTitle(final long millis)
    {
        Locale locale = Locale.getDefault();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String monthTitle = c.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        String dayTitle = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        String dayNbr = c.get(Calendar.DAY_OF_MONTH) + " ";
        return dayTitle + " " + dayNbr + monthTitle;
    }

    /**
     * Format the title for night log (night log fragment).
     *
     * @param millis date in milliseconds
     * @return Title in the format "Sun 12.-13. March", or "Fri 31.March- Sat 1.April" across months
     */
    public static String getLogNightTitle(final long millis)
    {
        Locale locale = Locale.getDefault();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        // Any hour before 18:00, daytime included, maps to the night that began the previous
        // evening. Example: 03:00 or 10:00 on the 13th both give the night of the 12th to the
        // 13th, and 20:00 on the 12th gives the same night.
        if (currentHour < 18 || currentHour > 24)
        {
            //Before 18:00 the night started on the previous day
            c.add(Calendar.DAY_OF_YEAR, -1);
        }
        String monthTitle1 = c.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        String dayTitle1 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        int day1 = c.get(Calendar.DAY_OF_MONTH);
        int month1 = c.get(Calendar.MONTH) + 1;
        // Moves to the morning side of the night; add() carries into the next month if needed.
        c.add(Calendar.DAY_OF_YEAR, 1);
        String monthTitle2 = c.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
        String dayTitle2 = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
        int day2 = c.get(Calendar.DAY_OF_MONTH);
        // Months differ only when the first night day is the last of its month, which switches to
        // the longer two-name form.
        if (month1 == (c.get(Calendar.MONTH) + 1))
        {
            return TextHelper.appendTwoStrings(new StringBuilder().append(dayTitle1).append(" ").append(day1).append(".-").append(day2), ". ", monthTitle1);
        }
        return TextHelper
            .appendTwoStrings(new StringBuilder().append(dayTitle1).append(" ").append(day1).append(".").append(monthTitle1).append("- ").append(dayTitle2).append(" ").append(day2), ".", monthTitle2);
    }

    /**
     * Format the title for the tabs title
     *
     * @param millis date in milliseconds
     * @return Title in the format "Sun\n8"
     */
    public static String getTabTitle(final long millis)
    {
        Date date = new Date(millis);
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The US locale keeps the day name in English.
        String dayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
        return dayOfWeek + "\n" + day;
    }

    /**
     * Parses two date to format yyyyMMdd and compares them
     *
     * @return True if two dates are the same, otherwise it false
     */
    public static boolean isSameDay(final Date date, final Date date2)
    {
        // Compares calendar dates in the default time zone, so two times on the same date are
        // equal regardless of hour.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String aString = simpleDateFormat.format(date);
        String bString = simpleDateFormat.format(date2);
        return aString.equals(bString);
    }

    /** ------------------------------------------------------------------------------- *
     * Computes the number of calendar months spanned by a time interval, counting both end months
     *
     * @param first Start date in milliseconds
     * @param last  End date in milliseconds
     * @return Number of months spanned by the date interval
     */
    public static int monthsBetween(final long first, final long last)
    {
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(first);
        //Set at first date of the month
        startDate.set(Calendar.DATE, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(last);
        //Set at second date of the month
        endDate.set(Calendar.DATE, 2);
        // Counts both end months. Example: 15 January to 3 March gives 0 * 12 + 2 + 1 = 3. Two
        // dates in the same month give 1, and a last date in the month before the first gives 0.
        return (((endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) * 12) + (endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH))) + 1;
    }

    /**
     * Converts a position to the corresponding day number.
     *
     * @param position  the position to convert into the corresponding day number
     * @param createdOn Start date in milliseconds; counting starts at the Monday of its week
     * @return the corresponding {@link Calendar} instance for a specific date
     * @throws IllegalArgumentException if the argument position is negative
     */
    public static Calendar getDayForPosition(final long createdOn, final int position) throws IllegalArgumentException
    {
        // Negative positions are rejected; there is no upper bound.
        if (position < 0)
        {
            throw new IllegalArgumentException("position cannot be negative");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(createdOn);
        // This must be set before DAY_OF_WEEK is, so a Sunday createdOn moves back to its week's
        // Monday. Example: a createdOn on a Wednesday gives the Monday two days earlier for
        // position 0 and that Wednesday for position 2. The time of day of createdOn is kept.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.add(Calendar.DAY_OF_YEAR, position);
        return calendar;
    }
}
