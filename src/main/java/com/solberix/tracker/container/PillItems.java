/*
 * Holds one row tying its own id to a ptnoteId and a pillId, with plain getters and setters and no
 * database access or validation of its own.
 */
package com.solberix.tracker.container;

public class PillItems
{
	private int id;
	private int ptnoteId;
	private int pillId;
	
	public PillItems(int id, int ptnoteId, int pillId)
	{
		this.id = id;
		this.ptnoteId = ptnoteId;
		this.pillId = pillId;
	}
	
	public int getId()
	{
		return id;
	}
	public int getPtnoteId()
	{
		return ptnoteId;
	}
	public int getPillId()
	{
		return pillId;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public void setPtnoteId(int ptnoteId)
	{
		this.ptnoteId = ptnoteId;
	}
	public void setPillId(int pillId)
	{
		this.pillId = pillId;
	}
}
