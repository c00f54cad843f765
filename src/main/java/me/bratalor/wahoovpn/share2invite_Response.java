/*
 * Gson model of a server reply holding an error flag, an error message and, on success, a nested
 * object with a single expiration string. As in the other reply models, @SerializedName fixes the
 * JSON keys, so the Java field names can change without changing the mapping.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class share2invite_Response {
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

    public void setErrorMessage(String ErrorMessage) {
        this.ErrorMessage = ErrorMessage;
    }

    public ResponseData getResponseData() {
        return ResponseData;
    }

    public void setResponseData(ResponseData ResponseData) {
        this.ResponseData = ResponseData;
    }

    public class ResponseData {

        @Expose
        @SerializedName("expiration")
        private String expiration;

        /**
         * Returned exactly as the server sent it; this class does no date parsing.
         */
        public String getExpiration() {
            return expiration;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }
    }
}
