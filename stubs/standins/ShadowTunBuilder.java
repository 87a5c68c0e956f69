/*
 * STAND-IN (host only, not app code): Robolectric shadow of VpnService.Builder. The real builder
 * needs the system's VPN service; this one records what the app configures on the TunDevice
 * stand-in and makes establish() return the stand-in's app side (null when none is installed,
 * as a phone returns null without VPN consent). Use with
 * @Config(shadows = {ShadowTunBuilder.class, ShadowTunVpnService.class}).
 */
package standins;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    private static TunDevice device() {
        return TunDevice.current();
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        TunDevice d = device();
        if (d != null) d.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        TunDevice d = device();
        if (d != null) d.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        TunDevice d = device();
        if (d != null) d.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        TunDevice d = device();
        if (d != null) d.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        TunDevice d = device();
        if (d != null) d.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        TunDevice d = device();
        if (d == null) return null;
        try {
            return d.establish();
        } catch (IOException e) {
            return null;
        }
    }
}
