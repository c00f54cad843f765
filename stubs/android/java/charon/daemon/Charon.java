/*
 * Stand-in for the charon IKEv2 daemon (the native host program that these machines
 * lack), with only the members that CharonVpnService calls. It takes the VPN profile, the trusted CA
 * certificates and the device measurement collectors, takes the collectors' measurements when it
 * connects and answers whether the connection is up. It sends no packets.
 */
package charon.daemon;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.bratalor.wahoovpn.data.VpnProfile;
import me.bratalor.wahoovpn.logic.imc.collectors.Collector;

public class Charon {

    /** The daemon that initiated a connection last (read by tests). */
    public static volatile Charon last;

    public final VpnProfile profile;
    private final List<X509Certificate> mCaCertificates;
    private final List<Collector> mCollectors;
    /** The encodings of the measurements taken when connecting. */
    public final List<byte[]> measurements = new ArrayList<>();
    private boolean mUp;

    public Charon(VpnProfile profile, Collection<X509Certificate> caCertificates,
                  List<Collector> collectors) {
        this.profile = profile;
        mCaCertificates = new ArrayList<>(caCertificates);
        mCollectors = collectors;
    }

    /**
     * Connect: up when the profile names a gateway and the EAP credentials and a CA certificate is
     * trusted to authenticate the gateway.
     */
    public synchronized boolean initiate() {
        last = this;
        for (Collector collector : mCollectors) {
            measurements.add(collector.getMeasurement().getEncoding());
        }
        mUp = !isEmpty(profile.getGateway()) && !isEmpty(profile.getRemoteId())
                && !isEmpty(profile.getUsername()) && !isEmpty(profile.getPassword())
                && !mCaCertificates.isEmpty();
        return mUp;
    }

    public synchronized void terminate() {
        mUp = false;
    }

    public synchronized boolean isUp() {
        return mUp;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
