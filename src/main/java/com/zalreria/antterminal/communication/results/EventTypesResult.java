/*
 * Wraps a list of EventType records, which stays null until setEventTypes is called.
 */
package com.zalreria.antterminal.communication.results;

import java.util.List;

public class EventTypesResult {
    private List<EventType> EventTypes;

    public List<EventType> getEventTypes() {
        return EventTypes;
    }

    public void setEventTypes(List<EventType> eventTypes) {
        EventTypes = eventTypes;
    }

}
