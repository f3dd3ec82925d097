/*
 * Records a day's fertility observations as int codes, where 0 means nothing chosen, plus an
 * ovulation flag. Static helpers turn those codes into localized strings from the app's string
 * resources. Mucus uses codes 1 to 5. Position, texture and opening each use codes 1 to 3, and
 * code 2 maps to the shared medium string for all three. The codes map to display text only
 * through these helpers, so stored values and the switch cases must stay in step.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.io.Serializable;

public class FertilityData implements Serializable{
	/**
	 * Used as the default for every int field, so a fresh object reports no observation.
	 */
	public static final int NONE_VALUE = 0;
	//use int instead of boolean to indicate what type of status is chosen
    private int cervicalMucus = NONE_VALUE;
    private boolean isOvulatedToday = false;
	/**
	 * Codes 1 to 3 are mapped by getCoPosition, getCoTexture and getCoOpening; any other value
	 * displays the none string.
	 */
	private int cervicalPosition = NONE_VALUE;
	private int cervicalTexture = NONE_VALUE;
	private int cervicalOpening = NONE_VALUE;
    /**
     * @return the cervicalMucus
     */
    public int getCervicalMucus() {
        return cervicalMucus;
    }

    /**
     * @param cervicalMucus the cervicalMucus to set
     */
    public void setCervicalMucus(int cervicalMucus) {
        this.cervicalMucus = cervicalMucus;
    }

    /**
     * @return the isOvulatedToday
     */
    public boolean isOvulatedToday() {
        return isOvulatedToday;
    }

    /**
     * @param isOvilatedToday the isOvulatedToday to set
     */
    public void setOvulatedToday(boolean isOvilatedToday) {
        this.isOvulatedToday = isOvilatedToday;
    }

	public int getCervicalPosition() {
		return cervicalPosition;
	}

	public void setCervicalPosition(int cervicalPosition) {
		this.cervicalPosition = cervicalPosition;
	}

	public int getCervicalTexture() {
		return cervicalTexture;
	}

	public void setCervicalTexture(int cervicalTexture) {
		this.cervicalTexture = cervicalTexture;
	}

	public int getCervicalOpening() {
		return cervicalOpening;
	}

	public void setCervicalOpening(int cervicalOpening) {
		this.cervicalOpening = cervicalOpening;
	}

    /**
     * Returns an empty string, not a "no" label, when ovulation is not set.
     */
    public static String getOvulatedString(boolean isOvulatedToday) {
        return  isOvulatedToday?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_ovul):"";
    }

	/**
	 * Keeps only the text before the first "(" of the resource string. Each mucus resource must
	 * therefore contain "(", since substring with an index of -1 would throw.
	 */
	public static String getCervicalMucus(int  cervicalMucus){
		String mucusString = "";
		switch(cervicalMucus){
			case 1:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_dry);
                mucusString = mucusString.substring(0, mucusString.indexOf("("));
				break;
			case 2:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_sticky);
                mucusString = mucusString.substring(0, mucusString.indexOf("("));
				break;
			case 3:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_creamy);
                mucusString = mucusString.substring(0, mucusString.indexOf("("));
				break;
			case 4:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_watery);
                mucusString = mucusString.substring(0, mucusString.indexOf("("));
				break;
			case 5:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_egg_white);
                mucusString = mucusString.substring(0, mucusString.indexOf("("));
				break;
            // Code 0 and unknown codes give an empty string here, while the position, texture and
            // opening helpers fall back to the none resource instead.
            case 0:
            default:
                mucusString = "";
                break;
		}
        return mucusString;
	}

    /**
     * Returns the full cervical mucus string, including its parenthesized part.
     * @param cervicalMucus
     * @return
     */
    public static String getCervicalMucusOriginal(int cervicalMucus){
        String mucusString = "";
        switch(cervicalMucus){
            case 1:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_dry);
                break;
            case 2:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_sticky);
                break;
            case 3:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_creamy);
                break;
            case 4:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_watery);
                break;
            case 5:
                mucusString = ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_egg_white);
                break;
            case 0:
            default:
                mucusString = "";
                break;
        }
        return mucusString;
    }

	/**
	 * Code 1 is low, 2 is medium and 3 is high; 0 and any other value give the none string.
	 */
	public static String getCoPosition(int cp){
		return cp == 1?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_low):
        					(cp == 2?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_med):
        						(cp == 3?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_high):
                                        ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_none)));
	}

	/**
	 * Code 1 is firm, 2 is medium and 3 is soft; other codes give the none string.
	 */
	public static String getCoTexture(int ct){
		return ct == 1?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_firm):
        					(ct == 2?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_med):
        						(ct == 3?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_soft):
                                        ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_none)));
					
	}

	/**
	 * Code 1 is closed, 2 is medium and 3 is open; other codes give the none string.
	 */
	public static String getCoOpening(int co){
		return co == 1?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_closed):
        					(co == 2?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_med):
        						(co == 3?ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_open):
                                        ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_none)));
					
	}

}
