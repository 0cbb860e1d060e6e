package model;

public class Forum {
    public String id;
    /** "-1" for a top-level forum. */
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    /** The forum holds only sub-forums, no topics. */
    public boolean subOnly;
    public boolean hasNewPost;
}
