/*
 * Plain holder that links a row id and a ptnoteId to one temperatureId; it has no behaviour beyond
 * its constructor, getters and setters, and checks none of the values it stores.
 */
package com.solberix.tracker.container;

public class TemperatureItems
{
	private int id;
	private int ptnoteId;
	private int temperatureId;
	
	public TemperatureItems(int id, int ptnoteId, int temperatureId)
	{
		this.id = id;
		this.ptnoteId = ptnoteId;
		this.temperatureId = temperatureId;
	}
	
	public int getId()
	{
		return id;
	}
	
	public int getPtnoteId()
	{
		return ptnoteId;
	}
	
	public int getTemperatureId()
	{
		return temperatureId;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public void setPtnoteId(int ptnoteId)
	{
		this.ptnoteId = ptnoteId;
	}
	
	public void setTemperatureId(int temperatureId)
	{
		this.temperatureId = temperatureId;
	}
}
