package com.appyet.context;

public class Constants {
    /** What a topic list shows. */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    public enum ScreenType {
        FeedArticleView
    }
}
