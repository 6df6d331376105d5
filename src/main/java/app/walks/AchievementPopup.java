/*
 * A RelativeLayout that only carries data: the achievement it shows, views to hide, a share action
 * and the share button. It adds no layout logic of its own.
 */
package app.walks;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The in-app popup for an unlocked achievement. AbstractAppActivity builds its content.
 */
public class AchievementPopup extends RelativeLayout {
    public Achievement achievement;
    public View[] hiddenViews;
    public Runnable shareAction;
    public View shareButton;

    public AchievementPopup(Context context) {
        super(context);
    }
}
