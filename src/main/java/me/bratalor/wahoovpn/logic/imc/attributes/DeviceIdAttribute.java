/*
 * Stores a device id and encodes it with String.getBytes; call setDeviceId first, or getEncoding
 * throws NullPointerException.
 */
package me.bratalor.wahoovpn.logic.imc.attributes;

public class DeviceIdAttribute implements Attribute {

    private String mDeviceId;

    public void setDeviceId(String deviceId){
        mDeviceId = deviceId;
    }

    @Override
    public byte[] getEncoding() {
        return mDeviceId.getBytes();
    }
}
