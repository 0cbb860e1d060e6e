package model;

import java.util.List;
import java.util.Map;

import api.ForumClient;

/** What the app knows of one forum, and the client that reaches it. */
public class ForumData {
    public long moduleId;
    /** The forum's web address, ending with a slash. */
    public String url;
    public ForumClient client;
    /** Every forum of the tree, flat; null until loaded. */
    public List<Forum> forums;
    public Map<String, Object> config;
    /** The signed-in user's details; null until loaded. */
    public Map<String, Object> userInfo;
    /** The subscribed forums as last read; null when they must be read again. */
    public List<Forum> subscribedForums;
    public boolean signedIn;

    public boolean isSignedIn() {
        return signedIn;
    }

    public boolean isUnreadSupported() {
        return config != null && Boolean.TRUE.equals(config.get("unread"));
    }

    /** Whether a signed-out user may search. */
    public boolean canSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }
}
