/*
 * Plain holder for a note row: an int id, a date as a double, an int intimate value and a date
 * packed as a yyyymmdd int. All four are set in the constructor and can be changed through
 * setters.
 */
package com.solberix.tracker.container;

public class Ptnotes {
    private int id;
    private double date;
    private int intimate;
    private int yyyymmdd;


    public Ptnotes(int id, double date, int intimate, int yyyymmdd) {
        this.id=id;
        this.date=date;
        this.intimate=intimate;
        this.yyyymmdd=yyyymmdd;

    }

    public int getId() {
        return id;
    }

    public double getDate() {
        return date;
    }

    public int getIntimate() {
        return intimate;
    }

    public int getYyyymmdd() {
        return yyyymmdd;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(double date) {
        this.date = date;
    }

    public void setIntimate(int intimate) {
        this.intimate = intimate;
    }

    public void setYyyymmdd(int yyyymmdd) {
        this.yyyymmdd = yyyymmdd;
    }
}
