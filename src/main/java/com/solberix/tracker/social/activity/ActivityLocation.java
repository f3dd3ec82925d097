/*
 * Lets the user view and set a location made of city, state and country, seeded from intent extras
 * and handed back to the caller with result code 2000 when the back button is tapped. A GPS fix
 * from the listener, or the last known GPS position after a ten-second timer, is reverse-geocoded
 * on a background task. That task writes the three fields and refreshes the label on the UI
 * thread. The manual editor screen is the other source, and its saved values replace the fields.
 * The isLocating flag keeps a second GPS request from starting while one is pending.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLocation extends SuperActivity {
	private String country;
	private String state;
	private String city;
	
	private TextView locationTextView;
	private ProgressBar locationProgressBar;

	/**
	 * Holds the first fix from the listener or the timer's last-known result; while non-null, a
	 * tap on the locate button geocodes it again instead of asking GPS.
	 */
	private Location currentLocation;
	private Timer timer;
	/**
	 * Set at the start of getCurrentCity and cleared when a fix arrives, when the timer fallback
	 * runs or when GPS is found disabled; while true, further taps are ignored.
	 */
	private boolean isLocating;
	private LocationManager locationManager;
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			if(loc != null) {
				if(currentLocation == null) {
					currentLocation = loc;
				}
				new GetAddressTask(ActivityLocation.this).execute(loc);
				locationProgressBar.setVisibility(View.GONE);
				stopUsingGPS();
				isLocating = false;
				timer.cancel();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		// Each extra missing from a non-null bundle becomes an empty string, so updateLocationUI
		// and the manual editor see "" rather than null.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			country = (String)extras.getSerializable("country") != null ? (String)extras.getSerializable("country") : "";
			state = (String)extras.getSerializable("state") != null ? (String)extras.getSerializable("state") : "";
			city = (String)extras.getSerializable("city") != null ? (String)extras.getSerializable("city") : "";
		}
		
		locationTextView = (TextView)findViewById(R.id.textView_location_value);
		locationProgressBar = (ProgressBar)findViewById(R.id.progressBar_location);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// This also refreshes the label after returning from the manual editor, since
		// onActivityResult runs before onResume and only updates the fields.
		updateLocationUI();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops GPS updates, but a scheduled timer keeps running until
		// onDestroy and may still post work to this activity.
		stopUsingGPS();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();		
		setBackgroundById(R.id.layout_location_titlebar);
		setBackgroundById(R.id.button_location_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// result code set by ActivityManualLocation on save
		if(resultCode == 2001) {
			// The values replace the current ones even when empty, because the editor sends its
			// text fields as they stand.
			country = (String)data.getExtras().getSerializable("country");
			state = (String)data.getExtras().getSerializable("state");
			city = (String)data.getExtras().getSerializable("city");
		}
	}
	
	// UI
	private void updateLocationUI() {
		Log.d("ActivityLocation", "updateLocationUI");
		
		StringBuilder locationValue = new StringBuilder();
		if (city != null && city.length() > 0) {
			locationValue.append(city).append(", ");
		}
		if (state != null && state.length() > 0) {
			locationValue.append(state).append(", ");
		}
		if (country != null && country.length() > 0) {
			locationValue.append(country).append(", ");
		}
		
		// Each present part is followed by ", ", so removing the character two from the end drops
		// the final comma; for city "Lyon" and country "France" the builder holds "Lyon, France, "
		// and becomes "Lyon, France " with the space kept.
		if (locationValue.length() > 0) {
			locationValue.deleteCharAt(locationValue.length() - 2);
			locationTextView.setText(locationValue.toString());
		} else {
			locationTextView.setText("");
		}
	}
	
	/**
	 * Runs on the GetAddressTask background thread because the Geocoder call blocks, and hands
	 * every label or dialog update to the UI thread. At most one result is asked for; a null
	 * locality, admin area or country name is skipped by updateLocationUI, and an empty list
	 * changes nothing and shows no dialog.
	 */
	private void getAddressFromGeocoder(double lat, double longitude) {
		Log.d("ActivityLocation", "getAddressFromGeocoder");
		
		Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());
		try {
			if (Geocoder.isPresent()) {
				List<Address> addresses = gcd.getFromLocation(lat, longitude, 1);
				if (addresses.size() > 0) {
					Address address = addresses.get(0);
					city = address.getLocality();
					state = address.getAdminArea();
					country = address.getCountryName();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateLocationUI();
						}
					});
				}
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showFailedToDecode();
					}
				});
			}
		} catch (Exception ex) {
			// Any failure of the lookup, such as an I/O error from the geocoding service, ends in
			// the same restart-device dialog as a missing Geocoder.
			ex.printStackTrace();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFailedToDecode();
				}
			});
		}
	}
	
	private void showFailedToLocate(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.failed_to_get_location_text));
       
        alertDialog.setPositiveButton(getString(R.string.button_ok), null);
        alertDialog.show();
	}
	
	private void showFailedToDecode(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getString(R.string.location_restart_device_text));
       
        alertDialog.setPositiveButton(getString(R.string.button_ok), null);
        alertDialog.show();
	}
	
	private void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.gps_settings));
        alertDialog.setMessage(getString(R.string.gps_disabled_text));
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
        alertDialog.show();  
	}
	
	/**
	 * Does nothing until getCurrentCity has fetched the location manager; removing the listener
	 * ends the pending GPS updates.
	 */
	private void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	// UI Events
	public void backClick(View v) {
	    // Reuses the incoming intent as the result, so the caller gets its own extras overwritten
	    // with the current values under result code 2000.
	    Intent intent = getIntent();
	    intent.putExtra("country", country);
	    intent.putExtra("state", state);
	    intent.putExtra("city", city);
	    setResult(2000, intent);
		onBackPressed();
	}
	
	public void loadManualLocation(View v) {
	    Intent intent = new Intent(this, ActivityManualLocation.class);
	    intent.putExtra("country", country);
	    intent.putExtra("state", state);
	    intent.putExtra("city", city);
	    // Request code 2101 is not checked in onActivityResult; only the 2001 result code decides
	    // whether the fields are replaced.
	    startActivityForResult(intent, 2101);
	    overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void getCurrentCity(View v) {
		Log.d("ActivityLocation", "getCurrentCity");
		if(!isLocating) {
			isLocating = true;
			locationProgressBar.setVisibility(View.VISIBLE);
			locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		    // When GPS is off, the attempt ends at once and the dialog offers to open the system
		    // location settings.
		    boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		    if (isGPSEnabled) {
		        if (locationManager != null) {
		        	// With a cached fix the address is looked up again without GPS; otherwise GPS
		        	// updates are requested with zero minimum time and distance, and a ten-second
		        	// timer falls back to the last known position if no fix arrives first.
		        	if(currentLocation == null) {
	        			timer = new Timer();
		        		timer.schedule(new GetLastLocation(), 10000);
		        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		        	} else {
		        		new GetAddressTask(ActivityLocation.this).execute(currentLocation);
		        		locationProgressBar.setVisibility(View.GONE);
		        		isLocating = false;
		        	}
		        }
		    } else {
		        locationProgressBar.setVisibility(View.GONE);
		        isLocating = false;
		        showSettingsAlert();
		    }
		}
	}
	
	// GPS Location
	private class GetLastLocation extends TimerTask {         
		@Override
		public void run(){         
			// Runs on the Timer's own thread and stores the result in currentLocation even when it
			// is null, so a failed attempt leaves nothing cached and the next tap asks GPS again;
			// view and flag changes move to the UI thread.
			final Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			currentLocation = location;
			runOnUiThread(new Runnable() {         
				@Override
				public void run() {
					Log.d("ActivityLocation", "GetLastLocation");
					locationProgressBar.setVisibility(View.GONE);
					isLocating = false;
					stopUsingGPS();
					if(location != null) {
						new GetAddressTask(ActivityLocation.this).execute(currentLocation);
					} else {
						showFailedToLocate();
				    }
				}
			});                          
	   }         
	}	

	/**
	 * Runs the blocking reverse-geocode off the UI thread for the first location passed to
	 * execute; results reach the screen through getAddressFromGeocoder's own UI-thread posts.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {  
		Context mContext;

		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}
       
		@Override
		protected String doInBackground(Location... params) {
			Location loc = params[0];
				
			getAddressFromGeocoder(loc.getLatitude(), loc.getLongitude());
				
			return "";
		}
	} 
}
