/*
 * Plain holder for one temperature reading: a row id, a date stored as a double, an integer
 * unit_tape code and the numeric value. It has only a constructor, getters and setters, and none
 * of them validate or convert the values.
 */
package com.solberix.tracker.container;

public class Temperatures
{
	private int id;
	private double date;
	private int unit_tape;
	private double value;
	
	public Temperatures(int id, double date, int unit_tape, double value)
	{
		this.id = id;
		this.date = date;
		this.unit_tape = unit_tape;
		this.value = value;
	}
	
	public int getId() {
		return id;
	}
	
	public double getDate() {
		return date;
	}
	
	public int getUnit_tape() {
		return unit_tape;
	}
	
	public double getValue() {
		return value;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setDate(double date) {
		this.date = date;
	}
	
	public void setUnit_tape(int unit_tape) {
		this.unit_tape = unit_tape;
	}
	
	public void setValue(double value) {
		this.value = value;
	}
}
