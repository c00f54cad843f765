/*
 * Base activity that sets a slide-menu layout. onContentChanged runs after each setContentView, so
 * slideMenu is looked up again whenever the content changes. Subclasses can inflate a layout into
 * the menu with setSlideRole.
 */
package me.bratalor.wahoovpn;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import me.tangke.slidemenu.SlideMenu;

public class BaseSlideMenu extends FragmentActivity {
    private SlideMenu slideMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_slidemenu);


    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        slideMenu = (SlideMenu) findViewById(R.id.slideMenu);
    }

    /**
     * Does nothing before a content view containing R.id.slideMenu is set, because slideMenu is
     * still null then.
     */
    public void setSlideRole(int res) {
        if (slideMenu != null) {
            getLayoutInflater().inflate(res, slideMenu, true);
        }
    }

    public SlideMenu getSlideMenu() {
        return slideMenu;
    }
}
