/*
 * Holds one server entry from the login response: host name, address and the enabled/checked
 * flags, which can also be changed locally. Lists of these are passed between activities as Gson
 * JSON strings.
 */
package me.bratalor.wahoovpn.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A VPN server as the API sends it, plus its measured ping.
 */

public class NAS {

    @SerializedName("server")
    @Expose
    private String server;
    @SerializedName("ip")
    @Expose
    private String ip;
    @SerializedName("enabled")
    @Expose
    private boolean enabled;
    @SerializedName("checked")
    @Expose
    private boolean checked;
    /**
     * Carries no Gson mapping annotations and is set only through setPing; it stays null until a
     * ping is measured.
     */
    private Float ping;

    public String getServer() {
        return server;
    }
    public String getIp() {
        return ip;
    }
    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean getChecked() {
        return checked;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    public void setPing(Float ping) {
        this.ping = ping;
    }
}
