package dev.brivezo.plugin.core.panel.mongodb.connection;

/**
 * How the connection is routed through a proxy.
 */
public enum ProxyType {
    /**
     * No proxy.
     */
    NONE,
    /**
     * A local dynamic port-forward ("SSH tunnel") established over SSH. The
     * driver is then pointed at the tunnel's local SOCKS5 endpoint.
     */
    SSH,
    /**
     * SOCKS5 proxying: the driver connects through a SOCKS5 server at
     * {@code proxyHost}/{@code proxyPort}, optionally authenticated.
     */
    SOCKS5
}
