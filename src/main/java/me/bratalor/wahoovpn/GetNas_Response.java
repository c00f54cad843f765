/*
 * Gson model for a reply that carries the usual IsError and ErrorMessage plus a ResponseData
 * holding a NAS server list. Unlike several of its sibling models, it also offers a setter for
 * IsError.
 */
package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import me.bratalor.wahoovpn.data.NAS;

class GetNas_Response {

    @SerializedName("IsError")
    @Expose
    private Boolean IsError;
    @SerializedName("ErrorMessage")
    @Expose
    private String ErrorMessage;

    @SerializedName("ResponseData")
    @Expose
    private ResponseData responseData;

    public Boolean getIsError() {
        return IsError;
    }

    public void setIsError(Boolean isError) {
        this.IsError = isError;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.ErrorMessage = errorMessage;
    }

    public ResponseData getResponseData() {
        return responseData;
    }

    public void setResponseData(ResponseData responseData) {
        this.responseData = responseData;
    }

    public class ResponseData {
        @SerializedName("nas")
        @Expose
        private List<NAS> nas = null;

        public List<NAS> getNas() {
            return nas;
        }

        public void setNas(List<NAS> nas) {
            this.nas = nas;
        }

    }
}
