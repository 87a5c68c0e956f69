/*
 * STAND-IN (host only, not app code): Robolectric shadow of VpnService for the TUN stand-in.
 * Keeps Robolectric's own VpnService shadow (prepare/setPrepareResult) and adds what the host JVM
 * cannot do: protecting a socket from the VPN (there is no VPN to bypass here, so it succeeds) and
 * setting underlying networks (accepted and ignored).
 */
package standins;

import android.net.Network;
import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return true;
    }

    @Implementation
    @Override
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        return true;
    }
}
