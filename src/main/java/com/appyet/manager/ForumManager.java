/*
 * Gives the forum screens their calls to each forum module. getForumData builds and caches one
 * ForumData per module id, with a ForumClient on the module's address, and makes it current. Paged
 * calls turn a page number and size into first and last item indexes with last(), and most unwrap
 * the server's Result with list(). Login and isLoggedIn act on the forum fetched last, so a
 * module's data must be fetched before login. The forum tree and subscribed forums stay cached on
 * the ForumData until cleared.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ForumClient;
import model.ConversationBox;
import model.Forum;
import model.ForumData;
import model.Topic;

/**
 * The forum screens' way to the forums: one ForumData a module, reached through its ForumClient. Page p
 * of size n is items p*n .. p*n+n-1. A list the server refuses comes back as null.
 */
public class ForumManager {
    public ApplicationContext appContext;
    /**
     * Keyed by module id; getForumData is the only code here that adds to it.
     */
    public final Map<Long, ForumData> forumDataMap = new HashMap<Long, ForumData>();
    /** The forum last asked for; login and isLoggedIn act on it. */
    public ForumData current;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so that concurrent first calls for one module build a single ForumData and
     * client.
     */
    public synchronized ForumData getForumData(long moduleId) {
        ForumData data = forumDataMap.get(moduleId);
        if (data == null) {
            data = new ForumData();
            data.moduleId = moduleId;
            // The module id must name a known module; its url becomes the client's base address.
            data.url = appContext.moduleManager.getModule(moduleId).url;
            try {
                data.client = new ForumClient(data.url);
            } catch (MalformedURLException ex) {
                // A bad address surfaces as an unchecked exception, and nothing is cached, so the
                // next call tries again.
                throw new IllegalArgumentException(ex);
            }
            forumDataMap.put(moduleId, data);
        }
        // Every call, even one that finds a cached forum, makes that forum current.
        current = data;
        return data;
    }

    /** The forum with this id, loading the forum tree on first use; null when there is none. */
    public Forum getForum(long moduleId, String forumId) throws Exception {
        ForumData data = getForumData(moduleId);
        // The tree is read once per ForumData; later calls reuse it.
        if (data.forums == null) {
            data.forums = data.client.getForums();
        }
        // Linear search of the flat list; a null forumId matches no forum, so such a call only
        // loads the tree.
        for (Forum forum : data.forums) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        data.config = data.client.getConfig();
    }

    public boolean isLoggedIn() {
        return current != null && current.isSignedIn();
    }

    /**
     * Needs current to be set, so getForumData must have run first.
     */
    public ForumClient.ActionResult login(String userName, String password) throws Exception {
        ForumClient.ActionResult result = current.client.login(userName, password);
        // Once signed in, a later failed login leaves signedIn true; the result is returned as is
        // so the caller can show it.
        current.signedIn = current.signedIn || result.success;
        return result;
    }

    /** Reads the signed-in user's details; nothing to read while signed out. */
    public void loadUserInfo(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        if (data.isSignedIn()) {
            // Only the result's data is kept; its success flag is not checked.
            data.userInfo = data.client.getUserInfo().data;
        }
    }

    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Page 1 of size 20 asks for items 20..39; mode is passed through unchanged.
        return list(client(moduleId).getTopics(forumId, page * pageSize, last(page, pageSize), mode));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(client(moduleId).getSubscribedTopics(page * pageSize, last(page, pageSize)));
    }

    /** Reads the subscribed forums unless they are cached, and the forum tree that opening them needs. */
    public void refreshSubscribedForums(long moduleId) throws Exception {
        ForumData data = getForumData(moduleId);
        if (data.subscribedForums == null) {
            // Called only to load the forum tree; its null result is ignored.
            getForum(moduleId, null);
            // A refused read stores null, so the next call reads again.
            data.subscribedForums = list(data.client.getSubscribedForums());
        }
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Null until refreshSubscribedForums succeeds, and again after clearSubscriptionCache.
        return getForumData(moduleId).subscribedForums;
    }

    public void clearSubscriptionCache(long moduleId) {
        getForumData(moduleId).subscribedForums = null;
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        return list(client(moduleId).getParticipatedTopics(userName, page * pageSize, last(page, pageSize), userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(client(moduleId).getUnreadTopics(page * pageSize, last(page, pageSize)));
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return list(client(moduleId).getLatestTopics(page * pageSize, last(page, pageSize)));
    }

    public ForumClient.Result<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // Not paged; the whole Result goes back so the caller sees the success flag.
        return client(moduleId).getTopicsStartedBy(userName, userId);
    }

    public ForumClient.Result<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return client(moduleId).getTopicsRepliedBy(userName, userId);
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return list(client(moduleId).searchTopics(query, page * pageSize, last(page, pageSize)));
    }

    public ForumClient.ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return client(moduleId).subscribeTopic(topicId);
    }

    public ForumClient.ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return client(moduleId).unsubscribeTopic(topicId);
    }

    public ForumClient.Result<ConversationBox> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Kept as a Result rather than unwrapped, so the caller can tell a refusal from an empty
        // inbox.
        return client(moduleId).getConversations(page * pageSize, last(page, pageSize));
    }

    public ForumClient.ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        return client(moduleId).newTopic(forumId, subject, body);
    }

    public ForumClient.ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) throws Exception {
        return client(moduleId).newConversation(recipients, subject, body);
    }

    public ForumClient client(long moduleId) {
        // Goes through getForumData, so it also makes this module current.
        return getForumData(moduleId).client;
    }

    public static int last(int page, int pageSize) {
        // Inclusive last index: page 2 of size 20 gives 40 + 20 - 1 = 59, and page 0 gives 19.
        return page * pageSize + pageSize - 1;
    }

    public static <T> T list(ForumClient.Result<T> result) {
        // A refused result gives null even if it carries data.
        return result.success ? result.data : null;
    }
}
