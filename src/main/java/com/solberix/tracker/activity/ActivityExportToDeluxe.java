/*
 * Offers to hand all data off to the separate deluxe app after a confirmation, links to that app's
 * store page, and shows ads above and below the content. onCreate chooses native or banner ads
 * from CommonUtils.showNativeAds(). After the user confirms, exportToDeluxeClick builds a backup
 * string with XmlGenerator and sends it as an extra in the deluxe app's launch intent. If that app
 * has no launch intent, a toast is shown and the screen stays open. applySkin runs on each resume.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.XmlGenerator;

/**
 * This activity is implemented when user hit "Export To Deluxe" button.
 */
public class ActivityExportToDeluxe extends SuperActivity {


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_to_deluxe);
        // Both included layouts contain the same ad view ids, so each one is searched separately
        // to reach its own view.
        final View adsTop = findViewById(R.id.include_ads_top);
        final View adsBottom = findViewById(R.id.include_ads_bottom);
        // Each branch loads the same kind of ad into both the top and bottom slots, with the
        // application's ad request.
        if (CommonUtils.showNativeAds()) {
            final NativeExpressAdView nativeAdView = (NativeExpressAdView) adsTop.findViewById(R.id.native_ad_view);
            nativeAdView.setVisibility(View.VISIBLE);
            nativeAdView.loadAd(ApplicationPeriodTrackerLite.getAdRequest());

            final NativeExpressAdView bottomNativeAdView = (NativeExpressAdView) adsBottom.findViewById(R.id.native_ad_view);
            bottomNativeAdView.setVisibility(View.VISIBLE);
            bottomNativeAdView.loadAd(ApplicationPeriodTrackerLite.getAdRequest());

            DisplayLogger.instance().debugLog(true, "addnote", "native");
        } else {

            final AdView adView = (AdView) adsTop.findViewById(R.id.ad_view);
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(ApplicationPeriodTrackerLite.getAdRequest());

            final AdView bottomAdView = (AdView) adsBottom.findViewById(R.id.ad_view);
            bottomAdView.setVisibility(View.VISIBLE);
            bottomAdView.loadAd(ApplicationPeriodTrackerLite.getAdRequest());
            DisplayLogger.instance().debugLog(true, "Addnote", "admob" + CommonUtils.getDeviceScreenMeasurement());
        }

    }

    /**
     * Back Button action.
     *
     * @param v View
     */
    public void backClick(final View v) {
        onBackPressed();
    }

    /**
     * Export To Deluxe Button action
     *
     * @param v View
     */
    public void exportToDeluxeClick(final View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityExportToDeluxe.this);
        builder.setMessage(getString(R.string.activity_export_to_deluxe_would_you_like));
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The backup is generated before the installed check, so it is built even when the
                // toast path follows.
                final String backupString = new XmlGenerator().getBackupString();

                final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                final PackageManager manager = getPackageManager();
                final String packageName = "com.solberix.tracker.deluxe";
                // PackageManager returns null here when the package is not installed or has no
                // launcher entry, and that selects the toast branch.
                final Intent launchIntent = manager.getLaunchIntentForPackage(packageName);

                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The receiving app gets a flag marking this launch as an export, plus the
                    // backup text under the key "export".
                    launchIntent.putExtra("deluxe_export", true);
                    launchIntent.putExtra("export", backupString);
                    dialog.dismiss();
                    startActivity(launchIntent);
                    // Finishing removes this screen from the back stack, so leaving the deluxe app
                    // does not return here.
                    finish();
                } else {
                    Toast.makeText(ActivityExportToDeluxe.this, getString(R.string.activity_export_to_deluxe_looks_like), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Cancel only closes the dialog; nothing is generated or sent.
        builder.setNegativeButton(getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        dialog.dismiss();
                    }

                });
        builder.show();
    }

    /**
     * Go to Market android application for deluxe application.
     *
     * @param v view
     */
    public void onClickGoToMarket(final View v) {
        // Opens the deluxe app's store page through the market: scheme, which a store app on the
        // device handles.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.solberix.tracker.deluxe"));
        startActivity(intent);
    }

    // region HELPERS

    @Override
    protected void applySkin() {
        // Reads the current skin into the inherited skinName, then restyles the title bar;
        // onResume calls this each time the screen returns to the front.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_export_to_deluxe_titlebar);

    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }// endregion
}
