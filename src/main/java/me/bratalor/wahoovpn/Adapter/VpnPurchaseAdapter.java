/*
 * Shows each VPNProduct as a row with a title, a price and a buy icon, inflating the layout id
 * given to the constructor. It keeps no holder, so every call looks up the three child views again
 * with findViewById. For in-app products the title is shown as it is; otherwise it is treated as
 * the name of a string resource.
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
import me.bratalor.wahoovpn.data.VPNProduct;

/**
 * Adapter for POJO Class VPNProduct
 */

public class VpnPurchaseAdapter extends ArrayAdapter<VPNProduct>{
    private final List<VPNProduct> mVPNProducts;
    private final int resource;
    private final Context context;

    public VpnPurchaseAdapter(Context context, int resource, List<VPNProduct> mVPNProducts) {
        super(context, resource, mVPNProducts);
        this.context = context;
        this.resource = resource;
        this.mVPNProducts = mVPNProducts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vpnPurchaseView;
        // A recycled row is reused as is, and all three views are overwritten below.
        if (convertView != null) vpnPurchaseView = convertView;
        else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            vpnPurchaseView = inflater.inflate(resource, null);
        }
        VPNProduct mProduct = mVPNProducts.get(position);

        TextView productView = (TextView) vpnPurchaseView.findViewById(R.id.vpn_product);
        TextView priceView = (TextView) vpnPurchaseView.findViewById(R.id.vpn_price);
        ImageView buyView = (ImageView) vpnPurchaseView.findViewById(R.id.buy_icon);

        // non in-app products carry a string resource key as title
        if(mProduct.isInap()) {
            productView.setText(mProduct.getTitle());
        }else{
            // The title is resolved by name to a string resource id in this app's package.
            int resID = context.getResources().getIdentifier(mProduct.getTitle(), "string", context.getPackageName());
            productView.setText(resID);
        }
        // Currency and price text are joined by one space, so "USD" and "4.99" give "USD 4.99".
        priceView.setText(mProduct.getCurrency()+" "+mProduct.getPriceText());
        buyView.setImageResource(R.drawable.buy);
        return vpnPurchaseView;
    }
}
