package app.walks;

import android.content.Context;
import android.widget.RelativeLayout;

import prefs.AppPreferences;

public class PopupLayout extends RelativeLayout {
    /**
     * "shownWalkActivityPopup5" also counts as shown once "shownProgressBarPopup" is set. Every
     * other popup reads only its own flag, which defaults to false.
     */
    public static boolean isPopupShown(Context context, String popupName){
        if(popupName.equals("shownWalkActivityPopup5")){
            if(AppPreferences.getPreferences(context).getBoolean("shownProgressBarPopup", false)) return true;
        }
        return AppPreferences.getPreferences(context).getBoolean(popupName, false);
    }

    protected PopupLayout() {
        super(null);
    }
}
