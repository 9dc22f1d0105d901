/*
 * Holds a group name and the websocket channel names listed under it.
 */
package org.drariria.model.classes;

import java.util.List;

/**
 * A named set of websocket channels.
 */
public class ChannelData {
    private final String name;
    /**
     * The list is kept as passed, not copied.
     */
    private final List<String> channels;

    public ChannelData(String name, List<String> channels) {
        this.name = name;
        this.channels = channels;
    }

    public String getName() { return name; }

    public List<String> getChannels() { return channels; }
}
