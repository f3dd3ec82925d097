/*
 * Holds one Integer calendar color per theme and resolves the current skin to a title-bar text
 * color. getAssets reads any of these public fields back by name through reflection.
 * getSelectedThemeSkinColor needs ApplicationPeriodTrackerLite.getSkin() and
 * CommonUtils.getCommonContext() to be usable when it is called.
 */
package com.solberix.tracker.utils;

import android.graphics.Color;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class SkinHelper {
	/**
	 * Each field is named with a theme token followed by _calendarColor, so a caller can build the
	 * name from a skin token. Because the fields are Integer objects, getAssets returns them
	 * boxed.
	 */
	public final static Integer theme_natureg_calendarColor = -8741322;
	public final static Integer theme_girlyg_calendarColor = -10141128;
	public final static Integer theme_beachyg_calendarColor = -16737315;
	public final static Integer theme_retrog_calendarColor = -16742721;
	public final static Integer theme_glamg_calendarColor = -6593446;
	public final static Integer theme_glowg_calendarColor = -10655329;
	public final static Integer theme_holidayg_calendarColor = -16747851;
	public final static Integer theme_luxg_calendarColor = -14699046;
	public final static Integer theme_outdoorsyg_calendarColor = -16748128;
	public final static Integer theme_partyg_calendarColor = -8430949;
	public final static Integer theme_stageg_calendarColor = -6147277;
	public final static Integer theme_fantasyg_calendarColor = -13100194; 

	
	// Looks up one of the public static fields of this class by name.
	public static Object getAssets(String s) {
		Log.d("TAG",s);
		Object assets = null;
		try {
			// getField finds only public fields, and get(null) reads the static value. For
			// example, "theme_luxg_calendarColor" yields that Integer, while a misspelled name
			// throws NoSuchFieldException, which is printed and leaves the result null.
			assets = SkinHelper.class.getField(s).get(null);
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		} catch (SecurityException e) {
			
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			
			e.printStackTrace();
		}
		
		// Callers must expect null, because each caught exception falls through to here with
		// assets unchanged.
		return assets;
	}
	
	public static int getSelectedThemeSkinColor() {
		// selectedskin must be non-null because contains is called on it directly. Matching is by
		// substring, so any value containing a token such as theme_girlyg_ selects that theme.
		String selectedskin = ApplicationPeriodTrackerLite.getSkin();
		int textColor = Color.BLACK;
		
		// Tokens are tested in this fixed order and the first match wins.
		if (selectedskin.contains("theme_natureg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_natureg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_girlyg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_girlyg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_beachyg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_beachyg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_retrog_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_retrog_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_glamg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_glamg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_glowg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_glowg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_holidayg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_holidayg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_luxg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_luxg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_outdoorsyg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_outdoorsyg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_partyg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_partyg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_stageg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_stageg_toggle_titlebar_textcolor);
		} else if (selectedskin.contains("theme_fantasyg_")) {
			textColor = CommonUtils.getCommonContext().getResources().getColor(R.color.theme_fantasyg_toggle_titlebar_textcolor);
		} 
		// If no token matches, the default Color.BLACK is returned.
		return textColor;
	}
	
}
