/*
 * Lists the available skins with icons and lets the user preview one full screen; in deluxe mode a
 * tap also makes that skin current and moves the check mark to it, while lite mode only shows the
 * preview. Each skin is identified by its prefix, which is compared with the stored skin and
 * joined with icon or preview to find drawables by name.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.ArrayList;

public class ActivitySelectSkin extends SuperActivity
{
	public class Skin 
	{
		public String name;
		public String prefix;
		
		public Skin(String aName, String aPrefix)
		{
			name = aName;
			prefix = aPrefix;
		}
	}
		
	/**
	 * Deluxe mode adds Nature Girl at the head of the list; every other skin appears in both
	 * modes.
	 */
	private ArrayList<Skin> skinList;
	private boolean isPreview;
	/**
	 * Check mark of the current skin's row, kept so the next pick can hide it.
	 */
	private View lastCheck;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(ApplicationPeriodTrackerLite.isDeluxeMode())
			setContentView(R.layout.activity_select_skin);
		else
			setContentView(R.layout.activity_select_skin_lite);

		skinList = new ArrayList<Skin>();
		if (ApplicationPeriodTrackerLite.isDeluxeMode())
			skinList.add(new Skin("Nature Girl", "theme_natureg_"));
		skinList.add(new Skin("Girly Girl", "theme_girlyg_"));
		skinList.add(new Skin("Beachy Girl", "theme_beachyg_"));
		skinList.add(new Skin("Retro Girl", "theme_retrog_"));
		skinList.add(new Skin("Glam Girl", "theme_glamg_"));
		skinList.add(new Skin("Glow Girl", "theme_glowg_"));
		skinList.add(new Skin("Holiday Girl", "theme_holidayg_"));
		skinList.add(new Skin("Lux Girl", "theme_luxg_"));
		skinList.add(new Skin("Outdoorsy Girl", "theme_outdoorsyg_"));
		skinList.add(new Skin("Party Girl", "theme_partyg_"));
		skinList.add(new Skin("Stage Girl", "theme_stageg_"));
		skinList.add(new Skin("Fantasy Girl", "theme_fantasyg_"));
		
		isPreview = false;

		inflateSkinLayout();

		applySkin();
	}

    @Override
	public void onStart() 
	{
		super.onStart();
	}

    @Override
	public void onStop() 
	{
		super.onStop();
	}
	
	private void inflateSkinLayout()
	{		
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout skinListLayout = (LinearLayout) findViewById(R.id.skin_list_layout);
		for (Skin skin : skinList)
		{
			// Drawables are found by name, e.g. prefix theme_glowg_ gives theme_glowg_icon.
			View v = inflater.inflate(R.layout.item_skin_item, null);
			
			((TextView) v.findViewById(R.id.textview_skin_name)).setText(skin.name);
			((ImageView) v.findViewById(R.id.imageview_skin_image)).setImageResource(getResources().getIdentifier(skin.prefix+"icon", "drawable", getPackageName()));
			v.setTag(skin);
			
			if (ApplicationPeriodTrackerLite.getSkin().equals(skin.prefix))
			{
				lastCheck = v.findViewById(R.id.imageview_check);
				lastCheck.setVisibility(View.VISIBLE);
			}
			
			v.setOnClickListener(new clickListener());
			skinListLayout.addView(v);
			// A separator follows every row, and the one after the last row is removed below.
			inflater.inflate(R.layout.separator_line_lightgray, skinListLayout);
		}
		
		skinListLayout.removeViewAt(skinListLayout.getChildCount() - 1);
	}
	
	public void closeClick(View v)
	{
		if (isPreview)
		{
			findViewById(R.id.skin_preview_image_layout).setVisibility(View.GONE);
			isPreview = false;
		}
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_appearance_titlebar);
		setBackgroundById(R.id.button_appearance_back);
	}
	
	@Override
	public void onBackPressed()
	{
		// While the preview is open, back closes it instead of leaving the screen.
		if (isPreview)
		{
			closeClick(null);
		}
		else
		{
			super.onBackPressed();
		}
	}

	public void backClick(View v)
	{
		onBackPressed();
	}
	
	public class clickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Skin skin = (Skin) v.getTag();
			
			View view = findViewById(R.id.skin_preview_image_layout);
			ImageView image = (ImageView) view.findViewById(R.id.skin_preview_image);
			// The preview drawable is the prefix plus preview, such as theme_luxg_preview.
			int previewId = getResources().getIdentifier(skin.prefix+"preview", "drawable", getPackageName());
			image.setImageResource(previewId);
			image.setAdjustViewBounds(true);
			view.setVisibility(View.VISIBLE);
			isPreview = true;
			
			// Only deluxe mode stores the choice; lite mode shows the preview without changing the
			// skin.
			if (ApplicationPeriodTrackerLite.isDeluxeMode())
			{			    
			    ApplicationPeriodTrackerLite.setSkin(skin.prefix);
			    lastCheck.setVisibility(View.GONE);
			    lastCheck = (View) v.findViewById(R.id.imageview_check);
			    lastCheck.setVisibility(View.VISIBLE);    
			    // Reapplied at once so the title bar and back button take the new skin's
			    // backgrounds while this screen stays open.
			    applySkin();
			}
		}
	}
}
