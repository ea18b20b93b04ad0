// Stand-in for the Adjust SDK (AdjustEvent): an event token for Adjust.trackEvent.
package com.adjust.sdk;

public class AdjustEvent {

    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
