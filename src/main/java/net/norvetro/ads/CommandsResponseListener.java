/*
 * Reads the "commands" array of a server response, turning each element with string "id" and
 * "name" fields into a KeyValue. It then posts a CommandAvailableEvent for each command, followed
 * by a CommandPerformedEvent for each.
 */
package net.norvetro.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.norvetro.Event;
import net.norvetro.EventListener;
import net.norvetro.banner.KeyValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CommandsResponseListener extends EventListener {
    private CommandReceiverModule module;

    CommandsResponseListener(CommandReceiverModule module) {
        super();
        this.module = module;
    }

    @Override
    public final void onEvent(final Event event) {
        CommandsResponseEvent commandsEvent = (CommandsResponseEvent) event;
        List commands = new ArrayList();
        // optJSONArray yields null when the key is missing or not an array, so such a response
        // posts nothing.
        JSONArray array = commandsEvent.response.optJSONArray("commands");
        if (array != null){
            for (int i = 0; i<array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);
                    commands.add(new KeyValue(jsonObject.getString("id"), jsonObject.getString("name")));
                } catch (JSONException e) {
                    Log.e("APRICOT-CommandReceiverModule","Error reading jsonResponse.commands", e);
                }
            }
        }
        for (Object command: commands) {
            module.getEngine().postEvent(new CommandAvailableEvent((KeyValue) command));
        }
        // This loop runs after the first, so every availability event is posted before any
        // performed event.
        for (Object command: commands) {
            module.getEngine().postEvent(new CommandPerformedEvent((KeyValue) command));
        }
    }
}
