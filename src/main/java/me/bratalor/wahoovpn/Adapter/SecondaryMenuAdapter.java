/*
 * Shows each NAS entry as a server row with a country flag, a display name and a check mark.
 * getView reuses recycled rows through the NasHolder tag, then looks up resources by name: the
 * first two characters of the server string select a drawable, and the whole string selects a
 * string resource. Each lookup falls back when getIdentifier returns 0. Disabled servers are
 * greyed out, and checked servers get the check mark last.
 */
package me.bratalor.wahoovpn.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.List;

import me.bratalor.wahoovpn.R;
import me.bratalor.wahoovpn.data.NAS;

/**
 * Adapter for the server list
 */

public class SecondaryMenuAdapter  extends ArrayAdapter<NAS> {
    private final Context context;
    private final List<NAS> nasList;

    /**
     * constructor
     * @param context - application context
     * @param nasList - list of NAS
     */

    public SecondaryMenuAdapter(Context context, List<NAS> nasList) {
        super(context, R.layout.layout_secondary_menu, nasList);
        this.context = context;
        this.nasList = nasList;
    }
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        NasHolder mNasHolder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             row = inflater.inflate(R.layout.nas_item, null);
             mNasHolder = new NasHolder();
             mNasHolder.flagView = (ImageView) row.findViewById(R.id.country);
             mNasHolder.serverView = (CheckedTextView) row.findViewById(R.id.nas);
             row.setTag(mNasHolder);
        }else{
            mNasHolder = (NasHolder) row.getTag();
        }
        NAS nas = nasList.get(position);
        String serverName = nas.getServer();
        // For a server string "de01" this yields "de", so a drawable named de is shown as the
        // flag.
        String country = TextUtils.substring(serverName, 0, 2); // get first two characters;

        int resID = context.getResources().getIdentifier(country , "drawable", context.getPackageName());

        // getIdentifier returns 0 when no drawable has that name, so the _unknown image is used
        // instead.
        if(resID == 0) { mNasHolder.flagView.setImageResource(R.drawable._unknown); }
        else{ mNasHolder.flagView.setImageResource(resID); }

        // When no string resource matches, the raw server string is shown as the name.
        int resIDSrv = context.getResources().getIdentifier(serverName , "string", context.getPackageName());
        if(resIDSrv == 0) { mNasHolder.serverView.setText(serverName); }
        else{ mNasHolder.serverView.setText(resIDSrv); }

        // A new ColorMatrix starts as the identity matrix, which leaves colours unchanged.
        ColorMatrix matrix = new ColorMatrix();

        if(!nas.getEnabled()){ // server turned off if value is false
            // Saturation 0 turns the flag to greyscale.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mNasHolder.flagView.setColorFilter(filter);
            mNasHolder.serverView.setTextColor(Color.GRAY);
            mNasHolder.serverView.setCheckMarkDrawable(R.drawable.buy);
        }else{
            // The filter is set again on every bind because a recycled row may still carry the
            // grey filter of a disabled server.
            matrix.reset();
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mNasHolder.flagView.setColorFilter(filter);
            mNasHolder.serverView.setCheckMarkDrawable(R.drawable.uncheckmark);
            mNasHolder.serverView.setTextColor(Color.BLACK);
            mNasHolder.serverView.setChecked(false);
        }

        // This check runs after the enabled branch, so a checked server's checkmark drawable
        // replaces the one chosen above.
        if(nas.getChecked()){
            mNasHolder.serverView.setCheckMarkDrawable(R.drawable.checkmark);
            mNasHolder.serverView.setChecked(true);
        }

        return row;
    }

    private static class NasHolder {
        private ImageView flagView;
        private CheckedTextView serverView;
    }

}
