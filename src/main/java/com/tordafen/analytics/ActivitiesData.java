/*
 * Holds one activity's category, mood, average MM value and size; only the size can change after
 * construction.
 */
package com.tordafen.analytics;

public class ActivitiesData {
    private String category;
    private int mood;
    private float size;
    private int averageMM;

    /**
     * The arguments take averageMM before size, unlike the field order.
     */
    public ActivitiesData(String category, int mood, int averageMM, float size) {
        this.category = category;
        this.mood = mood;
        this.averageMM = averageMM;
        this.size = size;
    }

    public int getAverageMM() {
        return averageMM;
    }

    public String getCategory() {
        return category;
    }

    public int getMood() {
        return mood;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
