/*
 * Small working replacement of appcompat-v7's PopupMenu (not served by Maven Central): the framework
 * android.widget.PopupMenu, with the appcompat listener type the callers implement.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {

    public interface OnMenuItemClickListener extends android.widget.PopupMenu.OnMenuItemClickListener {
    }

    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
