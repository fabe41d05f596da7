/*
 * Holds one diary entry as plain mutable state: which calendar and practice it belongs to, its
 * descriptive text, its start and end times and an all-day flag, plus an integer id. The two
 * constructors differ only in whether the id is supplied. Every field has a direct getter and
 * setter with no checks, and toString renders the fields as bracketed name=value pairs.
 */
package com.tordafen.diary.model;

import android.support.annotation.Nullable;

public class DiaryEntry {
    private int id;
    private String calendarId;
    private int practiceId;
    private String category;
    private String title;
    private String mood;
    private String notes;
    private long startDate;
    private long endDate;
    private boolean allDay;

    /**
     * Use when the id is already known; every argument is stored as given, with no null or range
     * checks.
     */
    public DiaryEntry(int id, String calendarId, int practiceId, String category, String title, String mood, String notes, long startDate, long endDate, boolean allDay) {
        this.id = id;
        this.calendarId = calendarId;
        this.practiceId = practiceId;
        this.category = category;
        this.title = title;
        this.mood = mood;
        this.notes = notes;
        this.startDate = startDate;
        this.endDate = endDate;
        this.allDay = allDay;
    }

    /**
     * Without an id argument, id keeps the int default of 0 until setId assigns one; all other
     * fields are set exactly as in the full constructor.
     */
    public DiaryEntry(String calendarId, int practiceId, String category, String title, String mood, String notes, long startDate, long endDate, boolean allDay) {
        this.calendarId = calendarId;
        this.practiceId = practiceId;
        this.category = category;
        this.title = title;
        this.mood = mood;
        this.notes = notes;
        this.startDate = startDate;
        this.endDate = endDate;
        this.allDay = allDay;
    }

    public int getId() {
        return id;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public int getPracticeId() {
        return practiceId;
    }

    /**
     * Category, mood and notes are annotated as possibly null, so callers must check them before
     * use; neither constructor rejects a null for any String field.
     */
    public @Nullable String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public @Nullable String getMood() {
        return mood;
    }

    public @Nullable String getNotes() {
        return notes;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Plain setters overwrite the stored value with no validation; start and end dates are not
     * checked against each other.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public void setPracticeId(final int practiceId) {
        this.practiceId = practiceId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    @Override
    public String toString() {
        // Output looks like id=[3], calendarId=[c], category=[null], ... allDay=[false]; a null
        // string prints as null, and practiceId is left out.
        return new StringBuilder("id=[")
                .append(id)
                .append("], calendarId=[")
                .append(calendarId)
                .append("], category=[")
                .append(category)
                .append("], title=[")
                .append(title)
                .append("], mood=[")
                .append(mood)
                .append("], notes=[")
                .append(notes)
                .append("], startDate=[")
                .append(startDate)
                .append("], endDate=[")
                .append(endDate)
                .append("], allDay=[")
                .append(allDay)
                .append("]")
                .toString();
    }
}
