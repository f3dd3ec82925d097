/*
 * Unit settings screen with a pounds-or-kilograms choice and a Fahrenheit-or-Celsius choice. Each
 * click stores the choice through TemperatureWeightUtils and then redraws the matching pair of
 * check marks from the stored value, so the marks show what was saved rather than what was tapped.
 * Both pairs are drawn once in onCreate from the stored settings, and the skin is reapplied on
 * each resume.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.TemperatureWeightUtils;

public class ActivityUnits  extends SuperActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_units);
        
        // Marks the stored units right away, so the screen opens showing the current settings.
        updateWeightCheckImage();
        updateTemperatureCheckImage();
    }
	
    public void clickPoundsUnit(View sender){
    	// Saves first, then redraws. The redraw reads the stored value back, so swapping these two
    	// calls would show the old unit.
    	TemperatureWeightUtils.setLbs();
    	updateWeightCheckImage();
    }
    
    public void clickKiloUnit(View sender){
    	TemperatureWeightUtils.setKg();
    	updateWeightCheckImage();
    }
    
    public void clickFahrenheitUnit(View sender){
    	TemperatureWeightUtils.setFahrenheit();
    	updateTemperatureCheckImage();
    }
    
    public void clickCelsiusUnit(View sender){
    	TemperatureWeightUtils.setCelsius();
    	updateTemperatureCheckImage();
    }
    
    public void backClick(View sender) {
      	onBackPressed();
    }
    
	/**
	 * @Title: applySkin
	 * @Description: 更新皮肤
	 * @return: void
	 */
	@Override
	protected void applySkin(){
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_add_new_mood_titlebar);
		setBackgroundById(R.id.button_add_new_mood_back);
		setBackgroundById(R.id.button_add_new_mood_save);
	}	
	
    @Override
    protected void onResume()
    {
        super.onResume();
        applySkin();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }

    /**
     * Exactly one weight mark is visible: the pounds mark when isLbs() is true, otherwise the
     * kilogram mark. INVISIBLE rather than GONE keeps the hidden mark's space, so rows don't
     * shift.
     */
    private void updateWeightCheckImage(){
    	ImageView poundsImageView = (ImageView)this.findViewById(R.id.image_view_pounds);
    	ImageView kiloImageView = (ImageView)this.findViewById(R.id.image_view_kilo);
    	if(TemperatureWeightUtils.isLbs()){
    		poundsImageView.setVisibility(View.VISIBLE);
    		kiloImageView.setVisibility(View.INVISIBLE);
    	}else{
    		poundsImageView.setVisibility(View.INVISIBLE);
    		kiloImageView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Same one-of-two rule for temperature, but keyed on isCelsius(), so Fahrenheit is the
     * fallback whenever Celsius is not set.
     */
    private void updateTemperatureCheckImage(){
    	ImageView fahrenheitImageView = (ImageView)this.findViewById(R.id.image_view_fahrenheit);
    	ImageView celsiusImageView = (ImageView)this.findViewById(R.id.image_view_celsius);
    	if(TemperatureWeightUtils.isCelsius()){
    		celsiusImageView.setVisibility(View.VISIBLE);
    		fahrenheitImageView.setVisibility(View.INVISIBLE);
    	}else{
    		celsiusImageView.setVisibility(View.INVISIBLE);
    		fahrenheitImageView.setVisibility(View.VISIBLE);
    	}
    }
}
