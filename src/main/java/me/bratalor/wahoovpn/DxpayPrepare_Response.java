/*
 * Gson model for the DxpayPrepare reply: an IsError flag, an ErrorMessage and a ResponseData whose
 * orderId DxpayActivity stores and later puts into the payment order.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class DxpayPrepare_Response {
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
        /**
         * Read only when IsError is false. A reply without this key leaves it null.
         */
        @SerializedName("orderId")
        @Expose
        private String orderId;



        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

    }



}
