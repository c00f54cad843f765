package me.bratalor.wahoovpn.data;

/**
 * Kind of VPN connection a profile describes
 */
public enum VpnType {
    IKEV2_EAP("ikev2-eap");

    private final String mIdentifier;

    VpnType(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Get the type that has the given identifier, null if there is none.
     */
    public static VpnType fromIdentifier(String identifier) {
        for (VpnType type : VpnType.values()) {
            if (type.mIdentifier.equals(identifier)) {
                return type;
            }
        }
        return null;
    }
}
