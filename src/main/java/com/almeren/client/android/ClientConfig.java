package com.almeren.client.android;

/**
 * The client configuration. A new instance is the default configuration.
 */
class ClientConfig {
}
