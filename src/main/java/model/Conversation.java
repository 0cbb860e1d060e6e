package model;

import java.util.Date;
import java.util.Map;

/** A private conversation of the inbox. */
public class Conversation {
    public String conversationId;
    public String title;
    public String authorId;
    public Date timestamp;
    /** Participant user id to a map with "username" (bytes) and "icon_url" (String). */
    public Map<String, Object> participants;
}
