package app.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.renroren.obnovan.vpn.AdVpnService

/**
 * Keeps the VPN's list of physical networks current: each network that comes up or changes is
 * recorded with its capabilities, a lost one is dropped, and after each change the service's
 * underlying network is chosen again.
 */
class VpnNetworkCallback(
    private val service: AdVpnService,
    private val cm: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
        if (caps != null) service.physicalNetworks[network] = caps
        AdVpnService.updateUnderlyingNetworks(service)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        service.physicalNetworks[network] = networkCapabilities
        AdVpnService.updateUnderlyingNetworks(service)
    }

    override fun onLost(network: Network) {
        service.physicalNetworks.remove(network)
        AdVpnService.updateUnderlyingNetworks(service)
    }
}
