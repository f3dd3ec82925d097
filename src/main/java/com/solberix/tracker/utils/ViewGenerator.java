/*
 * Static shortcuts that inflate a layout resource into a view with no parent. One goes through an
 * activity's inflater and attaches a tag.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Repetition Removal Helper
 */
public class ViewGenerator {

    public static View generateRowViewWithTag(Activity mActivity, int view, Object tagObject){
        // With a null root, attachToRoot is ignored, and the layout's own root view is returned
        // without parent layout params.
        View genericView = mActivity.getLayoutInflater().inflate(view, null, true);
        genericView.setTag(tagObject);
        return genericView;
    }
    /**
     * Just inflate a layout and return created view
     */
    public static View inflateView(Context context, int viewLayout) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(viewLayout, null, true);
    }
}
