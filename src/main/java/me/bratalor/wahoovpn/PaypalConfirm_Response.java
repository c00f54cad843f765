/*
 * Gson fills the three fields from the PaypalConfirm JSON keys IsError, ErrorMessage and
 * ResponseData, and the nested ResponseData object supplies the config and nas list. Nothing here
 * sets a field, so callers only read the reply through the getters.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.NAS;

/**
 * Gson model of the PaypalConfirm reply. ResponseData is read only when IsError is false.
 */
class PaypalConfirm_Response {
    /**
     * Boxed Boolean, so it is null when the reply has no IsError key.
     */
    @Expose
    @SerializedName("IsError")
    private Boolean IsError;

    @Expose
    @SerializedName("ErrorMessage")
    private String ErrorMessage;

    @Expose
    @SerializedName("ResponseData")
    private ResponseData ResponseData;

    public Boolean getIsError() {
        return IsError;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public ResponseData getResponseData() {
        return ResponseData;
    }

    public class ResponseData {

        @Expose
        @SerializedName("config")
        private Config config;

        @Expose
        @SerializedName("nas")
        private ArrayList<NAS> nas;

        public Config getConfig() {
            return config;
        }

        /**
         * Null when the reply has no nas key; an empty JSON array gives an empty list.
         */
        public ArrayList<NAS> getNas() {
            return nas;
        }
    }
}
