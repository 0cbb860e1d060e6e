package com.appyet.data;

/** A module of the app; the forum module holds the forum's address. */
public class Module {
    public long id;
    /** The forum's web address, ending with a slash. */
    public String url;

    public Module(long id, String url) {
        this.id = id;
        this.url = url;
    }
}
