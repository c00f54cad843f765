/*
 * Gson model for the reply to a CreatePaid request: an error flag, an error message, and a
 * ResponseData payload holding a Config and a list of NAS entries. SerializedName maps the
 * capitalized and lower-case JSON keys onto the fields. Expose marks them for Gson instances built
 * to include only exposed fields.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import me.bratalor.wahoovpn.data.Config;
import me.bratalor.wahoovpn.data.NAS;

class CreatePaid_Response {

    @SerializedName("IsError")
    @Expose
    private Boolean IsError;
    @SerializedName("ErrorMessage")
    @Expose
    private String ErrorMessage;
    @SerializedName("ResponseData")
    @Expose
    private ResponseData ResponseData = null;


    /**
     *
     * @return
     * The IsError
     */
    public Boolean getIsError() {
        return IsError;
    }


    public void setIsError(Boolean IsError) {
        this.IsError = IsError;
    }


    public String getErrorMessage() {
        return ErrorMessage;
    }


    public void setErrorMessage(String ErrorMessage) {
        this.ErrorMessage = ErrorMessage;
    }


    public ResponseData getResponseData() {
        return ResponseData;
    }


    public void setResponseData(ResponseData ResponseData) {
        this.ResponseData = ResponseData;
    }

    /**
     * Payload of a successful reply. Either field stays null when its key is missing from the
     * JSON.
     */
    public class ResponseData {
        @SerializedName("config")
        @Expose
        private Config config;

        @SerializedName("nas")
        @Expose
        private ArrayList<NAS> nas;

        public Config getConfig() {
            return config;
        }

        public void setConfig(Config config) {
            this.config = config;
        }

        public ArrayList<NAS> getNas() {
            return nas;
        }

        public void setNas(ArrayList<NAS> nas) {
            this.nas = nas;
        }
    }
}
