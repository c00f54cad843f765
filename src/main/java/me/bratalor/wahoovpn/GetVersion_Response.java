/*
 * Gson model for a version-check reply: IsError, ErrorMessage and a ResponseData holding an
 * integer version and an rmbpay flag. The flag's accessor uses the is prefix, as boolean
 * properties do, so callers read it with isRmbpay.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class GetVersion_Response {

    @SerializedName("IsError")
    @Expose
    private Boolean IsError;
    @SerializedName("ErrorMessage")
    @Expose
    private String ErrorMessage;

    @SerializedName("ResponseData")
    @Expose
    private ResponseData ResponseData;

    public Boolean getIsError() {
        return IsError;
    }


    public String getErrorMessage() {
        return ErrorMessage;
    }
    public void setErrorMessage(   String ErrorMessage) {
        this.ErrorMessage = ErrorMessage;
    }

    public ResponseData getResponseData() {
        return ResponseData;
    }

    public void setResponseData(ResponseData responseData) {
        this.ResponseData = responseData;
    }

    public class ResponseData {
        @SerializedName("version")
        @Expose
        private int version;
        @SerializedName("rmbpay")
        @Expose
        private boolean rmbpay;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public boolean isRmbpay() {
            return rmbpay;
        }

        public void setRmbpay(boolean rmbpay) {
            this.rmbpay = rmbpay;
        }

    }



}
