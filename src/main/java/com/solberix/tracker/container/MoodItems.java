/*
 * Plain mutable holder of three integer ids, all set by the constructor and changeable through
 * setters, with no validation or other behaviour beyond storing and returning them.
 */
package com.solberix.tracker.container;

public class MoodItems {

    private int id;  // mood_item ID
    private int ptnoteId;  // period_tracker_note_table ID
    private int moodId;  // mood list table ID

    public MoodItems(int id, int ptnoteId, int moodId) {
        this.id = id;
        this.ptnoteId = ptnoteId;
        this.moodId = moodId;
    }

    public int getId() {
        return id;
    }

    public int getPtnoteId() {
        return ptnoteId;
    }

    public int getMoodId() {
        return moodId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPtnoteId(int ptnoteId) {
        this.ptnoteId = ptnoteId;
    }

    public void setMoodId(int moodId) {
        this.moodId = moodId;
    }

}
