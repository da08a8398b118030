/*
 * Turns epoch milliseconds into short relative labels. The two date methods count calendar days
 * between the local midnights of the timestamp and of now. The same day gives a short time, one
 * day the "yesterday" string, two to six days the weekday name, and seven or more a medium date or
 * a short date with time. LastSeenOfMillis builds a "last activity" phrase instead: "now" under 60
 * seconds, a PrettyTime phrase within six days, and the week-ago string after that.
 */
package com.evtevik.android.utils;

import android.content.Context;

import com.evtevik.android.R;

import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ocpsoft.prettytime.PrettyTime;

public class TimeFormatter {

    public static String StringOfMillis(Context ctx, long pMillis){
        String dateString = "";
        // Zero or negative values mean no time, and give an empty string.
        if (pMillis < 1) {
            return dateString;
        }

        DateTime lRequested = new DateTime(pMillis);
        DateTime lCurrentTime = new DateTime();

        // Days are counted between midnights in the default time zone; for example, 23:50
        // yesterday and 00:10 today are one day apart, so they show "yesterday" although only 20
        // minutes passed.
        Days lDaysBetween = Days.daysBetween(lRequested.toDateMidnight().toDateTime(), lCurrentTime.toDateMidnight().toDateTime());

        // A future timestamp gives a negative count and lands here, showing only its time.
        if(lDaysBetween.getDays()<1)
        {
            DateTimeFormatter fmt = DateTimeFormat.shortTime();
            fmt.withLocale(Locale.getDefault());
            dateString =  lRequested.toString(fmt);
        }
        else if(lDaysBetween.getDays()<2)
        {
            dateString =  ctx.getString(R.string.general_yesterday);
        }
        else if(lDaysBetween.getDays()<7)
        {
            // "EEEE" gives the full weekday name, such as "Monday".
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE");
            dateString =  lRequested.toString(fmt);
        }
        else if(lDaysBetween.getDays()>=7)
        {
            DateTimeFormatter fmt = DateTimeFormat.mediumDate();
            fmt.withLocale(Locale.getDefault());
            dateString =  lRequested.toString(fmt);
        }

        return dateString;
    }
    public static String ChatStringOfMillis(Context ctx, long pMillis){
        String dateString = "";
        // Unlike StringOfMillis, there is no guard here, so 0 is formatted as the epoch and falls
        // into the seven-days-or-more branch.
        DateTime lRequested = new DateTime(pMillis);
        DateTime lCurrentTime = new DateTime();

        Days lDaysBetween = Days.daysBetween(lRequested.toDateMidnight().toDateTime(), lCurrentTime.toDateMidnight().toDateTime());

        if(lDaysBetween.getDays()<1)
        {
            DateTimeFormatter fmt = DateTimeFormat.shortTime();
            fmt.withLocale(Locale.getDefault());
            dateString =  lRequested.toString(fmt);
        }
        else if(lDaysBetween.getDays()<2)
        {
            dateString =  ctx.getString(R.string.general_yesterday);
        }
        else if(lDaysBetween.getDays()<7)
        {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE");
            dateString =  lRequested.toString(fmt);
        }
        else if(lDaysBetween.getDays()>=7)
        {
            // Older chat messages keep their time next to the date.
            DateTimeFormatter fmt = DateTimeFormat.shortDateTime();
            fmt.withLocale(Locale.getDefault());
            dateString =  lRequested.toString(fmt);
        }
        return dateString;
    }

    public static String LastSeenOfMillis(Context ctx, long pMillis){
        // Returned unchanged for values below 1.
        String lMinutesString="unknown";
        if (pMillis < 1) {
            return lMinutesString;
        }

        DateTime lRequested = new DateTime(pMillis);
        DateTime lCurrentTime = new DateTime();

        Days lDaysBetween = Days.daysBetween(lRequested.toDateMidnight().toDateTime(), lCurrentTime.toDateMidnight().toDateTime());
        // Negative for a future timestamp, which then counts as "now".
        Seconds lSeconds = Seconds.secondsBetween(lRequested.toDateTime(), lCurrentTime.toDateTime());

        if(lSeconds.getSeconds()<60)
        {
            lMinutesString = ctx.getString(R.string.view_user_profile_last_activity) +" "+
                    ctx.getString(R.string.view_user_profile_last_activity_now);
        }
       else if(lDaysBetween.getDays()<7)
        {
            PrettyTime p = new PrettyTime();
            lMinutesString =  ctx.getString(R.string.view_user_profile_last_activity)+" "+p.format(new Date(pMillis));
        }
        else
        {
            // Reached only when seven or more calendar days have passed.
            lMinutesString = ctx.getString(R.string.view_user_profile_last_activity)+" "+
                    ctx.getString(R.string.view_user_profile_last_activity_week_ago);
        }
        return lMinutesString;
    }
}
