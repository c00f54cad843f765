/*
 * Turns each PrimaryMenu entry into a list row showing its icon and label. getView inflates
 * menu_item only when no recycled view is offered, keeps the two child views in a MenuHolder
 * stored as the row's tag, and on every call rebinds both views from the entry at that position.
 */
package me.bratalor.wahoovpn.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.bratalor.wahoovpn.R;
import me.bratalor.wahoovpn.data.PrimaryMenu;

/**
 * provide a list adapter for main menu
 */

public class PrimaryMenuAdapter extends ArrayAdapter<PrimaryMenu> {
    private Context context;
    private List<PrimaryMenu> menuList;

    /**
     * constructor
     *
     * @param context - activity context
     * @param menuList - menu item list
     */
    public PrimaryMenuAdapter(Context context, List<PrimaryMenu> menuList) {
        // getView below inflates menu_item itself, so the layout id passed here only serves
        // ArrayAdapter's own default views, such as drop-down rows.
        super(context, R.layout.layout_primary_menu, menuList);
        this.context = context;
        this.menuList = menuList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MenuHolder mMenuHolder;
        // A null convertView means no row is free for reuse; otherwise the holder saved in the tag
        // avoids repeated findViewById calls.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.menu_item, null);
            mMenuHolder = new MenuHolder();
            mMenuHolder.iconView = (ImageView) row.findViewById(R.id.menuIcon);
            mMenuHolder.menuView = (TextView) row.findViewById(R.id.menuItem);
            row.setTag(mMenuHolder);
        }else{
            mMenuHolder = (MenuHolder) row.getTag();
        }

        PrimaryMenu mPrimaryMenu = menuList.get(position);
        // getIcon must return a drawable resource id, since setImageResource takes an id rather
        // than an image.
        mMenuHolder.iconView.setImageResource(mPrimaryMenu.getIcon());
        mMenuHolder.menuView.setText(mPrimaryMenu.getMenu());

        return row;
    }

    private static class MenuHolder {
        private ImageView iconView;
        private TextView menuView;
    }
}
