/*
 * Small working replacement of appcompat-v7's SwitchCompat (not served by Maven Central): the framework
 * android.widget.Switch under the appcompat name, inflated from layouts.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Ignores appcompat switch attributes in layouts, which the library's class reads.
 */
public class SwitchCompat extends Switch {

    public SwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
