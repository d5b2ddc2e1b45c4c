package com.almeren.client.android;

/**
 * The client_config answer, as Gson fills it.
 */
class ClientConfigResponse {
    private ClientConfig config;

    public ClientConfig getConfig() {
        return config;
    }
}
