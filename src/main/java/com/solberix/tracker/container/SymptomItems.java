/*
 * Plain holder that ties a row id and a ptnoteId to one symptomId and its integer value; it has no
 * logic, and every field can be set through the constructor or changed later through setters.
 */
package com.solberix.tracker.container;

public class SymptomItems
{
	private int id;
	private int ptnoteId;
	private int symptomId;
	/**
	 * Stored exactly as given; nothing here checks its range.
	 */
	private int value;
	
	public SymptomItems(int id, int ptnoteId, int symptomId, int value)
	{
		this.id = id;
		this.ptnoteId = ptnoteId;
		this.symptomId = symptomId;
		this.value = value;
	}
	
	public int getId() {
		return id;
	}
	
	public int getPtnoteId() {
		return ptnoteId;
	}
	
	public int getSymptomId() {
		return symptomId;
	}
	
	public int getValue() {
		return value;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setPtnoteId(int ptnoteId) {
		this.ptnoteId = ptnoteId;
	}
	
	public void setSymptomId(int symptomId) {
		this.symptomId = symptomId;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
}
