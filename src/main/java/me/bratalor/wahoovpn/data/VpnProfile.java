/*
 * Holds one connection's settings: an id, a name, the VPN type, the gateway, the remote identity
 * and the user's credentials. Being Serializable lets it travel as the "vpnProfile" Intent extra
 * that CharonVpnService reads. Only the gateway, remote id and credentials can be read back; the
 * id, name and type have setters only.
 */
package me.bratalor.wahoovpn.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * VPN profile data model, handed from MainActivity to CharonVpnService
 */
public class VpnProfile implements Serializable {

    private UUID mUUID;
    private String mName;
    private VpnType mVpnType;
    /**
     * Host to connect to; CharonVpnService also puts it in the log when a connection fails.
     */
    private String mGateway;
    private String mRemoteId;
    private String mUsername;
    private String mPassword;

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getRemoteId() {
        return mRemoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
