package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Shared click handlers for the tab buttons. Each one starts a new instance of its target
 * activity. Nothing here calls finish, so the current activity stays on the back stack.
 */
public class TabActivitySuperclass extends Activity {


	public TabActivitySuperclass() {
		super();
	}
	/**
	 * Function that is called on click to "add note"
	 * @param v The view that was clicked to start function.
	 */
	public void addNoteClick(View v) {
	        Intent i = new Intent(this,ActivityAddNote.class);
	    	startActivity(i);
	}
	/**
	 * Function that is called on click to "calendar"
	 * @param v The view that was clicked to start function.
	 */
	public void calendarClick(View v) {
	        Intent i = new Intent(this,ActivityCalendar.class);
	    	startActivity(i);
	}
	/**
	 * Function that is called on click to "period log"
	 * @param v The view that was clicked to start function.
	 */
	public void periodLogClick(View v) {
	        Intent i = new Intent(this,ActivityPeriodLog.class);
	    	startActivity(i);
	}
	/**
	 * Function that is called on click to "settings"
	 * @param v The view that was clicked to start function.
	 */
	public void settingsClick(View v) {
	        Intent i = new Intent(this,ActivitySettings.class);
	    	startActivity(i);

	}
}
