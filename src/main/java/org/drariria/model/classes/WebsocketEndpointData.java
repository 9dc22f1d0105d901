package org.drariria.model.classes;

import java.util.List;

/**
 * Where the websocket push server is and which channels the token may subscribe to.
 */
public class WebsocketEndpointData {
    private final String websocketBaseUrl;
    /**
     * Each ChannelData names one set of channels. The list is held as passed, so it may be empty
     * or null.
     */
    private final List<ChannelData> availableChannels;

    public WebsocketEndpointData(String websocketBaseUrl, List<ChannelData> availableChannels) {
        this.websocketBaseUrl = websocketBaseUrl;
        this.availableChannels = availableChannels;
    }

    public String getWebsocketBaseUrl() { return websocketBaseUrl; }

    public List<ChannelData> getAvailableChannels() { return availableChannels; }
}
