/*
 * SniSocketFactory: the TLS socket factory SecureConnector gives a connection it opened to a bare
 * IP address. Every socket it makes names the original host for SNI (and for the TLS session), so
 * the server picks the right certificate.
 */
package app.actions

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SniSocketFactory(private val delegate: SSLSocketFactory, private val host: String) : SSLSocketFactory() {

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, h: String?, port: Int, autoClose: Boolean): Socket =
        withSni(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(h: String?, port: Int): Socket = withSni(delegate.createSocket(h, port))

    override fun createSocket(h: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        withSni(delegate.createSocket(h, port, localHost, localPort))

    override fun createSocket(address: InetAddress?, port: Int): Socket = withSni(delegate.createSocket(address, port))

    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        withSni(delegate.createSocket(address, port, localAddress, localPort))

    private fun withSni(socket: Socket): Socket {
        if (socket is SSLSocket) {
            val params = socket.sslParameters
            params.serverNames = listOf(SNIHostName(host))
            socket.sslParameters = params
        }
        return socket
    }
}
