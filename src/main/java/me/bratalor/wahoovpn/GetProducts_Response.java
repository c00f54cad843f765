/*
 * Gson model for the GetProducts reply: IsError, ErrorMessage and a ResponseData with an exchange
 * rate and the product list. DxpayActivity multiplies each product's price by RMB_rate and rounds
 * up before showing it.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.bratalor.wahoovpn.data.VPNProduct;

class GetProducts_Response {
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

    public void setErrorMessage(String ErrorMessage) {
        this.ErrorMessage = ErrorMessage;
    }

    public ResponseData getResponseData() {
        return ResponseData;
    }

    public void setResponseData(ResponseData responseData) {
        this.ResponseData = responseData;
    }

    public class ResponseData {
        @SerializedName("RMB_rate")
        @Expose
        Double  RMB_rate;

        public Double getRMB_rate() {
            return RMB_rate;
        }

        public void setRMB_rate(Double RMB_rate){
            this.RMB_rate = RMB_rate;
        }


        @SerializedName("VPNProducts")
        @Expose
        private List<VPNProduct> VPNProducts;

        public List<VPNProduct> getVPNProducts() {
            return VPNProducts;
        }

        public void setVPNProducts(List<VPNProduct> VPNProducts) {
            this.VPNProducts = VPNProducts;
        }
    }

}
