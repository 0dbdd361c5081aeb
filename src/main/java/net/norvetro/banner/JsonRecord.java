/*
 * Pairs a timestamp with a JSON payload in two final fields.
 */
package net.norvetro.banner;

import org.json.JSONObject;

public final class JsonRecord {
    public final long timestamp;
    public final JSONObject payload;

    public JsonRecord(long timestamp, JSONObject payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
