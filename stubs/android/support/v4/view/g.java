package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.lantavel.postmalonebestsong.R;

/**
 * Stand-in for the obfuscated name under which the screens start (b) and stop (a) the refresh
 * item's progress spinner. It hands on to MenuItemCompat, swapping the item's action view.
 */
public class g {
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }
}
