/*
 * Offers the backup and JSON methods found in Step but keeps no data: XML is empty and JSON null.
 */
package com.solberix.tracker.container;

import org.json.JSONObject;

public class Trigger {

	public String getXMLBackupString()
	{
		return "";	
	}
	
	public void setDetailsFromJSONObject(JSONObject infoObject)
	{
	}
	public JSONObject getOtherDataJSON()
	{
		return null;
	}
}
