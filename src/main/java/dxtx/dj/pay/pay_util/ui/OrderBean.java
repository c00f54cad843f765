/*
 * Carries one order's id, notify URL, pay method, goods name, price and private info. All of them
 * are set once in the constructor and read through getters. It is Serializable, and the PayType
 * field serializes as an enum constant, so the whole object can go through Java serialization.
 */
package dxtx.dj.pay.pay_util.ui;

import dxtx.dj.pay.pay_util.enums.PayType;

import java.io.Serializable;

/**
 * 订单信息
 */
public class OrderBean implements Serializable {
    private String orderId;
    private String notify_url;
    private PayType paymode_id;
    private String goods_name;
    /**
     * The price is a binary double, and a value such as 0.1 has no exact double form, so round it
     * when formatting.
     */
    private double price;
    private String private_info;

    public OrderBean(String orderId, String notify_url, PayType paymode_id, String goods_name,
                     double price, String private_info) {
        this.orderId = orderId;
        this.notify_url = notify_url;
        this.paymode_id = paymode_id;
        this.goods_name = goods_name;
        this.price = price;
        this.private_info = private_info;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public PayType getPaymode_id() {
        return paymode_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public double getPrice() {
        return price;
    }

    public String getPrivate_info() {
        return private_info;
    }
}
