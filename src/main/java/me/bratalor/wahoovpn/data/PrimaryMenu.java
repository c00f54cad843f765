package me.bratalor.wahoovpn.data;

/**
 * One entry of the primary menu: an icon (drawable id) and a label (string resource id).
 */

public class PrimaryMenu {

    private int icon;
    private int menu;

    public PrimaryMenu(int icon, int menu) {
        this.icon = icon;
        this.menu = menu;
    }

    public int getIcon() {
        return icon;
    }
    public int getMenu() {
        return menu;
    }
}
