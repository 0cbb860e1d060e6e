/*
 * Plain data holder for one row of a topic list: the topic's ids, title, author fields, times,
 * counts and state flags. ForumListItem extends it, so a list can hold forum rows too.
 */
package model;

import java.util.Date;

/** A topic as a forum's topic lists give it. */
public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String shortContent;
    public String avatarUrl;
    public Date postTime;
    public Date lastReplyTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean hasNewPost;
    public boolean subscribed;
    public boolean approved;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
    public boolean canBan;
}
