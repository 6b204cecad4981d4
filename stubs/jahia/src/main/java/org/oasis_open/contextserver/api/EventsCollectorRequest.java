// Stand-in for the context-server API (org.oasis_open.contextserver.api): body posted to the event collector.
package org.oasis_open.contextserver.api;

import java.util.List;

public class EventsCollectorRequest {

    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}
