/*
 * Small working replacement of appcompat-v7's PopupMenu (not served by Maven Central): the framework
 * android.widget.PopupMenu, with the appcompat listener types the callers implement.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Is a framework PopupMenu, unlike the library's.
 */
public class PopupMenu extends android.widget.PopupMenu {

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }

    public interface OnDismissListener {
        void onDismiss(PopupMenu menu);
    }

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        super.setOnDismissListener(listener == null ? null : menu -> listener.onDismiss(this));
    }
}
