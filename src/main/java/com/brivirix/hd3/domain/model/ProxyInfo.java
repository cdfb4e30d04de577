package com.brivirix.hd3.domain.model;

import android.text.TextUtils;

/** A proxy to reach the server through, read from HostAuthEntity.proxyInfo ("host:port"). */
public final class ProxyInfo {
    /** No proxy. */
    public static final ProxyInfo NONE = new ProxyInfo(null, 0);

    private final String mHost;
    private final int mPort;

    public ProxyInfo(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /** The proxy of a "host:port" setting, or NONE when it is empty or not of that form. */
    public static ProxyInfo createProxy(String proxyInfo) {
        if (TextUtils.isEmpty(proxyInfo)) {
            return NONE;
        }
        String value = proxyInfo.trim();
        int colon = value.lastIndexOf(':');
        if (colon <= 0 || colon == value.length() - 1) {
            return NONE;
        }
        try {
            int port = Integer.parseInt(value.substring(colon + 1).trim());
            if (port <= 0 || port > 65535) {
                return NONE;
            }
            return new ProxyInfo(value.substring(0, colon).trim(), port);
        } catch (NumberFormatException e) {
            return NONE;
        }
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return this == NONE ? "NONE" : mHost + ":" + mPort;
    }
}
