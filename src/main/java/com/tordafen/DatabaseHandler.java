/*
 * Stores and summarises per-minute sensor readings, practice sessions, diary entries and feedback
 * values in one SQLite database. Readings go into datalog through saveRecording with times in
 * epoch seconds; callers pass milliseconds or Dates, and each reader divides by 1000 before
 * querying. Several readers derive a level as 200*mm/aa capped at 100, and most of them group by
 * time first so that two rows with the same minute count once. Most methods open the writable
 * database, run their statements and close it again before returning, so no connection or cursor
 * is kept between calls. Practice data uses two tables: one practiceLog row per practice, filled
 * in by later updates, and many practices sample rows that share its practice_id.
 */
package com.tordafen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.tordafen.analytics.ActivitiesData;
import com.tordafen.diary.model.DiaryEntry;
import com.tordafen.model.Day;
import com.tordafen.model.Entry;
import com.tordafen.model.FeedbackEntry;
import com.tordafen.model.MMPointer;
import com.tordafen.model.Reading;
import com.tordafen.model.Recording;
import com.tordafen.model.Session;
import com.tordafen.practice.models.Practice;
import com.tordafen.practice.models.PracticeData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the database through SQLiteOpenHelper, which creates or upgrades the schema on the first
 * getWritableDatabase call, and offers one method per query or write.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    public static final String DATABASE_NAME = "tordafen.db";
    // Table names
    private static final String TABLE_DATALOG = "datalog";
    private static final String TABLE_PRACTICE_LOG = "practiceLog";
    private static final String TABLE_PRACTICES = "practices";
    private static final String TABLE_FEEDBACK = "feedbacklog";

    // Table entries
    private static final String KEY_ID = "id";
    /**
     * Seconds since the epoch, stored as REAL; saveRecording writes whole minutes and every reader
     * compares it with millisecond inputs divided by 1000.
     */
    private static final String KEY_TIME = "time";
    private static final String KEY_SCRN = "scrn";
    private static final String KEY_MM = "mm";
    private static final String KEY_SCL = "scl";
    private static final String KEY_STEPS = "steps";
    /**
     * Divisor in the level formula 200*mm/aa that the summary and graph queries share.
     */
    private static final String KEY_AA = "aa";
    /**
     * The practice tables use _id as their row key, unlike datalog and feedbacklog, which use id.
     */
    private static final String PRACTICES_KEY_ID = "_id";
    private static final String PRACTICES_KEY_PRACTICE_ID = "practice_id";
    private static final String PRACTICES_KEY_TIMESTAMP = "timestamp";
    private static final String PRACTICES_KEY_MM = "mm";
    private static final String PRACTICE_LOG_KEY_ID = "_id";
    private static final String PRACTICE_LOG_KEY_NAME = "name";
    private static final String PRACTICE_LOG_KEY_START_TIME = "startTime";
    private static final String PRACTICE_LOG_KEY_LENGTH = "length";
    private static final String PRACTICE_LOG_KEY_SCORE = "score";
    private static final String PRACTICE_LOG_KEY_AVERAGE = "average";
    private static final String PRACTICE_LOG_KEY_PRACTICE_ID = "practice_id";
    private static final String FEEDBACK_KEY_ID = "id";
    private static final String FEEDBACK_KEY_TIME = "time";
    private static final String FEEDBACK_KEY_USER_ID = "user_id";
    private static final String FEEDBACK_KEY_DAY = "day";
    private static final String FEEDBACK_KEY_SEGMENT = "segment";
    private static final String FEEDBACK_KEY_VALUE = "value";
    /**
     * 0 marks an entry that getUnsyncedFeedback still returns; setFeedbackSynced replaces it with
     * a time value.
     */
    private static final String FEEDBACK_KEY_SYNCED = "synced";

    /**
     * A row starts with only start time, practice id and length; score, name and average stay null
     * until the update methods fill them. getNewestPractice and getPracticeLogData read these
     * columns by position, so their order must not change.
     */
    private String CREATE_PRACTICE_LOG_TABLE =
            "CREATE TABLE " + TABLE_PRACTICE_LOG + "(" +
            PRACTICE_LOG_KEY_ID + " INTEGER PRIMARY KEY, " +
            PRACTICE_LOG_KEY_PRACTICE_ID + " INTEGER, " +
            PRACTICE_LOG_KEY_START_TIME + " DATETIME, " +
            PRACTICE_LOG_KEY_LENGTH + " INTEGER, " +
            PRACTICE_LOG_KEY_SCORE + " REAL, " +
            PRACTICE_LOG_KEY_NAME + " TEXT, " +
            PRACTICE_LOG_KEY_AVERAGE + " REAL" +
            ")";

    /**
     * One row per sample taken during a practice; getAllPracticeDataWithId reads the four columns
     * by position.
     */
    private String CREATE_PRACTICES_TABLE = "CREATE TABLE " + TABLE_PRACTICES + "(" +
            PRACTICES_KEY_ID + " INTEGER PRIMARY KEY, " +
            PRACTICES_KEY_PRACTICE_ID + " INTEGER, " +
            PRACTICES_KEY_TIMESTAMP + " INTEGER, " +
            PRACTICES_KEY_MM + " INTEGER" +
            ")";

    /**
     * Supports the lookups, averages and deletes that all filter practices by practice_id.
     */
    private String CREATE_PRACTICES_INDEX = "CREATE INDEX practice_id_idx ON " + TABLE_PRACTICES +
            "(" + PRACTICES_KEY_PRACTICE_ID + ")";

    /**
     * startDate and endDate hold epoch milliseconds: getActivitiesGraphData divides them by 1000
     * to match datalog seconds and by 60000 to get minutes. Because id is an INTEGER PRIMARY KEY,
     * an insert without id gets a new row id from SQLite. All readers take the ten columns by
     * position in this order.
     */
    private String CREATE_DIARY_TABLE = "CREATE TABLE diaryEntry(" +
            "id INTEGER NOT NULL, " +
            "calendarId TEXT, " +
            "practiceId INTEGER NOT NULL DEFAULT 0, " +
            "category TEXT, " +
            "title TEXT, " +
            "mood TEXT, " +
            "notes TEXT, " +
            "startDate INTEGER NOT NULL, " +
            "endDate INTEGER NOT NULL, " +
            "allDay INTEGER NOT NULL, " +
            "PRIMARY KEY(id)" +
            ");";

    /**
     * Column order here is id, user_id, time, segment, day, value, synced; the readers fetch by
     * these positions and then pass them to the FeedbackEntry constructor in a different order.
     */
    private String CREATE_FEEDBACK_TABLE = "CREATE TABLE " + TABLE_FEEDBACK + "(" +
            FEEDBACK_KEY_ID + " INTEGER PRIMARY KEY, " +
            FEEDBACK_KEY_USER_ID + " INTEGER, " +
            FEEDBACK_KEY_TIME + " INTEGER, " +
            FEEDBACK_KEY_SEGMENT + " INTEGER, " +
            FEEDBACK_KEY_DAY + " INTEGER, " +
            FEEDBACK_KEY_VALUE + " INTEGER, " +
            FEEDBACK_KEY_SYNCED + " INTEGER" +
            ")";


    /**
     * The database file and tables are only created or upgraded when a method first asks for a
     * database.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Uses the caller's id as the primary key instead of letting SQLite assign one.
     * SQLiteDatabase.insert returns -1 rather than throwing when the row can't be added, and that
     * result is ignored here. A new entry always starts unsynced.
     */
    public void addFeedbackLogEnty(FeedbackEntry feedbackEntry) {
        SQLiteDatabase db = this.getWritableDatabase();


        ContentValues values = new ContentValues();
        values.put(FEEDBACK_KEY_ID, feedbackEntry.id);
        values.put(FEEDBACK_KEY_TIME, feedbackEntry.time);
        values.put(FEEDBACK_KEY_USER_ID, feedbackEntry.userId);
        values.put(FEEDBACK_KEY_DAY, feedbackEntry.day);
        values.put(FEEDBACK_KEY_SEGMENT, feedbackEntry.segment);
        values.put(FEEDBACK_KEY_VALUE, feedbackEntry.value);
        values.put(FEEDBACK_KEY_SYNCED, 0);

        db.insert(TABLE_FEEDBACK, null, values);
        db.close();

    }

    /**
     * Writes only start time, practice id and length; SQLite assigns _id. Until
     * updatePracticeResult sets a score, getPracticeLogData leaves this row out.
     */
    public void createNewPracticeLogEntry(Practice practice) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PRACTICE_LOG_KEY_START_TIME, practice.getStartTime());
        values.put(PRACTICE_LOG_KEY_PRACTICE_ID, practice.getPracticeId());
        values.put(PRACTICE_LOG_KEY_LENGTH, practice.getLength());

        db.insert(TABLE_PRACTICE_LOG, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Builds one Day per calendar day from start up to but not including end; start at 00:00 on
     * the 1st and end at 00:00 on the 4th give three days. Two queries fill maps keyed by yyyyMMdd
     * strings, and the walk over the range looks each day up in both. Days without readings keep
     * whatever Day holds by default.
     */
    public List<Day> daySummary(Date start, Date end, String relaxedMMSetting) throws ParseException {

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        long startTime = startCal.getTimeInMillis();
        // datalog stores seconds, so both bounds lose their milliseconds before they bind to the
        // query.
        startTime = startTime / 1000;
        long endTime = endCal.getTimeInMillis();
        endTime = endTime / 1000;

        HashMap<String, SummaryPart> map = new HashMap<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The inner select groups by time so repeated minutes count once. Per UTC day it returns
        // the mean capped level, the measured minutes and the summed steps. Two minutes with mm 30
        // and mm 10 against aa 40 give 150, capped to 100, and 50, so the level is 75 and the
        // count is 2.
        Cursor cursor = db.rawQuery("select strftime('%Y%m%d',time,'unixepoch') day, sum(min(100,200.0*mm/aa))/count(mm), count(mm), sum(steps) from (select time, mm, steps, aa from datalog where time between ? and ? group by time) group by day", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        while (cursor.moveToNext()) {
            String k = cursor.getString(0);
            double a = cursor.getDouble(1);
            int c = cursor.getInt(2);
            int s = cursor.getInt(3);
            map.put(k, new SummaryPart(a, c, s));
        }
        cursor.close();

        // Relaxed minute counts per day, under the same keys as map.
        HashMap<String, Integer> map2 = new HashMap<>();
        // Counts, per UTC day, the minutes whose uncapped level is below relaxedMMSetting, read as
        // a number. The keys are in the same form as those of the first query.
        cursor = db.rawQuery("select strftime('%Y%m%d',time,'unixepoch') day, count(mm) from (select time, mm, steps, aa from datalog where time between ? and ? and 200.0*mm/aa < CAST(? AS REAL) group by time) group by day", new String[]{String.valueOf(startTime), String.valueOf(endTime), relaxedMMSetting});
        while (cursor.moveToNext()) {
            String k = cursor.getString(0);
            int r = cursor.getInt(1);
            map2.put(k, r);
        }
        cursor.close();

        ArrayList<Day> days = new ArrayList<>();

        // Produces the same yyyyMMdd form as the strftime keys, so map lookups can match.
        final SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        // before() is strict, so a day that starts exactly at end is not added.
        while (startCal.before(endCal)) {
            Date result = startCal.getTime();
            Day day = new Day();

            String k = df.format(result);
            day.setKey(k);
            if (map.containsKey(k)) {
                day.setLevel(map.get(k).level);
                day.setTime(map.get(k).count);
                day.setSteps(map.get(k).steps);
            }
            if (map2.containsKey(k)) {
                day.setRelaxed(map2.get(k));
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(result);
            // The label is the day of the month, e.g. 14 for the key 20190314.
            day.setNumber(cal.get(Calendar.DAY_OF_MONTH));

            days.add(day);
            // Steps one calendar day; Calendar rolls months and years over by itself.
            startCal.add(Calendar.DATE, 1);
        }

        db.close();
        return days;
    }

    /**
     * Returns the number of rows removed, 0 when no entry has this id.
     */
    public int deleteDiaryEntry(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        int i = db.delete("diaryEntry", "id = ?",
                new String[]{String.valueOf(id)});
        db.close();
        return i;
    }

    /**
     * Matches on the practice_id column, not on _id, so every log row carrying that practice id is
     * removed.
     */
    public void deletePracticeLogEntry(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_PRACTICE_LOG, PRACTICE_LOG_KEY_PRACTICE_ID + " = ?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Removes all samples of one practice through the practice_id index.
     */
    public void deletePracticesEntries(int practiceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PRACTICES, PRACTICES_KEY_PRACTICE_ID + " = ?",
                new String[]{String.valueOf(practiceId)});
        db.close();

    }

    /**
     * Summarises the diary entries that start within the month of timestamp, grouped by category.
     * The window runs from the 1st at 06:00 to the last day at 23:59:59 in the device time zone,
     * in milliseconds to match diaryEntry.startDate. A temporary view pairs each entry with its
     * minutes, a numeric mood and the mean capped level of the datalog rows inside the entry's
     * span. The method then aggregates the view per category.
     */
    public List<ActivitiesData> getActivitiesGraphData(long timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();

        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(timestamp);
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        // Only HOUR_OF_DAY, MINUTE and SECOND are reset; the milliseconds of timestamp stay in
        // both bounds.
        startCal.set(Calendar.HOUR_OF_DAY, 6);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(timestamp);
        // getActualMaximum gives 28 to 31 depending on month and year, so the end falls on the
        // real last day.
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DATE));
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        Cursor cursor = null;

        final long endTime = endCal.getTimeInMillis();
        final long starTime = startCal.getTimeInMillis();

        List<ActivitiesData> list = new ArrayList<>();
        // Drops any view left from an earlier call, since CREATE VIEW fails when the name already
        // exists.
        db.execSQL("DROP VIEW IF EXISTS activities_view");
        // The mood words low, medium and high map to 0, 50 and 100, and anything else maps to 0.
        // mm and aa are integer columns, so 200*mm/aa here uses integer division: mm 13 and aa 40
        // give 2600/40 = 65. IFNULL turns an entry with no readings into 0. minutes is also
        // integer: 150000 ms gives 2. The bounds are concatenated into the SQL as numbers.
        String request = "CREATE VIEW activities_view AS SELECT " +
                "category, " +
                "CASE mood " +
                "WHEN 'low' THEN 0 " +
                "WHEN 'medium' THEN 50 " +
                "WHEN 'high' THEN 100 " +
                "ELSE 0 END AS mood, " +
                "IFNULL((SELECT AVG(CASE WHEN (200*mm/aa)>100 THEN 100 ELSE (200*mm/aa) END) as mm FROM datalog WHERE time BETWEEN diaryEntry.startDate/1000 AND diaryEntry.endDate/1000),0) AS mm, " +
                "((endDate-startDate)/60000) AS minutes " +
                "FROM diaryEntry " +
                "WHERE startDate BETWEEN " + starTime + " AND " + endTime;

        db.execSQL(request);
        // Rows whose mm is 0, including entries with no readings in their span, are left out
        // before grouping. mood becomes the minute-weighted mood sum that the loop divides by the
        // minute total.
        cursor = db.rawQuery("SELECT category, SUM(minutes*mood) as mood," +
                "SUM(minutes) as totalMinutes, " +
                "AVG(mm) as avgMM, count(category) as count " +
                "from activities_view where mm> 0 group by category", null);
        int totalTime = 0;
        while (cursor.moveToNext()) {
            String category = cursor.getString(0);
            int mood = cursor.getInt(1);
            int time = cursor.getInt(2);
            // Rounds the category's mean level and caps it again at 100.
            int mm = Math.round(cursor.getFloat(3));
            if (mm > 100) mm = 100;
            int count = cursor.getInt(4);
            // totalTime adds up entry counts, not minutes, despite its name.
            totalTime += count;
            // size is the minute-weighted mean mood, using integer division: 30 minutes at 100 and
            // 30 minutes at 50 give 4500/60 = 75. Entries all under a minute weigh nothing: 0.
            int size = time > 0 ? mood / time : 0;
            list.add(new ActivitiesData(category, size, mm, count));
        }
        // Runs after the loop has read every row, so the view can go while the cursor still holds
        // its results.
        db.execSQL("DROP VIEW IF EXISTS activities_view");

        for (ActivitiesData a : list) {
            // Divides each weighted mood by the total entry count, with integer division: sizes 75
            // and 50 with two entries each give 75/4 = 18 and 50/4 = 12.
            a.setSize(a.getSize() / totalTime);
        }

        cursor.close();
        db.close();

        return list;
    }

    /**
     * Returns every diary entry in the order SQLite yields it, since there is no ORDER BY. allDay
     * is stored as 1 or 0.
     */
    public List<DiaryEntry> getAll() {
        List<DiaryEntry> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM diaryEntry", null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String calendarId = cursor.getString(1);
            int practiceId = cursor.getInt(2);
            String category = cursor.getString(3);
            String title = cursor.getString(4);
            String mood = cursor.getString(5);
            String notes = cursor.getString(6);
            long startDate = cursor.getLong(7);
            long endDate = cursor.getLong(8);
            boolean allDay = cursor.getInt(9) == 1 ? true : false;


            DiaryEntry entry = new DiaryEntry(id, calendarId, practiceId, category, title, mood, notes, startDate, endDate, allDay);
            result.add(entry);
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Selects by startDate alone, with inclusive millisecond bounds, so an entry that starts in
     * the range is included even when it ends after end.
     */
    public List<DiaryEntry> getAllActivitiesFromDay(long start, long end) {
        List<DiaryEntry> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM diaryEntry WHERE startDate BETWEEN " + start + " AND " + end, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String calendarId = cursor.getString(1);
            int practiceId = cursor.getInt(2);
            String category = cursor.getString(3);
            String title = cursor.getString(4);
            String mood = cursor.getString(5);
            String notes = cursor.getString(6);
            long startDate = cursor.getLong(7);
            long endDate = cursor.getLong(8);
            boolean allDay = cursor.getInt(9) == 1 ? true : false;


            DiaryEntry entry = new DiaryEntry(id, calendarId, practiceId, category, title, mood, notes, startDate, endDate, allDay);
            result.add(entry);
        }

        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns all samples of one practice; without ORDER BY, their order is whatever SQLite
     * returns.
     */
    public List<PracticeData> getAllPracticeDataWithId(int practiceId) {
        List<PracticeData> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM practices WHERE practice_id=" + practiceId, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int pId = cursor.getInt(1);
            long timeStamp = cursor.getLong(2);
            int mm = cursor.getInt(3);

            PracticeData data = new PracticeData(id, pId, timeStamp, mm);
            result.add(data);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Returns the mean capped level and the mean measured minutes per day over the range, as first
     * and second; the step average is computed but not returned. Days are grouped by day of month
     * (%d), so in a range longer than a month, equal day numbers fall into one group. Day 1 with
     * mean 60 over 300 minutes and day 2 with mean 80 over 500 minutes give (60, 400).
     */
    public Pair<Integer, Integer> getAnalyticsAverageData(long startTime, long endTime) {

        int avgMM = 0;
        int avgMinutes = 0;
        startTime /= 1000;
        endTime /= 1000;
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT " +
                "AVG(avg_mm) AS total_avg_mm, " +
                "AVG(sum_steps) AS total_avg_steps, " +
                "AVG(total_count) AS total_measured_minutes " +
                "FROM (" +
                "SELECT strftime('%d', time, 'unixepoch') AS day, " +
                "AVG(CASE WHEN (200*mm/aa)>100 THEN 100 ELSE (200*mm/aa) END) AS avg_mm, " +
                "SUM(steps) AS sum_steps, " +
                "COUNT(*) AS total_count " +
                "FROM (SELECT * FROM datalog WHERE time BETWEEN ? AND ? GROUP BY TIME) " +
                "GROUP BY day)", new String[]{String.valueOf(startTime), String.valueOf(endTime)});

        // Both values stay 0 when the cursor has no rows.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            avgMM = Math.round(cursor.getFloat(0));
            avgMinutes = Math.round(cursor.getFloat(2));
            cursor.close();
        }

        db.close();
        return new Pair<>(avgMM, avgMinutes);
    }

    /**
     * Returns null when no entry has this id; otherwise the first matching row.
     */
    @Nullable
    public DiaryEntry getDiaryEntry(int entryId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM diaryEntry WHERE id=" + entryId, null);
        DiaryEntry entry = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            int id = cursor.getInt(0);
            String calendarId = cursor.getString(1);
            int practiceId = cursor.getInt(2);
            String category = cursor.getString(3);
            String title = cursor.getString(4);
            String mood = cursor.getString(5);
            String notes = cursor.getString(6);
            long startDate = cursor.getLong(7);
            long endDate = cursor.getLong(8);
            boolean allDay = cursor.getInt(9) == 1 ? true : false;
            entry = new DiaryEntry(id, calendarId, practiceId, category, title, mood, notes, startDate, endDate, allDay);
        }
        if (cursor != null) {
            cursor.close();
        }


        db.close();
        return entry;
    }

    /**
     * Matches user and day exactly and returns the entries unsorted.
     */
    public List<com.tordafen.model.FeedbackEntry> getFeedbackLogEntries(long day, int userId) {
        List<com.tordafen.model.FeedbackEntry> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM feedbacklog WHERE user_id=" + userId + " AND day=" + day, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int uid = cursor.getInt(1);
            int time = cursor.getInt(2);
            int segment = cursor.getInt(3);
            int d = cursor.getInt(4);
            int value = cursor.getInt(5);
            int synced = cursor.getInt(6);

            com.tordafen.model.FeedbackEntry feedbackEntry = new com.tordafen.model.FeedbackEntry(id, time, uid, d, segment, value, synced);
            result.add(feedbackEntry);
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Returns the earliest reading time in milliseconds, not the start of its month: a minimum of
     * 1500000000 s becomes 1500000000000. The fraction of the REAL time is dropped by getLong. The
     * result stays 0 when the cursor does not hold exactly one row.
     */
    public Long getFirstMonthOfData() {
        Long result = 0l;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT MIN(time) FROM datalog", null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            result = 1000l * cursor.getLong(0);
            cursor.moveToNext();
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * Returns the smallest sample mm of the practice, or 100 when the cursor has no rows.
     */
    public int getLowestMmFromPractice(int practiceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT MIN(mm) FROM practices WHERE practice_id=" + practiceId, null);

        int value = 100;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            value = cursor.getInt(0);
            cursor.close();
        }

        db.close();
        return value;
    }

    /**
     * Measures the share of the range's minutes that have a datalog row: 120 minutes with 90 rows
     * gives 0.75.
     */
    public float getMeasure(long start, long end) {
        start /= 1000;
        end /= 1000;
        // The cast binds to (end - start), so the seconds become an int before the division by 60;
        // 3599 s gives 59 minutes.
        int duration = (int) (end - start) / 60;
        // Ranges under one minute return 0 before any query, which also keeps the final division
        // away from zero.
        if (duration < 1) return 0;

        int c = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select COUNT(*) from datalog where time between ? and ?", new String[]{String.valueOf(start), String.valueOf(end)});
        cursor.moveToFirst();
        c = cursor.getInt(0);
        cursor.close();
        db.close();
        if (c == 0) {
            return 0;
        }
        return (float) c / (float) duration;
    }

    /**
     * Returns the highest feedback id plus one, or 1 when the table is empty: a highest id of 41
     * gives 42.
     */
    public int getNewFeedbackId() {
        int result = 1;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM feedbacklog ORDER BY id DESC LIMIT 1", null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result += cursor.getInt(0);
            cursor.close();
        }
        db.close();

        return result;
    }

    /**
     * Returns the highest practice_id in practiceLog plus one, or 1 when no practice exists yet.
     */
    public int getNewPracticeId() {
        int result = 1;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT practice_id FROM practiceLog ORDER BY practice_id DESC LIMIT 1", null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result += cursor.getInt(0);
            cursor.close();
        }

        db.close();
        return result;

    }

    /**
     * Reads the log row with the highest practice_id, including its average, through the
     * seven-argument constructor. Returns null when the log is empty.
     */
    @Nullable
    public Practice getNewestPractice() {
        SQLiteDatabase db = this.getWritableDatabase();
        Practice practice = null;
        Cursor cursor = db.rawQuery("SELECT * FROM practiceLog ORDER BY practice_id DESC LIMIT 1", null);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            int practiceId = cursor.getInt(1);
            long startTime = cursor.getLong(2);
            int length = cursor.getInt(3);
            float score = cursor.getFloat(4);
            String name = cursor.getString(5);
            float average = cursor.getFloat(6);


            practice = new Practice(id, practiceId, startTime, length, score, name, average);
            cursor.close();

        }

        db.close();
        return practice;
    }

    /**
     * Returns 0, not null, when the log is empty.
     */
    public int getNewestPracticeId() {
        int practiceId = 0;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT practice_id FROM practiceLog ORDER BY practice_id DESC LIMIT 1", null);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            practiceId = cursor.getInt(0);
            cursor.close();
        }

        db.close();
        return practiceId;
    }

    /**
     * Groups samples per practice and takes the group with the largest _id. For bare columns in a
     * GROUP BY, SQLite picks which row of the group supplies mm and _id. Returns 100 when the
     * cursor has no rows.
     */
    public int getNewestPracticesMm() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT mm FROM practices GROUP BY practice_id ORDER BY _id DESC LIMIT 1", null);
        int mm = 100;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            mm = cursor.getInt(0);
            cursor.close();
        }
        db.close();

        return mm;
    }

    /**
     * Returns the average of the first matching log row, or 0 when there is none.
     */
    public float getPracticeAverage(int practiceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT average FROM practiceLog WHERE practice_id=" + practiceId, null);

        float result = 0f;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getFloat(0);
            cursor.close();
        }
        db.close();

        return result;
    }

    /**
     * Returns at most the 50 newest log rows by _id that have a score. The average column is not
     * read and goes through the six-argument constructor.
     */
    public List<Practice> getPracticeLogData() {
        List<Practice> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRACTICE_LOG +
                " WHERE " + PRACTICE_LOG_KEY_SCORE + " IS NOT NULL " +
                "ORDER BY " + PRACTICE_LOG_KEY_ID + " DESC LIMIT 50", null);

        while (cursor.moveToNext()) {
            int id, practiceId;
            long startTime;
            int length;
            float score;
            String name;

            id = cursor.getInt(0);
            practiceId = cursor.getInt(1);
            startTime = cursor.getLong(2);
            length = cursor.getInt(3);
            score = cursor.getFloat(4);
            name = cursor.getString(5);

            Practice practice = new Practice(id, practiceId, startTime, length, score, name);
            result.add(practice);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Millisecond bounds become fractional seconds, so a sub-second bound still limits the range.
     * distinct drops only rows that agree in all six columns. Times go back to milliseconds:
     * 1500000000.0 becomes 1500000000000.
     */
    public List<Reading> getReadings(Long start, Long end) {
        double s = (double) start / 1000;
        double e = (double) end / 1000;


        List <Reading> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select distinct time, scrn, mm, scl, steps, aa from datalog where time between ? and ?", new String[]{String.valueOf(s), String.valueOf(e)});
        while(cursor.moveToNext()){
            long t = (long) (cursor.getDouble(0) * 1000);
            int scrn = cursor.getInt(1);
            int mm = cursor.getInt(2);
            int scl = cursor.getInt(3);
            int steps = cursor.getInt(4);
            int aa = cursor.getInt(5);
            Reading reading = new Reading(t, scrn, mm, scl, steps, aa);
            result.add(reading);
        }
        cursor.close();
        db.close();
        return result;

    }

    /**
     * Maps day of month to that day's rounded mean capped level over the same 06:00-to-month-end
     * window as getActivitiesGraphData. Here the bounds are seconds, because datalog is queried.
     * The day keys come from strftime in UTC.
     */
    public HashMap<Integer, Integer> getTimeGraphData(long timestamp) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(timestamp);
        startCal.set(Calendar.DAY_OF_MONTH, 1);
        startCal.set(Calendar.HOUR_OF_DAY, 6);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);

        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(timestamp);
        int actualMaxDate = endCal.getActualMaximum(Calendar.DATE);
        endCal.set(Calendar.DAY_OF_MONTH, actualMaxDate);
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);

        final long endTime = endCal.getTimeInMillis();
        final long starTime = startCal.getTimeInMillis();
        String endTimeStr = String.valueOf(endTime / 1000);
        String startTimeStr = String.valueOf(starTime / 1000);

        //get all data that need to display on the graph view
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT strftime('%d',time, 'unixepoch') AS day, AVG(CASE WHEN (200*mm/aa)>100 THEN 100 ELSE (200*mm/aa) END) AS mm FROM " +
                "(SELECT * FROM " + TABLE_DATALOG + " WHERE " + KEY_TIME + " BETWEEN ? AND ? GROUP BY time) " +
                "GROUP BY day", new String[]{startTimeStr, endTimeStr});

        HashMap<Integer, Integer> result = new HashMap<>();

        int i, mm;
        while (cursor.moveToNext()) {
            // %d yields zero-padded text such as "07", which parseInt turns into 7.
            i = Integer.parseInt(cursor.getString(0));
            mm = Math.round(cursor.getFloat(1));
            result.put(i, mm);
        }

        //if there was any data, fill the other days of the month with 0
        if (!result.isEmpty()) {
            for (int j = 1; j <= actualMaxDate; j++) {
                if (!result.containsKey(j)) {
                    result.put(j, 0);
                }
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Returns the user's entries whose synced value is still 0.
     */
    public List<com.tordafen.model.FeedbackEntry> getUnsyncedFeedback(int userId) {
        List<com.tordafen.model.FeedbackEntry> result = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM feedbacklog WHERE user_id=" + userId + " AND synced=0", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int uid = cursor.getInt(1);
            int time = cursor.getInt(2);
            int segment = cursor.getInt(3);
            int d = cursor.getInt(4);
            int value = cursor.getInt(5);
            int synced = cursor.getInt(6);

            com.tordafen.model.FeedbackEntry feedbackEntry = new com.tordafen.model.FeedbackEntry(id, time, uid, d, segment, value, synced);
            result.add(feedbackEntry);
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * id is left out so SQLite assigns it; the result is the new row id, or -1 when the insert
     * fails.
     */
    public Long insertDiaryEntry(DiaryEntry entry) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("calendarId", entry.getCalendarId());
        values.put("practiceId", entry.getPracticeId());
        values.put("category", entry.getCategory());
        values.put("title", entry.getTitle());
        values.put("mood", entry.getMood());
        values.put("notes", entry.getNotes());
        values.put("startDate", entry.getStartDate());
        values.put("endDate", entry.getEndDate());
        values.put("allDay", entry.isAllDay() ? 1 : 0);

        long result = db.insert("diaryEntry", null, values);
        db.close();


        return result;
    }

    /**
     * Returns how many diary entries carry this calendar id, 0 when none; the id is bound as a
     * parameter.
     */
    public int isEventAlreadyImported(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM diaryEntry WHERE calendarId=?",
                new String[]{String.valueOf(id)});
        int result = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            result = cursor.getInt(0);
            cursor.close();
        }

        db.close();

        return result;
    }

    /**
     * Runs only when the database file does not exist yet, and creates all five tables and the
     * practices index.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_DATA_TABLE = "CREATE TABLE " + TABLE_DATALOG + "(" +
                KEY_ID + " INTEGER PRIMARY KEY, " +
                KEY_TIME + " REAL, " +
                KEY_SCRN + " INTEGER, " +
                KEY_MM + " INTEGER, " +
                KEY_SCL + " INTEGER, " +
                KEY_STEPS + " INTEGER, " +
                KEY_AA + " INTEGER" +
                ")";
        db.execSQL(CREATE_DATA_TABLE);

        db.execSQL(CREATE_PRACTICE_LOG_TABLE);
        db.execSQL(CREATE_PRACTICES_TABLE);
        db.execSQL(CREATE_PRACTICES_INDEX);
        db.execSQL(CREATE_DIARY_TABLE);
        db.execSQL(CREATE_FEEDBACK_TABLE);
    }

    /**
     * Branches on the target version. Going to 2 adds the practice and diary tables. Going to 3
     * adds only feedback from 2, or every table but datalog from 1. Any other pair of versions
     * runs nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 2) {
            db.execSQL(CREATE_PRACTICE_LOG_TABLE);
            db.execSQL(CREATE_PRACTICES_TABLE);
            db.execSQL(CREATE_PRACTICES_INDEX);
            db.execSQL(CREATE_DIARY_TABLE);
        }
        if (newVersion == 3) {
            if (oldVersion == 2) {
                db.execSQL(CREATE_FEEDBACK_TABLE);
            } else if (oldVersion == 1) {
                db.execSQL(CREATE_PRACTICE_LOG_TABLE);
                db.execSQL(CREATE_PRACTICES_TABLE);
                db.execSQL(CREATE_PRACTICES_INDEX);
                db.execSQL(CREATE_DIARY_TABLE);
                db.execSQL(CREATE_FEEDBACK_TABLE);
            }
        }
    }

    /**
     * Adds one sample row; SQLite assigns _id.
     */
    public void savePracticeData(PracticeData practiceData) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PRACTICES_KEY_PRACTICE_ID, practiceData.getPracticeId());
        values.put(PRACTICES_KEY_TIMESTAMP, practiceData.getTimestamp());
        values.put(PRACTICES_KEY_MM, practiceData.getMm());

        db.insert(TABLE_PRACTICES, null, values);
        db.close();
    }

    /**
     * Writes one datalog row per entry of each session, each one minute after the previous,
     * starting at the session start truncated to the whole minute. The aa value of the recording
     * goes into every row. The database is opened and closed once per session, and the method
     * returns true in every case.
     */
    public boolean saveRecording(Recording recording) {

        for (Session s : recording.getSessions()) {
            Calendar studyBeginning = Calendar.getInstance();
            studyBeginning.setTime(s.getStartTime());
            studyBeginning.set(Calendar.MILLISECOND, 0);
            studyBeginning.set(Calendar.SECOND, 0);
            int minute = 0;

            SQLiteDatabase db = this.getWritableDatabase();

            // one entry per minute from the session start
            for (Entry e : s.getEntries()) {
                // A start of 10:15:42 becomes 10:15:00, so the third entry (minute 2) is stored at
                // 10:17:00 in epoch seconds.
                long time = studyBeginning.getTimeInMillis();
                time /= 1000;
                time += minute * 60;
                minute++;
                ContentValues values = new ContentValues();

                values.put(KEY_TIME, time);
                values.put(KEY_SCRN, e.getScrn());
                values.put(KEY_MM, e.getMm());
                values.put(KEY_SCL, e.getScl());
                values.put(KEY_STEPS, e.getSteps());
                values.put(KEY_AA, recording.getAa());

                db.insert(TABLE_DATALOG, null, values);

            }

            db.close();
        }
        return true;

    }

    /**
     * Averages the practice's sample mm values and stores the result in the log row whose _id
     * equals the practice id. The result is 0 when the cursor has no rows.
     */
    public void setAverageMmForPractice(Practice practice) {
        SQLiteDatabase db = this.getWritableDatabase();
        float result = 0f;
        Cursor cursor = db.rawQuery("SELECT AVG(mm) FROM " +
                TABLE_PRACTICES + " WHERE " + PRACTICES_KEY_PRACTICE_ID + "=" + practice.getPracticeId(), null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getFloat(0);
            cursor.close();
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(PRACTICE_LOG_KEY_AVERAGE, result);
        db.update(TABLE_PRACTICE_LOG, contentValues, PRACTICE_LOG_KEY_ID + " = ?", new String[]{String.valueOf(practice.getPracticeId())});


        db.close();
    }

    /**
     * Writes time into synced for each listed id; a time of 0 leaves the entries in
     * getUnsyncedFeedback.
     */
    public void setFeedbackSynced(List<com.tordafen.model.FeedbackEntry> list, int time) {
        SQLiteDatabase db = this.getWritableDatabase();
        for (com.tordafen.model.FeedbackEntry entry : list) {
            ContentValues values = new ContentValues();
            values.put(FEEDBACK_KEY_SYNCED, time);
            db.update(TABLE_FEEDBACK, values, FEEDBACK_KEY_ID + " = ?", new String[]{String.valueOf(entry.id)});
        }
        db.close();
    }

    /**
     * Sums steps over the range, counting each minute once through the group by time.
     */
    public int stepCount(Date start, Date end) {

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        long startTime = startCal.getTimeInMillis();
        startTime = startTime / 1000;
        long endTime = endCal.getTimeInMillis();
        endTime = endTime / 1000;

        int result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select sum(steps) from (select time, steps from datalog where time between ? and ? group by time)", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        cursor.moveToFirst();
        result = cursor.getInt(0);
        cursor.close();
        db.close();
        return result;

    }

    /**
     * Overwrites every column but id and returns the number of rows changed, 0 when the id is
     * absent.
     */
    public int updateDiaryEntry(DiaryEntry entry) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("calendarId", entry.getCalendarId());
        values.put("practiceId", entry.getPracticeId());
        values.put("category", entry.getCategory());
        values.put("title", entry.getTitle());
        values.put("mood", entry.getMood());
        values.put("notes", entry.getNotes());
        values.put("startDate", entry.getStartDate());
        values.put("endDate", entry.getEndDate());
        values.put("allDay", entry.isAllDay() ? 1 : 0);

        int result = db.update("diaryEntry", values, "id = ?",
                new String[]{String.valueOf(entry.getId())});

        db.close();
        return result;
    }

    /**
     * Resets synced to 0, so the changed value is returned by getUnsyncedFeedback again.
     */
    public void updateFeedbackLogEntryValue(int logEntryId, int value, int time) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FEEDBACK_KEY_VALUE, value);
        values.put(FEEDBACK_KEY_SYNCED, 0);
        values.put(FEEDBACK_KEY_TIME, time);

        db.update(TABLE_FEEDBACK, values, FEEDBACK_KEY_ID + " = ?",
                new String[]{String.valueOf(logEntryId)});
        db.close();
    }

    public void updatePracticeName(Practice currentPractice) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(PRACTICE_LOG_KEY_NAME, currentPractice.getName());
        db.update(TABLE_PRACTICE_LOG, contentValues, PRACTICE_LOG_KEY_ID + " = ?",
                new String[]{String.valueOf(currentPractice.getPracticeId())});

        db.close();
    }

    public void updatePracticeResult(Practice practice) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PRACTICE_LOG_KEY_SCORE, practice.getScore());

        db.update(TABLE_PRACTICE_LOG, values, PRACTICE_LOG_KEY_ID + " = ?",
                new String[]{String.valueOf(practice.getPracticeId())});
        db.close();
    }

    /**
     * Returns one point per distinct minute in the range, with its x given as seconds after start.
     * The level is capped at 100: mm 12 with aa 40 gives 60.
     */
    public List<MMPointer> moodLevel(long start, long end) {
        start = start / 1000;
        end = end / 1000;
        final List<MMPointer> result = new ArrayList<>();
        final SQLiteDatabase db = this.getWritableDatabase();
        final Cursor cursor = db.rawQuery("select time, mm, aa from datalog where time between ? and ? group by time", new String[]{String.valueOf(start), String.valueOf(end)});
        while (cursor.moveToNext()) {
            double time = cursor.getDouble(0);
            double level = cursor.getDouble(1);
            double a = cursor.getDouble(2);
            level *= 200;
            level /= a;
            level = Math.min(100, level);
            result.add(new MMPointer(time - start, level));
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Same points as the millisecond overload, with the offset measured from the start Date in
     * seconds.
     */
    public List<MMPointer> moodLevel(Date start, Date end) {

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);

        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);

        long startTime = startCal.getTimeInMillis();
        startTime = startTime / 1000;
        long endTime = endCal.getTimeInMillis();
        endTime = endTime / 1000;

        final List<MMPointer> result = new ArrayList<>();
        final SQLiteDatabase db = this.getWritableDatabase();
        final Cursor cursor = db.rawQuery("select time, mm, aa from datalog where time between ? and ? group by time", new String[]{String.valueOf(startTime), String.valueOf(endTime)});
        // The long division runs before widening to double, so the start keeps whole seconds, as
        // in the query bounds.
        double time = startCal.getTimeInMillis() / 1000;
        while (cursor.moveToNext()) {
            double t = cursor.getDouble(0);
            double level = cursor.getDouble(1);
            double a = cursor.getDouble(2);
            level *= 200;
            level /= a;
            level = Math.min(100, level);
            result.add(new MMPointer(t - time, level));
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Holds one row of daySummary's first query until the day walk copies it into a Day: the mean
     * capped level, the measured minute count and the summed steps.
     */
    public class SummaryPart {
        public double level;
        public int count;
        public int steps;

        public SummaryPart(double a, int c, int s) {
            level = a;
            count = c;
            steps = s;
        }
    }
}
