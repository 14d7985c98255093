package okhttp3

import java.net.InetSocketAddress
import java.net.Proxy

/**
 * A route to an origin server: its [Address], the [Proxy] used and the [InetSocketAddress]
 * connected to.
 */
class Route(
    /**
     * The [Address] of this route.
     */
    @get:JvmName("address") val address: Address,
    /**
     * The [Proxy] of this route.
     */
    @get:JvmName("proxy") val proxy: Proxy,
    /**
     * The [InetSocketAddress] of this route.
     */
    @get:JvmName("socketAddress") val socketAddress: InetSocketAddress
){
    // True when a TLS address is reached through an HTTP proxy.
    fun requiresTunnel(): Boolean {
        return (address.sslSocketFactory != null
                && proxy.type() == Proxy.Type.HTTP)
    }

    /**
     * All three fields decide equality, so the same address reached through another proxy or
     * socket address is a different route.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Route
                && other.address == address && other.proxy == proxy
                && other.socketAddress == socketAddress)
    }

    /**
     * Uses the same fields as equals, so equal routes hash alike.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + address.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + socketAddress.hashCode()
        return result
    }

    override fun toString(): String {
        // Only the socket address is printed, so routes that differ by proxy can print the same.
        return "Route{" + socketAddress + "}"
    }


}
