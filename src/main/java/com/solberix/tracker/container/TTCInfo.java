/*
 * Keeps one shared, lazily created record of the TTC premium state: expiration date, status code,
 * transaction identifier, purchase token and an enabled flag. setParams fills it from a JSON
 * string, the setters adjust date and status individually, and cleanup resets everything.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.utils.DisplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTCInfo
{
	private static TTCInfo instance=null;
	public static TTCInfo getInstance()
	{
		// The instance is created on the first call and the same one is returned afterwards.
		if(instance ==null)
			instance =new TTCInfo();
		
		return instance;
	}
	
	public static final int TTC_STATUS_UNSUBSCRIBED=0;
	public static final int TTC_STATUS_PREMIUM=1;
	public static final int TTC_STATUS_EXPIRED=2;
	public static final int TTC_STATUS_DEACTIVATED=3;
	
	private String ttcPremiumExpirationDate;
	private int ttcPremiumStatus=TTC_STATUS_UNSUBSCRIBED;
	private String ttcPremiumTransactionIdentifier;
	private String ttcPremiumPurchaseToken;
	private boolean hasEnabledTTC=false;
	
	public void setParams(String params)
	{
		DisplayLogger.instance().debugLog(true, "TTCInfo", "setParams");
		// Null input changes nothing. Malformed JSON is caught and also leaves the previous values
		// in place.
		if (params!=null) {
			try {
				JSONObject obj=new JSONObject(params);
				// Absent keys give "" for strings, 0 (TTC_STATUS_UNSUBSCRIBED) for the status and
				// false for the flag.
				ttcPremiumExpirationDate=obj.optString("ttc_premium_expires_at");
				ttcPremiumStatus=obj.optInt("ttc_premium_status");
				ttcPremiumTransactionIdentifier=obj.optString("ttc_premium_transaction_identifier");
				ttcPremiumPurchaseToken=obj.optString("ttc_premium_purchase_token");
				hasEnabledTTC=obj.optBoolean("has_enabled_ttc");
			} catch (JSONException e) {
			}
		}
	}

	public void setExpirationDate(String d)
	{
		ttcPremiumExpirationDate = d;
	}
	public void setExpirationStatus(int s)
	{
		ttcPremiumStatus = s;
	}
	
	public String getExpirationDate()
	{
		return ttcPremiumExpirationDate;
	}
	
	public int getStatus()
	{
		return ttcPremiumStatus;
	}
	public String getTransactionId()
	{
		return ttcPremiumTransactionIdentifier;
	}
	public String getPurchaseToken()
	{
		return ttcPremiumPurchaseToken;
	}
	
	public boolean isSubscribed()
	{
		// Only status 1 counts. Expired and deactivated both report false.
		return ttcPremiumStatus==TTC_STATUS_PREMIUM;
	}
	
	public boolean hasEnabledTTC()
	{
		return hasEnabledTTC;
	}
	
	public void cleanup()
	{
		// Strings reset to "" rather than back to their initial null.
		ttcPremiumExpirationDate="";
		ttcPremiumStatus=TTC_STATUS_UNSUBSCRIBED;
		ttcPremiumTransactionIdentifier="";
		ttcPremiumPurchaseToken="";
		hasEnabledTTC=false;
	}
}
