package com.tordafen;

import app.text.TextHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.tordafen.diary.TextDrawable;
import com.tordafen.model.MMPointer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for notifications, fonts, resource mapping, chart files and value formatting.
 */
public class Utils
{
    @SuppressWarnings("unused")
    private static final String TAG = "Utils";

    /**
     * Hide default constructor
     */
    private Utils()
    {
    }

    /**
     * Cancel the repeating mood notifications.
     *
     * @param context An android context
     */
    public static void cancelMoodringNotifications(Context context)
    {
        // These strings only fill the extras. Which alarm gets cancelled depends on the
        // PendingIntent built in cancelNotification.
        cancelNotification(context, "Notification from Serenity Tracker",
                "For the past 3 hours, how did you feel?");
    }

    /**
     * Cancel a notification, using the alarm manager.
     *
     * @param context   An android context
     * @param title     The notification title
     * @param message   The notification message
     */
    public static void cancelNotification(final Context context, String title, String message)
    {
        //Create the notification
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", message);
        // Request code 42 and the NotificationReceiver target must match scheduleNotification.
        // PendingIntent matching compares those and ignores extras, so any mismatch means the
        // repeating alarm is not found.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 42, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //Cancel alarm
        alarmManager.cancel(broadcast);
    }

    /**
     * Ceil the practice measured
     *
     * @param input Raw value
     * @return Ceil value of it
     */
    public static double ceilPracticeMeasured(float input)
    {
        double inputDouble = input;
        double result;
        // Rounds up to the next tenth, with anything above 0.85 forced to 1.0. Examples: 0.42
        // gives 0.5, 0.81 gives 0.9, 0.86 gives 1.0.
        if (inputDouble > 0.85)
        {
            result = 1.0;
        }
        else
        {
            result = (Math.ceil(inputDouble * 10) / 10);
        }
        return result;
    }

