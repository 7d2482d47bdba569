/*
 * Fills the middle band of the widget: a clock whose 12- and 24-hour formats drop the AM/PM
 * marker, an open/close icon that follows Cc3Builder's state, and a dynamic space. That space
 * shows the next alarm within twelve hours, or otherwise the date views. initialize runs the
 * clock, dynamic-space and icon steps in that order on the RemoteViews it is given, using only the
 * application context kept at construction. The calendar helpers pick the next relevant event from
 * a cursor, shrink its AM/PM text and build a tap action that opens the event or its day.
 */
package com.motorola.commandcenter3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cc3MiddleInitializer {

    public static final String TAG = "Cc3MiddleInitializer";
    private static final float DYNAMIC_PADDING = 1.5f;

    /**
     * Always the application context, so holding it does not keep a shorter-lived context alive.
     */
    private Context mContext;

    public Cc3MiddleInitializer(Context context) {
        mContext = context.getApplicationContext();
    }

    public void initialize(RemoteViews widgetRoot) {
        initializeClock(widgetRoot);
        initializeDynamicSpace(widgetRoot);
        initializeOpenClose(widgetRoot);
    }

    /**
     * Shows minus only in a settled open state of any variant; closed states and both transition
     * phases show plus.
     */
    private void initializeOpenClose(RemoteViews widgetRoot) {
        if (Cc3Builder.isWidgetOpen()) {
            widgetRoot.setImageViewResource(R.id.open_close_button, R.drawable.ic_garvey_minus);
        } else {
            widgetRoot.setImageViewResource(R.id.open_close_button, R.drawable.ic_garvey_plus);
        }
    }

    private void initializeDynamicSpace(RemoteViews widgetRoot) {
        initializeAlarmOrCalendar(widgetRoot);
    }

    /**
     * setFormat12Hour and setFormat24Hour are called on the clock view by name through
     * RemoteViews, so that view must provide these CharSequence setters, as TextClock does.
     */
    private void initializeClock(RemoteViews widgetRoot) {
        widgetRoot.setCharSequence(R.id.clock, "setFormat12Hour", getClockFormatString("hmm"));
        widgetRoot.setCharSequence(R.id.clock, "setFormat24Hour", getClockFormatString("kmm"));
        widgetRoot.setOnClickPendingIntent(R.id.clock, Utils.getClockIntent(mContext));
    }

    /**
     * Asks the platform for the locale's best pattern for the skeleton and deletes every 'a', the
     * AM/PM field. For example, 'h:mm a' in a US locale becomes 'h:mm' after trim.
     */
    private String getClockFormatString(String skeleton) {
        return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                skeleton).replaceAll("a", "").trim();
    }

    /**
     * Reads the next system alarm. A null AlarmClockInfo or the caught exception leaves
     * nextAlarmTime at -1, and the date is shown instead; a non-empty time string is the only
     * thing that selects the alarm branch.
     */
    private void initializeAlarmOrCalendar(RemoteViews widgetRoot) {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        String time = "";

        long nextAlarmTime = -1;

        try {
            AlarmManager.AlarmClockInfo info = am.getNextAlarmClock();
            if (info != null) {
                nextAlarmTime = info.getTriggerTime();
            }
        } catch (NoSuchElementException e) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "can't get alarm time");
            }
        }

        if (nextAlarmTime > 0) {
            Calendar fromNow = Calendar.getInstance();
            Calendar alarm = Calendar.getInstance();
            alarm.setTimeInMillis(nextAlarmTime);

            long diff = (alarm.getTimeInMillis() - fromNow.getTimeInMillis());

            SimpleDateFormat formatter;
            // only show alarms within the next 12 hours
            if (diff <= 43200000L) {
                // Only the 24-hour pattern has its 'a' stripped. In 12-hour mode the full pattern
                // keeps the marker, for example '7:30 AM' in a US locale.
                if (android.text.format.DateFormat.is24HourFormat(mContext)) {
                    formatter = new SimpleDateFormat(getClockFormatString("kmm"));
                } else {
                    formatter = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "hmm"));
                }
                time = formatter.format(alarm.getTimeInMillis());
            }
        }

        boolean didCalendarInit = false;
        widgetRoot.setViewVisibility(R.id.dynamic_space, View.VISIBLE);

        if (!didCalendarInit) {

            // The alarm and the date share this space, so showing one hides the other. An alarm
            // tap uses the same clock intent as the clock view.
            if (!time.isEmpty()) {
                widgetRoot.setViewVisibility(R.id.dynamic_text, View.VISIBLE);
                widgetRoot.setViewVisibility(R.id.dynamic_icon, View.VISIBLE);
                setDateVisibility(widgetRoot, View.GONE);
                widgetRoot.setImageViewResource(R.id.dynamic_icon, R.drawable.ic_garvey_alarm);
                widgetRoot.setOnClickPendingIntent(R.id.dynamic_space, Utils.getClockIntent(mContext));
                widgetRoot.setTextViewText(R.id.dynamic_text, time);
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "Showing Alarm");
                }
            } else {
                widgetRoot.setViewVisibility(R.id.dynamic_icon, View.GONE);
                widgetRoot.setViewVisibility(R.id.dynamic_text, View.GONE);
                setDateVisibility(widgetRoot, View.VISIBLE);
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "Not showing Alarm due to alarmTime < 0");
                }
            }
        }

    }

    private void setDateVisibility(RemoteViews widgetRoot, int visibility) {
        widgetRoot.setViewVisibility(R.id.day, visibility);
        widgetRoot.setViewVisibility(R.id.weekday, visibility);
        widgetRoot.setViewVisibility(R.id.month, visibility);
    }

    /**
     * Shrinks the AM/PM part to half size, locating it from the first run of digits, a separator
     * and digits. For '9:30 PM' the match '9:30' starts at 0, so the span covers ' PM' from index
     * 4 to the end. For a marker-first string such as 'PM 9:30' the match starts at 3, so the span
     * covers indexes 0 to 3. In 24-hour mode, or with no match, the text is returned unstyled.
     */
    private SpannableString getSmallAmPmString(String time) {
        SpannableString sTime = new SpannableString(time);
        if (!DateFormat.is24HourFormat(mContext)) {
            Pattern p = Pattern.compile("\\d+\\D\\d+");
            Matcher m = p.matcher(time);

            if (m.find()) {
                String substring = m.group();
                int start = time.indexOf(substring);
                int end;
                if (start == 0) {
                    start = substring.length();
                    end = time.length();
                } else {
                    end = start;
                    start = 0;
                }
                sTime.setSpan(new RelativeSizeSpan(.5f), start, end, 0);
            }
        }
        return sTime;
    }

    /**
     * Builds a view intent for the calendar provider's events/<id> URI, with the instance's begin
     * and end times as extras. It returns null when no activity resolves the intent.
     * FLAG_UPDATE_CURRENT with request code 0 lets a later call replace the extras of the same
     * pending intent.
     */
    private PendingIntent getCalShowEventAction(long eventId, long startTime, long endTime) {
        Uri.Builder showIntent = CalendarContract.CONTENT_URI.buildUpon();
        showIntent.appendPath("events");
        ContentUris.appendId(showIntent, eventId);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(showIntent.build());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        PendingIntent pIntent = null;
        if (Utils.isIntentValid(mContext, intent)) {
            pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }
        return pIntent;
    }

    /**
     * Returns true only after filling the dynamic space with the chosen event. A null or empty
     * cursor, an event at or after the alarm, or any exception gives false, and the cursor is
     * closed in every case.
     */
    private boolean showNextCalendarEvent(RemoteViews widgetRoot, long nextAlarmTime) {
        Cursor eventCursor = null;
        try {
            eventCursor = Utils.getCalendarInfo(mContext);

            if (eventCursor != null && eventCursor.moveToFirst()) {
                long rightNow = System.currentTimeMillis();
                long nextCalendarTime = 0;
                long nextEventId = -1;
                long nextEndCalendarTime = 0;
                // Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
                long timeThreshold = 10 * 60 * 1000;
                int relevantEvents = 0;
                boolean needEventAfterThreshold = false;

                // The first row becomes the candidate. A row with the same begin time adds to the
                // count of simultaneous events, and a row beginning before now replaces the
                // candidate. The first row beginning within ten minutes after now replaces it
                // once, and any other row ends the scan. For example, with now at 12:00 and rows
                // at 11:30, 12:05 and 12:30, the candidate ends as 12:05 and the scan stops at
                // 12:30.
                while (!eventCursor.isAfterLast()) {
                    if (nextCalendarTime == 0) {
                        nextCalendarTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.BEGIN));
                        nextEndCalendarTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.END));
                        nextEventId = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                        relevantEvents++;
                    } else {
                        long tmpTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.BEGIN));
                        if (nextCalendarTime == tmpTime) {
                            relevantEvents++;
                            if (Utils.dLogging()) Utils.dLog(TAG, "Multiple events at same time");
                        } else if (tmpTime < rightNow) {
                            nextCalendarTime = tmpTime;
                            nextEventId = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                            nextEndCalendarTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.END));
                            relevantEvents = 1;
                        } else if ((tmpTime - rightNow) <= timeThreshold && !needEventAfterThreshold) {
                            needEventAfterThreshold = true;
                            nextCalendarTime = tmpTime;
                            nextEventId = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                            nextEndCalendarTime = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.END));
                            relevantEvents = 1;
                        } else {
                            break;
                        }
                    }
                    eventCursor.moveToNext();
                }

                if (Utils.dLogging()) Utils.dLog(TAG, "event cursor count: " + eventCursor.getCount());
                if (Utils.dLogging()) Utils.dLog(TAG, "relevant count: " + relevantEvents);
                boolean showCalendar = false;
                // A negative alarm time means there is no alarm, so the event is shown. Otherwise
                // the earlier of the two wins, and equal times leave the calendar hidden.
                if (nextAlarmTime < 0) {
                    showCalendar = true;
                } else if (nextCalendarTime < nextAlarmTime) {
                    showCalendar = true;
                } else if (nextCalendarTime > nextAlarmTime) {
                    showCalendar = false;
                }

                if (showCalendar) {
                    Calendar nextEvent = Calendar.getInstance();
                    nextEvent.setTimeInMillis(nextCalendarTime);
                    String text = DateUtils.formatDateTime(mContext, nextCalendarTime, DateUtils.FORMAT_SHOW_TIME);
                    PendingIntent calPendingIntent = null;
                    // Several events at the same begin time open the calendar day instead of a
                    // single event.
                    if (relevantEvents > 1) {
                        calPendingIntent = Utils.getCalendarDayIntent(mContext, nextCalendarTime);
                    } else {
                        calPendingIntent = getCalShowEventAction(nextEventId, nextCalendarTime, nextEndCalendarTime);
                    }
                    widgetRoot.setViewVisibility(R.id.dynamic_space, View.VISIBLE);
                    // FORMAT_SHOW_TIME yields only the time, such as '9:30 PM', and
                    // getSmallAmPmString then halves its marker.
                    widgetRoot.setTextViewText(R.id.dynamic_text, getSmallAmPmString(text));
                    widgetRoot.setImageViewResource(R.id.dynamic_icon, R.drawable.ic_calendar);
                    widgetRoot.setOnClickPendingIntent(R.id.dynamic_space, calPendingIntent);
                    return true;
                }
            }
        } catch (Exception e) {
            if (Utils.dLogging()) Utils.dLog(TAG, "exception reading from calendar db: " + e);
        } finally {
            if (eventCursor != null) {
                if (Utils.dLogging()) Utils.dLog(TAG, "closing calendar cursor");
                eventCursor.close();
            }
        }
        return false;
    }
}
