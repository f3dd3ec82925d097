/*
 * Shows whether each of ten TTC methods is on or off, and opens a details screen for the one
 * tapped. On each resume, it reads the method ids from TTCManager.getTtcMethodInformation and
 * stores each id's status from ApplicationPeriodTrackerLite.getTTCMethodStatus in methodValueMap.
 * refreshMethodValues then writes the label text and color for ten fixed keys. Each click handler
 * passes a fixed key, with its stored status, to ActivityTTCMethodDetails. The map is refilled on
 * every resume, so coming back from the details screen shows the statuses as they are read at that
 * moment.
 */
package com.solberix.tracker.ttc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.TTCManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ActivityTTCMethod extends SuperActivity {
	
	private JSONObject keys;
	/**
	 * Maps each method key to its status. It is filled in onResume and read by refreshMethodValues
	 * and loadMethodDetails. It is never cleared, so keys from earlier resumes remain, and a later
	 * resume overwrites a key with a fresh status.
	 */
	private Map<String, Boolean> methodValueMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_method);
		
		// Created empty here so that onResume, which runs after onCreate, has a map to fill.
		methodValueMap = new HashMap<String, Boolean>();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.solberix.tracker.activity.SuperActivity#applySkin() Applies
	 *      current skin to interface.
	 */
	@Override
	protected void applySkin() {
		// Fetch the skin.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		// These backgrounds are set after skinName has been fetched again from the application.
		setBackgroundById(R.id.layout_ttc_titlebar);
		setBackgroundById(R.id.button_ttc_home);


	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.solberix.tracker.activity.SuperActivity#onResume() Method called
	 *      when this activity is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a skin changed elsewhere shows when this screen comes back.
		applySkin();
		
		// Only the keys of this object are used here; its values are not read.
		JSONObject ttcMethodInfo = TTCManager.getTtcMethodInformation();
		
		// With a null object, the map keeps whatever an earlier resume put in it. On the first
		// resume it stays empty.
		if (ttcMethodInfo!=null){	
			Iterator<String> idKeys = ttcMethodInfo.keys();
			// The iterator is checked for null before each hasNext call as well as for remaining
			// keys.
			while (idKeys!=null && idKeys.hasNext()) {
				String id = idKeys.next();
				// Each id read from the object becomes a map key, with the status looked up for
				// that id.
				methodValueMap.put(id, ApplicationPeriodTrackerLite.getTTCMethodStatus(id));
			}
		}
		
		// Runs only after the map is filled, so the labels show the statuses just read.
		refreshMethodValues();
	
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solberix.tracker.activity.SuperActivity#onStart() Method called
	 *      when this activity starts
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solberix.tracker.activity.SuperActivity#onStop() Method called
	 *      when this activity stops
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed() Method called when the back
	 * button is pressed.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Method called when the home button is clicked. Behaves like the back
	 * button.
	 * 
	 * @param v
	 *            The view on which the user clicked
	 */
	public void homeClick(View v) {
		// The home button leaves the screen the same way the back button does.
		onBackPressed();
	}
	
	/**
	 * Click handlers for each TTC method; each opens the details screen of
	 * that method.
	 * 
	 * @param v
	 *            The view on which the user clicked
	 */
	public void onClickBBTemp(View v) {
	// The handlers differ only in the key they pass. For a status to travel with it, the key must
	// match one of the ids read into methodValueMap in onResume.
	loadMethodDetails("BBTTTCMethodKey");
	}
	
	public void onClickOvulationKit(View v) {
		loadMethodDetails("OPKTTCMethodKey");
	}
	
	public void onClickCervicalMucus(View v) {
		loadMethodDetails("CMTTCMethodKey");
	}
	
	public void onClickCervicalObservations(View v) {
		loadMethodDetails("COTTCMethodKey");
	}
	
	public void onClickFertilityMonitor(View v) {
		loadMethodDetails("FMTTCMethodKey");
	}
	
	public void onClickFerning(View v) {
		loadMethodDetails("FERNTTCMethodKey");
	}
	
	public void onClickOvWatch(View v) {
		loadMethodDetails("OVWTTCMethodKey");
	}
	
	public void onClickArtificial(View v) {
		loadMethodDetails("AITTCMethodKey");
	}
	
	public void onClickIntrauterine(View v) {
		loadMethodDetails("IUITTCMethodKey");
	}
	
	public void onClickInVitro(View v) {
		loadMethodDetails("IVFTTCMethodKey");
	}
	
	/**
	 * Sends the key as method_type and its map value as type_value. A key that is not in the map
	 * sends null as type_value.
	 */
	private void loadMethodDetails(String type){
		Intent i = new Intent(ActivityTTCMethod.this, ActivityTTCMethodDetails.class);
		i.putExtra("method_type", type);
		i.putExtra("type_value", methodValueMap.get(type));
		startActivity(i);
	}
	
	/**
	 * All ten keys must be in methodValueMap with non-null values, because booleanValue on a
	 * missing entry throws NullPointerException. For each key, TTCManager turns the flag into a
	 * label text and a color. A true status for BBTTTCMethodKey, for example, sets the basal
	 * temperature label's text from getOnOffValue(true) and its color from getValueColor(true).
	 * Each label is looked up by its own view id, so adding a method needs a new key, a layout
	 * label and a pair of lines here.
	 */
	private void refreshMethodValues(){
		
		 //BasalBodyTemperature value
		 ((TextView)findViewById(R.id.textview_bb_temperature_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("BBTTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_bb_temperature_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("BBTTTCMethodKey").booleanValue()));
	    
		 //OvulationKit value
		 ((TextView)findViewById(R.id.textview_ovulation_kit_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("OPKTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_ovulation_kit_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("OPKTTCMethodKey").booleanValue()));
	    
		 //CervicalMucus value
		 ((TextView)findViewById(R.id.textview_cervical_mucus_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("CMTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_cervical_mucus_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("CMTTCMethodKey").booleanValue()));
		
		 //cervicalObservation value
		 ((TextView)findViewById(R.id.textview_cerv_observations_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("COTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_cerv_observations_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("COTTCMethodKey").booleanValue()));
	    
		 //FertilityMonitor value
		 ((TextView)findViewById(R.id.textview_fertility_monitor_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("FMTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_fertility_monitor_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("FMTTCMethodKey").booleanValue()));
	    
		 //Ferning value
		 ((TextView)findViewById(R.id.textview_ferning_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("FERNTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_ferning_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("FERNTTCMethodKey").booleanValue()));
		
		 //Ovwatch value
		 ((TextView)findViewById(R.id.textview_ov_watch_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("OVWTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_ov_watch_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("OVWTTCMethodKey").booleanValue()));
	    
		 //Artificial Insemination value
		 ((TextView)findViewById(R.id.textview_artificial_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("AITTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_artificial_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("AITTCMethodKey").booleanValue()));
	    
		 //IntraUterine value
		 ((TextView)findViewById(R.id.textview_intrauterine_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("IUITTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_intrauterine_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("IUITTCMethodKey").booleanValue()));
	    
		 //In vitro Fertilization value
		 ((TextView)findViewById(R.id.textview_in_vitro_value)).setText(TTCManager.getOnOffValue(methodValueMap.get("IVFTTCMethodKey").booleanValue()));
		 ((TextView)findViewById(R.id.textview_in_vitro_value)).setTextColor(TTCManager.getValueColor(methodValueMap.get("IVFTTCMethodKey").booleanValue()));
	    
	}

}
