package com.inuker.bluetooth.library.connect.options;

/**
 * Part of the small working replacement for BluetoothKit (not served here), written from ZBleManager's calls.
 * How often and how long to try to connect and to discover services; times in milliseconds.
 */
public class BleConnectOptions {

    private int connectRetry;
    private int connectTimeout = 10000;
    private int serviceDiscoverRetry;
    private int serviceDiscoverTimeout = 10000;

    public int getConnectRetry() {
        return connectRetry;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getServiceDiscoverRetry() {
        return serviceDiscoverRetry;
    }

    public int getServiceDiscoverTimeout() {
        return serviceDiscoverTimeout;
    }

    public static class Builder {
        private final BleConnectOptions options = new BleConnectOptions();

        public Builder setConnectRetry(int retry) {
            options.connectRetry = retry;
            return this;
        }

        public Builder setConnectTimeout(int timeout) {
            options.connectTimeout = timeout;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            options.serviceDiscoverRetry = retry;
            return this;
        }

        public Builder setServiceDiscoverTimeout(int timeout) {
            options.serviceDiscoverTimeout = timeout;
            return this;
        }

        public BleConnectOptions build() {
            return options;
        }
    }
}
