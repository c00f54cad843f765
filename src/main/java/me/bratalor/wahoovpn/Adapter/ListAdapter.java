package me.bratalor.wahoovpn.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.bratalor.wahoovpn.R;
import me.bratalor.wahoovpn.data.Item;

/**
 * provide a list adapter for main list items
 */

public class ListAdapter extends ArrayAdapter<Item> {
    private final Context context;
    private final List<Item> itemsList;

    /**
     * constructor
     *
     * @param context - activity context
     * @param itemsList - item list
     */
    public ListAdapter(Context context, List<Item> itemsList) {
        super(context, R.layout.mainrow, itemsList);
        this.context = context;
        this.itemsList = itemsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one in. Its views come back through the
        // holder stored in the tag, so findViewById runs only when a row is first inflated.
        View row = convertView;
        MainHolder mainHolder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // without adding it; the ListView attaches it itself.
            row = inflater.inflate(R.layout.mainrow, parent, false);

            mainHolder = new MainHolder();
            mainHolder.labelView = (TextView) row.findViewById(R.id.name);
            mainHolder.valueView = (TextView) row.findViewById(R.id.value);
            mainHolder.imageView = (ImageView) row.findViewById(R.id.details);

            row.setTag(mainHolder);
        } else {
            mainHolder = (MainHolder) row.getTag();
        }

        Item item = itemsList.get(position);
        mainHolder.labelView.setText(item.getName());
        // first row holds the server name as a string resource key
        if(position==0) {
            String serverName = item.getValue();
            int resID = context.getResources().getIdentifier(serverName, "string", context.getPackageName());
            // getIdentifier returns 0 when no string has that name, and the name itself is shown.
            if(resID != 0) {
                mainHolder.valueView.setText(resID);
            } else {
                mainHolder.valueView.setText(serverName);
            }
            // a recycled row may still carry the red of an expired item
            mainHolder.valueView.setTextColor(Color.BLACK);
        }else{
            mainHolder.valueView.setText(item.getValue());
            // The colour is set on both branches because a recycled row may still carry the red of
            // an earlier expired item.
            if(item.getExpired()){
                mainHolder.valueView.setTextColor(Color.RED);
            }else {
                mainHolder.valueView.setTextColor(Color.BLACK);
            }
        }
        mainHolder.imageView.setImageResource(R.drawable.details);
        return row;
    }

    private static class MainHolder {
        private TextView labelView;
        private TextView valueView;
        private ImageView imageView;
    }

}
