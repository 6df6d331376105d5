/*
 * Decides from default shared preferences whether a popup has already been shown, reading a
 * boolean flag stored under the popup's name.
 */
package app.walks;

import android.content.Context;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

public class PopupLayout extends RelativeLayout {
    public static boolean isPopupShown(Context context, String popupName){
        // For this one popup key, a true "shownProgressBarPopup" flag also counts as shown,
        // whatever its own flag holds.
        if(popupName.equals("shownWalkActivityPopup5")){
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("shownProgressBarPopup", false)) return true;
        }
        // A key that was never written reads as false, so an unknown popup name counts as not
        // shown.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(popupName, false);
    }

    protected PopupLayout() {
        super(null);
    }
}
