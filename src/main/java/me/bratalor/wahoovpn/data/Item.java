package me.bratalor.wahoovpn.data;

/**
 * One row of the main list: a label (string resource id) and its value.
 */

public class Item {

    private int name;
    private String value;
    private Boolean expired;

    public Item(int name, String value, Boolean expired) {
        this.name = name;
        this.value = value;
        this.expired = expired;
    }

    public int getName() {
        return name;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public Boolean getExpired() {
        return expired;
    }
    public void setExpired(Boolean expired) {
        this.expired = expired;
    }
}
