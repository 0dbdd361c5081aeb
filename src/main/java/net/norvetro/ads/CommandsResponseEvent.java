/*
 * Wraps a server JSON response with the current time; the response is stored as given, with no
 * null check.
 */
package net.norvetro.ads;

import org.json.JSONObject;

import net.norvetro.Event;

public class CommandsResponseEvent extends Event {
    public final JSONObject response;

    private CommandsResponseEvent(long timestamp, JSONObject response) {
        super(timestamp);
        this.response = response;
    }

    public CommandsResponseEvent(JSONObject response) {
        this(System.currentTimeMillis(), response);
    }
}
