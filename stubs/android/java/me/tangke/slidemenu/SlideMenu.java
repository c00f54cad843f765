/*
 * Stand-in for the SlideMenu view of the me.tangke.slidemenu library (not served by any registry).
 * Written from its callers: it holds the three roles that the activity inflates into it, in that
 * order (main content, primary menu, secondary menu), shows one menu over the content on open and
 * hides it on close. It does not animate.
 */
package me.tangke.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideMenu extends FrameLayout {

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only the content (the first role) shows until a menu is opened.
        if (indexOfChild(child) > 0) {
            child.setVisibility(GONE);
        }
    }

    /** Shows the secondary menu when {@code isSlideLeft}, else the primary menu. */
    public void open(boolean isSlideLeft, boolean isAnimated) {
        View primary = getChildAt(1);
        View secondary = getChildAt(2);
        if (primary != null) primary.setVisibility(isSlideLeft ? GONE : VISIBLE);
        if (secondary != null) secondary.setVisibility(isSlideLeft ? VISIBLE : GONE);
    }

    public void close(boolean isAnimated) {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(GONE);
        }
    }
}
