package com.almeren.client.android;

/**
 * A record that writes itself as JSON. Each class narrows the result: a String or a JSONObject.
 */
interface JsonSerializable {
    Object toJson();
}