    /**
     * Format date to yyyy-MM-dd HH:mm.
     *
     * @param millis Millis value
     * @return A string, yyyy-MM-dd HH:mm
     */
    public static String formatDateNoSeconds(long millis)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return simpleDateFormat.format(new Date(millis));
    }

    /**
     * Formats a duration in seconds to the correct string.
     *
     * @param totalSeconds the duration to format, in seconds
     * @return the duration as "mm:ss"
     */
    public static String formatDuration(long totalSeconds)
    {
        // Zero and negative durations show "00:00". Minutes are not wrapped into hours: 125 s
        // gives "02:05" and 3725 s gives "62:05".
        if (totalSeconds > 0)
        {
            String minutes;
            String seconds;
            int onlyMinutes = (int) Math.floor(totalSeconds / 60);
            if (onlyMinutes < 10)
            {
                minutes = "0" + onlyMinutes;
            }
            else
            {
                minutes = onlyMinutes + "";
            }
            long onlySeconds = totalSeconds - (onlyMinutes * 60);
            if (onlySeconds < 10)
            {
                seconds = "0" + onlySeconds;
            }
            else
            {
                seconds = onlySeconds + "";
            }
            return TextHelper.concatThree(minutes, ":", seconds);
        }
        return "00:00";
    }

    /**
     * Format a float values for UI display
     *
     * @param value Raw float value between 0.0f and 1.0f
     * @return Rounded value percent value (e.g. 0.47 => 47%)
     */
    public static String formatMeasureLevel(float value)
    {
        // Exactly zero means no measurement and shows "--", not "0 %".
        if (value == 0)
        {
            return "--";
        }
        // Example: 0.474 gives 47, and 1.2 gives 120, which is clamped to "100 %".
        int percent = Math.round(value * 100f);
        if (percent > 100)
        {
            return "100 %";
        }
        return String.valueOf(percent) + " %";
    }

    /**
     * Computes the average mood level for an activity given its start and end time
     *
     * @param context  An android context
     * @param fromTime Start time of the activity in milliseconds
     * @param toTime   End time of the activity in milliseconds
     * @return Average mood level, between 0 and 100 inclusive
     */
    public static int getActivityMMLevel(Context context, long fromTime, long toTime)
    {
        double total = 0.0f;
        DatabaseHandler dh = new DatabaseHandler(context);
        List<MMPointer> list = dh.moodLevel(fromTime, toTime);
        // An empty range returns 0, the same value as a real average of 0.
        if (list.size() > 0)
        {
            for (MMPointer mp : list)
            {
                total += mp.getV();
            }
            // Rounds half up. Example: values 40, 45 and 46 give 131 / 3 = 43.67, returned as 44.
            double result = Math.round(total / list.size());
            return (int) result;
        }
        //No mood level data available
        return 0;
    }

    /**
     * Return a new chart name, based on the current date and time
     *
     * @return Image name
     */
    public static String getChartImageName()
    {
        // Hyphens and underscores instead of colons keep the name usable as a file name. The name
        // changes only once per second, so two charts saved within one second share a name, and
        // saveToDevice overwrites the earlier file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        Date today = new Date();
        return TextHelper.startBuilder("chart_").append(simpleDateFormat.format(today)).toString();
    }

    /**
     * Content (paragraph) bold font
     *
     * @param context Activity/fragment context
     * @return Open Sans + Bold
     */
    public static Typeface getContentBoldFont(Context context)
    {
        // The font file must be present in the app assets. A new Typeface is created on every
        // call.
        return Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
    }

    /**
     * Content (paragraph) font
     *
     * @param context Activity/fragment context
     * @return Open Sans + semi-bold
     */
    public static Typeface getContentFont(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf");
    }

    /**
     * Content (paragraph) regular font
     *
     * @param context Activity/fragment context
     * @return Open Sans + regular
     */
    public static Typeface getContentRegularFont(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
    }

    /**
     * Map the resource ID for the corresponding category drawable
     *
     * @param category Category of activity/diary
     * @return Resource id to be used by the view
     */
    public static int getDiaryCategoryResource(String category)
    {
        int icon;
        // category must not be null. Matching ignores case, and unknown names get the undefined
        // icon.
        switch (category.toLowerCase())
        {
            case "dining":
                icon = R.drawable.ic_cat_dining;
                break;
            case "art":
                icon = R.drawable.ic_cat_art;
                break;
            case "sport":
                icon = R.drawable.ic_cat_sport;
                break;
            case "relax":
                icon = R.drawable.ic_cat_relax;
                break;
            case "work":
                icon = R.drawable.ic_cat_work;
                break;
            case "travel":
                icon = R.drawable.ic_cat_travel;
                break;
            case "tv/web":
                icon = R.drawable.ic_cat_tv_web;
                break;
            case "sleep":
                icon = R.drawable.ic_cat_sleep;
                break;
            case "family":
                icon = R.drawable.ic_cat_family;
                break;
            case "other":
                icon = R.drawable.ic_cat_other;
                break;
            default:
                icon = R.drawable.ic_cat_undefined;
        }
        return icon;
    }

    /**
     * Map the resource ID for the mood drawable
     *
     * @param mood Mood of activity/diary, e.g. "low", "medium", "high"
     * @return Resource id to be used by the view
     */
    public static int getDiaryMoodResource(String mood)
    {
        // Null, empty and unknown moods all fall back to the medium icon.
        int result = R.drawable.ic_mood_medium;
        if (mood != null && !mood.isEmpty())
        {
            switch (mood.toLowerCase())
            {
                case "low":
                    result = R.drawable.ic_mood_low;
                    break;
                case "medium":
                    break;
                case "high":
                    result = R.drawable.ic_mood_high;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Return the starting hour of this day
     *
     * @param date The date value
     * @return The starting date, with 00:00:00 time part
     */
    public static Date getStartOfDay(final Date date)
    {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.setTime(date);
        // Midnight in the default time zone, with milliseconds cleared as well.
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay.getTime();
    }

    /**
     * Return a resource color id, based on stress level
     *
     * @param context An android context
     * @param stress  Stress level between 0.0% and 100.0%
     * @return Color id resource
     */
    public static int getStressColor(final Context context, float stress)
    {
        int stressColor;
        // Each band includes its lower bound. Zero and negative levels fall in beige here, while
        // getCalendarViewBgResource gives 0 a grey. Example: 50 gives medium green and 86.67 gives
        // red.
        if (stress < 33.33F) //Beige (nothing)
        {
            stressColor = ContextCompat.getColor(context, R.color.mm_beige);
        }
        else if (stress >= 33.33F && stress < 46.67F) //Light green
        {
            stressColor = ContextCompat.getColor(context, R.color.mm_light_green);
        }
        else if (stress >= 46.67F && stress < 60.0F) //Medium green
        {
            stressColor = ContextCompat.getColor(context, R.color.mm_medium_green);
        }
        else if (stress >= 60.0F && stress < 73.33F) //Dark green
        {
            stressColor = ContextCompat.getColor(context, R.color.mm_dark_green);
        }
        else if (stress >= 73.33F && stress < 86.67d) //Violet
        {
            stressColor = ContextCompat.getColor(context, R.color.mm_violet);
        }
        else //Stress level >= 86.67%
        {
            stressColor = ContextCompat.getColor(context, R.color.mm_red);
        }
        return stressColor;
    }

    /**
     * Returns a drawable, with text, with a given size
     *
     * @param context   An android context
     * @param text      Text to draw in the drawable
     * @param textSize  Text and drawable size
     * @return A color drawable, with text, and size of textSize
     */
    public static Drawable getTextDrawable(Context context, int text, int textSize)
    {
        String label = String.valueOf(text);
        // Zero shows "- -", but the colour is still taken from 0, which is beige.
        if (text == 0)
        {
            label = "- -";
        }
        // The integer serves as both label and stress level, e.g. 75 shows "75" on violet.
        return TextDrawable.builder()
            .beginConfig()
            .useFont(getContentBoldFont(context))
            .fontSize(textSize)
            .toUpperCase()
            .endConfig()
            .buildRound(label, Utils.getStressColor(context, text));
    }

    /**
     * Title font
     *
     * @param context Activity/fragment context
     * @return Merriweather + regular
     */
    public static Typeface getTitleFont(Context context)
    {
        return Typeface.createFromAsset(context.getAssets(), "Merriweather-Regular.ttf");
    }

    /**
     * Add a '0' prefix to provided value
     *
     * @param value Any int value that should have a leading zero when < 10
     * @return integer String with a starting '0' when value < 10
     */
    public static String leadingZero(int value)
    {
        // Example: 7 gives "07" and 12 gives "12"; used for two-digit hours and minutes.
        if (value < 10)
        {
            return TextHelper.concatInt("0", value);
        }
        return "" + value;
    }
    
    /**
     * Save a bitmap to the device gallery.
     *
     * @param context   An android context
     * @param imageName Image name
     * @param source    Image to save to file, accessible by the gallery
     * @return True if the file was saved correctly.
     */
    public static boolean saveToDevice(Context context, String imageName, Bitmap source)
    {
        long currentTimeMillis = System.currentTimeMillis();
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // This folder must match the path built in shareTextAndImage, which shares files by name
        // from the same place.
        File myDir = new File(externalStorageDirectory.getAbsolutePath() + "/DCIM/tordafen");
        if (!myDir.exists())
        {
            // A missing folder that cannot be created makes the method return false before
            // anything is written.
            if (!myDir.mkdirs())
            {
                return false;
            }
        }
        String imagePath = myDir.getAbsolutePath() + "/" + imageName;
        try (FileOutputStream out = new FileOutputStream(imagePath))
        {
            source.compress(Bitmap.CompressFormat.PNG, /*ignored for PNG*/100, out);
            out.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        // The size is read after the stream is closed, so it covers the whole file.
        long size = new File(imagePath).length();
        //Save the new image to the external resolver
        ContentValues contentValues = new ContentValues(8);
        contentValues.put(MediaStore.Images.ImageColumns.TITLE, imageName);
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageName);
        contentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, currentTimeMillis / 1000);
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Graph image");
        contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        contentValues.put(MediaStore.Images.ImageColumns.DATA, imagePath);
        contentValues.put(MediaStore.Images.ImageColumns.SIZE, size);
        Uri store = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // True only when the file was written and the media store accepted the row.
        return store != null;
    }

    /**
     * Schedule the repeating mood notification, starting at the next 3h slot of today.
     *
     * @param context An android context
     */
    public static void scheduleMoodringNotifications(Context context)
    {
        // Both values are in seconds since the epoch; todayAsLong is local midnight.
        final long now = new Date().getTime() / 1000L;
        final long todayAsLong = getStartOfDay(new Date()).getTime() / 1000L;
        //Index of the next 3h slot since 00:00
        final long hoursPerSlot = 3; //3h
        // Slots are 3 h long. The +1 always picks a later slot, never the
        // current one. Example: at 10:20, 37200 s / 3600 = 10 h, / 3 = 3, +1 = 4, so the first
        // alarm is at 12:00. At exactly 09:00 it is also 12:00, and at 22:00 it is the next
        // midnight.
        final long result = (((now - todayAsLong) / 3600L) / hoursPerSlot) + 1L;
        //Schedule repeating notification
        long triggerTime = (hoursPerSlot * result * 60L * 60L * 1000L) + (todayAsLong * 1000L);
        //result = 1, notification scheduled at today + 3h
        //result = 2, notification scheduled at today + 6h
        //result = 3, notification scheduled at today + 9h
        //result = 4, notification scheduled at today + 12h
        scheduleNotification(context, triggerTime, "Notification from Serenity Tracker",
                "For the past 3 hours, how did you feel?");
    }

    /**
     * Start an alarm manager.
     *
     * @param context An android context
     * @param offset  The time when the timer should kick off
     * @param title   The notification title
     * @param message The notification message
     */
    public static void scheduleNotification(final Context context, long offset, String title, String message)
    {
        //Start an alarm manager, to schedule a notification every 3 hours
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("text", message);
        // Same request code and target as cancelNotification, so scheduling again replaces the
        // existing alarm instead of adding one. FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 42, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final long inThreeHours = 3 * 60L * 60L * 1000L;
        // RTC_WAKEUP uses wall-clock time and wakes the device. From API 19 the system may shift
        // repeating alarms, so the 3 h spacing is approximate.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, offset, inThreeHours, broadcast);
    }

    /**
     * Share the resources provided
     *
     * @param context     The application context
     * @param subject     The subject of your practice
     * @param filename    A string representing the name of the file you want to export
     * @param description The description of this practice
     * @param resultTag   The title of the practice chooser dialog
     */
    public static void shareTextAndImage(final Context context, String subject, String filename, String description, String resultTag)
    {
        final Intent screenShotIntent = new Intent();
        screenShotIntent.setAction(android.content.Intent.ACTION_SEND);
        screenShotIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        screenShotIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
        // Without a file name, only text is shared.
        if (filename != null)
        {
            // This must match the folder used by saveToDevice.
            final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/tordafen/" + filename);
            final Uri uri;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            {
                uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.tordafen.practice.provider", file);
            }
            else
            {
                uri = Uri.fromFile(file);
            }
            screenShotIntent.setType("image/*");
            screenShotIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else
        {
            screenShotIntent.setType("text/plain");
        }
        try
        {
            context.startActivity(Intent.createChooser(screenShotIntent, resultTag));
        }
        catch (ActivityNotFoundException ex)
        {
            //No app can handle the share intent
        }
    }

    /**
     * Compute the size of the activity bar to draw in the graph view.
     *
     * @param dist The relative length of the activity.
     * @return The number of boxes on the y-axis
     */
    public static int getActivityGraphSize(final float dist)
    {
        int size = 2; //Minimum height is 2
        // Zero, negative and NaN distances keep the minimum of 2, and 0.9 or above gives 10.
        // Example: 0.45 gives 5.
        if (dist > 0.0f && dist < 0.2)
        {
            size = 2;
        }
        else if (dist >= 0.2 && dist < 0.3)
        {
            size = 3;
        }
        else if (dist >= 0.3 && dist < 0.4)
        {
            size = 4;
        }
        else if (dist >= 0.4 && dist < 0.5)
        {
            size = 5;
        }
        else if (dist >= 0.5 && dist < 0.6)
        {
            size = 6;
        }
        else if (dist >= 0.6 && dist < 0.7)
        {
            size = 7;
        }
        else if (dist >= 0.7 && dist < 0.8)
        {
            size = 8;
        }
        else if (dist >= 0.8 && dist < 0.9)
        {
            size = 9;
        }
        else if (dist >= 0.9)
        {
            size = 10;
        }
        return size;
    }

    /**
     * Return a resource drawable, to be used by a calendar month view, based on stress level
     *
     * @param stress Stress level between 0.0d and 100.0d
     * @return Drawable id resource
     */
    public static int getCalendarViewBgResource(double stress)
    {
        int resource;
        // Exactly zero means no data and gets grey. The other bands mirror getStressColor.
        if (stress == 0.0d) //No colour/grey
        {
            resource = R.drawable.bg_day_thick_grey;
        }
        else if (stress > 0.0d && stress < 33.33d) //Beige (nothing)
        {
            resource = R.drawable.bg_day_beige;
        }
        else if (stress >= 33.33d && stress < 46.67f) //Light green
        {
            resource = R.drawable.bg_day_light_green;
        }
        else if (stress >= 46.67F && stress < 60.0F) //Medium green
        {
            resource = R.drawable.bg_day_medium_green;
        }
        else if (stress >= 60.0F && stress < 73.33F) //Dark green
        {
            resource = R.drawable.bg_day_dark_green;
        }
        else if (stress >= 73.33F && stress < 86.67D) //Violet
        {
            resource = R.drawable.bg_day_violet;
        }
        else //Stress level >= 86.67%
        {
            resource = R.drawable.bg_day_red;
        }
        return resource;
    }

    /**
     * Depending on the stress/vibrancy measure, return a textual representation of it.
     * @param rawLevel Mood level between 0.0f and 100.0f.
     * @return String either meditative, calm, serene, active or restless.
     */
    public static String getMMLevel(float rawLevel)
    {
        double level = rawLevel;
        // The thresholds are 6, 12, 25 and 50, each lower bound inclusive. Example: 30 gives
        // "Active". NaN fails every comparison and gives "Restless".
        if (level < 6)
        {
            return "Meditative";
        }
        else if (level >= 6 && level < 12)
        {
            return "Calm";
        }
        else if (level >= 12 && rawLevel < 25)
        {
            return "Serene";
        }
        else if (level >= 25 && rawLevel < 50)
        {
            return "Active";
        }
        else
        {
            return "Restless";
        }
    }
}
