package model;

/** A row of a topic list: a topic, or (in the Subscribed list) a forum. */
public class ForumListItem extends Topic {
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
    public String logoUrl;
    public String description;
}
