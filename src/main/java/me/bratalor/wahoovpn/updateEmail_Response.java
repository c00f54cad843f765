package me.bratalor.wahoovpn;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the updateEmail reply. Only IsError and ErrorMessage are read.
 */
class updateEmail_Response {
    @Expose
    @SerializedName("IsError")
    private Boolean IsError;

    @Expose
    @SerializedName("ErrorMessage")
    private String ErrorMessage;

    public Boolean getIsError() {
        return IsError;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }
}
