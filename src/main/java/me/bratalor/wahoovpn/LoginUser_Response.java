/*
 * Gson model for the loginUser reply: an IsError flag, an ErrorMessage and a ResponseData object
 * that holds the account Config and the NAS server list. @SerializedName maps the exact JSON keys
 * onto these fields. LoginActivity reads IsError first and only reads ResponseData when it is
 * false.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.NAS;

class LoginUser_Response {

    @SerializedName("IsError")
    @Expose
    private Boolean IsError;

    public Boolean getIsError() {
        return IsError;
    }

    @SerializedName("ErrorMessage")
    @Expose
    private String ErrorMessage;

    public String getErrorMessage() { return ErrorMessage; }

    public void setErrorMessage(String ErrorMessage) { this.ErrorMessage = ErrorMessage; }

    @SerializedName("ResponseData")
    @Expose
    public ResponseData ResponseData;

    public ResponseData getResponseData() {
        return ResponseData;
    }

    public void setResponseData(ResponseData ResponseData) {
        this.ResponseData = ResponseData;
    }

    /**
     * Inner class matching the "ResponseData" JSON object, with keys "config" and "nas".
     */
    public class ResponseData {

        @SerializedName("config")
        @Expose
        private Config config;

        public Config getConfig() {
            return config;
        }

        public void setConfig(Config config) {
            this.config = config;
        }

        @SerializedName("nas")
        @Expose
        private ArrayList<NAS> nas;

        public ArrayList<NAS> getNas() {
            return nas;
        }

        public void setNas(ArrayList<NAS> nas) {
            this.nas = nas;
        }

    }
}
