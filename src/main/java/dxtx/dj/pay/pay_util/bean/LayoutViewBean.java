/*
 * Keeps references to the Android views of one payment screen, so other code can fetch each view
 * by its getter instead of looking it up again. Every field starts null, and the class only stores
 * what its setters are given; it creates, inflates and checks no view. Each stored view holds its
 * Context, so the bean keeps that screen's views alive for as long as the bean itself is
 * reachable.
 */
package dxtx.dj.pay.pay_util.bean;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LayoutViewBean {
    /**
     * Three radio buttons, alPayBtn, unBtn and wxBtn, are kept here beside radioGroup. The bean
     * does not link them to one another, so adding them to that group is left to whoever builds
     * the layout.
     */
    private RadioButton alPayBtn;
    private RelativeLayout butoomLayout;
    private LinearLayout linearLayoutMain;
    private TextView orderIdText;
    private Button payBtn;
    private TextView phoneText;
    private TextView priceText;
    private TextView productNameText;
    /**
     * Although its name ends in Btn, QQBtn is typed as a plain TextView, and setQQBtn takes a
     * TextView as well.
     */
    private TextView QQBtn;
    private RadioGroup radioGroup;
    private ImageButton titleBtn;
    private RelativeLayout titleLayout;
    private TextView titleText;
    private RadioButton unBtn;
    private RadioButton wxBtn;

    /**
     * Getters return whatever was last set, or null before any setter call, so a caller must check
     * for null before using a view.
     */
    public RadioButton getAlPayBtn() {
        return this.alPayBtn;
    }

    public RelativeLayout getButoomLayout() {
        return this.butoomLayout;
    }

    public LinearLayout getLinearLayoutMain() {
        return this.linearLayoutMain;
    }

    public TextView getOrderIdText() {
        return this.orderIdText;
    }

    public Button getPayBtn() {
        return this.payBtn;
    }

    public TextView getPhoneText() {
        return this.phoneText;
    }

    public TextView getPriceText() {
        return this.priceText;
    }

    public TextView getProductNameText() {
        return this.productNameText;
    }

    public TextView getQQBtn() {
        return this.QQBtn;
    }

    public RadioGroup getRadioGroup() {
        return this.radioGroup;
    }

    public ImageButton getTitleBtn() {
        return this.titleBtn;
    }

    public RelativeLayout getTitleLayout() {
        return this.titleLayout;
    }

    public TextView getTitleText() {
        return this.titleText;
    }

    public RadioButton getUnBtn() {
        return this.unBtn;
    }

    public RadioButton getWxBtn() {
        return this.wxBtn;
    }

    /**
     * Setters overwrite without comparing against the old value, and passing null clears the
     * stored reference.
     */
    public void setAlPayBtn(RadioButton alPayBtn) {
        this.alPayBtn = alPayBtn;
    }

    public void setButoomLayout(RelativeLayout butoomLayout) {
        this.butoomLayout = butoomLayout;
    }

    public void setLinearLayoutMain(LinearLayout linearLayoutMain) {
        this.linearLayoutMain = linearLayoutMain;
    }

    public void setOrderIdText(TextView orderIdText) {
        this.orderIdText = orderIdText;
    }

    public void setPayBtn(Button payBtn) {
        this.payBtn = payBtn;
    }

    public void setPhoneText(TextView phoneText) {
        this.phoneText = phoneText;
    }

    public void setPriceText(TextView priceText) {
        this.priceText = priceText;
    }

    public void setProductNameText(TextView productNameText) {
        this.productNameText = productNameText;
    }

    /**
     * The parameter is named qQBtn but is stored into the field QQBtn.
     */
    public void setQQBtn(TextView qQBtn) {
        this.QQBtn = qQBtn;
    }

    public void setRadioGroup(RadioGroup radioGroup) {
        this.radioGroup = radioGroup;
    }

    public void setTitleBtn(ImageButton titleBtn) {
        this.titleBtn = titleBtn;
    }

    public void setTitleLayout(RelativeLayout titleLayout) {
        this.titleLayout = titleLayout;
    }

    public void setTitleText(TextView titleText) {
        this.titleText = titleText;
    }

    public void setUnBtn(RadioButton unBtn) {
        this.unBtn = unBtn;
    }

    public void setWxBtn(RadioButton wxBtn) {
        this.wxBtn = wxBtn;
    }
}
