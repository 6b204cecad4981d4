// Stand-in for the context-server API (org.oasis_open.contextserver.api): an event sent to the event collector.
package org.oasis_open.contextserver.api;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Event extends Item {

    private String eventType;
    private String sessionId;
    private String profileId;
    private Date timeStamp;
    private Item source;
    private Item target;
    private Map<String, Object> properties = new HashMap<String, Object>();

    public Event(String eventType, Session session, Profile profile, String scope, Item source, Item target,
                 Date timeStamp) {
        super(UUID.randomUUID().toString(), "event");
        this.eventType = eventType;
        this.sessionId = session != null ? session.getItemId() : null;
        this.profileId = profile != null ? profile.getItemId() : null;
        setScope(scope);
        this.source = source;
        this.target = target;
        this.timeStamp = timeStamp;
    }

    public String getEventType() {
        return eventType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getProfileId() {
        return profileId;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public Item getSource() {
        return source;
    }

    public Item getTarget() {
        return target;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
