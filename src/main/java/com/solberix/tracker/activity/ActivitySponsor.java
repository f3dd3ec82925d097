/*
 * Promotes the paid app: it shows feature preview images on demand, opens that app's store page
 * and offers to export the user's data into it. Preview buttons pass a drawable name through their
 * view tag to loadPreviewViewWithTag, which fills and shows an overlay that closeClick hides. The
 * export path serializes the database with XmlGenerator and launches the other package with that
 * XML as an extra, finishing this screen once it has started. previewLayout is assigned in
 * onCreate and must be set before any preview or close handler runs.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.XmlGenerator;

/**
 * File name: ActivitySponsor 
 * Description: displays add info about an app, and allows users to download to add functionality to lite app 
*/

public class ActivitySponsor extends SuperActivity { 

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle intentBundle = getIntent().getExtras();
		if (intentBundle != null) {
			intentBundle.getBoolean("from_settings");
		}

		 setContentView(R.layout.activity_sponsor);

		View downloadExportLayout = findViewById(R.id.layout_download_export);
		
		// The export row is shown by default and hidden only on devices reporting manufacturer
		// Amazon and model Kindle Fire.
		downloadExportLayout.setVisibility(View.VISIBLE);

		//Amazon override
		boolean hideLiteOption = Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.equalsIgnoreCase("Kindle Fire");
		if(hideLiteOption)
			downloadExportLayout.setVisibility(View.GONE);

		previewLayout = (RelativeLayout) findViewById(R.id.preview_image_layout);

	}
	private RelativeLayout previewLayout;

	//backbutton
	public void homeClick(View v) {
		onBackPressed();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.titlebar);
		setBackgroundById(R.id.button_home);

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
	public void onResume()
	{
		super.onResume();
		
		applySkin();
		

	}
	// forward results of an activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When a launched activity returns result code 1000, this screen closes as well.
		if(resultCode == 1000) {
			//close our activity
			finish();
		}
	}

	/**
	 * Each preview handler expects its view's tag to be a String naming a drawable resource.
	 */
	public void onClickChart(View v){

		Log.i("Sponsor","clickchart");


		  String previewFile = (String) v.getTag();
		loadPreviewViewWithTag(previewFile);
	}
	public void onClickCalendar(View v){
		
		String previewFile = (String) v.getTag();
		Log.i("Sponsor","onClickCalendar"+previewFile);
		loadPreviewViewWithTag(previewFile);
	}
	public void onClickSkin(View v){
		String previewFile = (String) v.getTag();
		loadPreviewViewWithTag(previewFile);
	}
	public void onClickPregnancy(View v){
		String previewFile = (String) v.getTag();
		loadPreviewViewWithTag(previewFile);
	}
	public void onClickTTC(View v){
		String previewFile = (String) v.getTag();
		loadPreviewViewWithTag(previewFile);
	}
	public void closeClick(View v){

		previewLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Tries the market: URI first and falls back to the Play Store web address when no app handles
	 * that scheme.
	 */
	public void onClickDownloadDeluxe(View v) {
		// try open the market for download
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.solberix.tracker.deluxe"));
			startActivity(i);
		} 
		catch (ActivityNotFoundException anfe) {
			// can't open the market for some reason, try the direct link
			Intent i = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe"));
			startActivity(i);
		}
	}
	
	public void onClickDownloadPremium(View v) {
	}

	public void onClickExport(View v) {
		//dialog to confirm
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.activity_export_to_deluxe_would_you_like));
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						//build xml database to backup
						XmlGenerator generator = new XmlGenerator();
						String backupString = generator.getBackupString();
						
						new Intent(Intent.ACTION_MAIN);
						// Null when the other package is not installed, which leads to the toast
						// branch.
						Intent deluxe = ActivitySponsor.this.getPackageManager().getLaunchIntentForPackage("com.solberix.tracker.deluxe");
				
						if (deluxe != null) {
							deluxe.addCategory(Intent.CATEGORY_LAUNCHER);
							deluxe.putExtra("deluxe_export", true);
							// ActivitySplash reads these two extras when isDeluxe() is true,
							// writes the XML to a temp file and imports it.
							deluxe.putExtra("export", backupString);
							
							dialog.dismiss();
							
							startActivity(deluxe);
							// Finishing here means this screen does not stay on the back stack
							// behind the launched app.
							finish();
						}
						else {
							Toast.makeText(
									ActivitySponsor.this,
									getString(R.string.activity_export_to_deluxe_looks_like),
									Toast.LENGTH_LONG).show();
						}
					}
				});

		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}
	private void loadPreviewViewWithTag(String previewFile){
		previewLayout.setVisibility(View.VISIBLE);
		int id=0;
		// getIdentifier looks the tag up by name among this package's drawables and returns 0 when
		// no such drawable exists.
		id = getResources().getIdentifier(previewFile, "drawable", getPackageName());

		Bitmap bmImg = BitmapFactory.decodeResource(getResources(), id);
		ImageView img;
		img = (ImageView) findViewById(R.id.preview_image);
		img.setImageBitmap(bmImg);
		// adjustViewBounds lets the ImageView resize its bounds to keep the bitmap's aspect ratio.
		img.setAdjustViewBounds(true);
	}
}
