/*
 * Wraps one forum's XML-RPC endpoint and turns its answers into the app's model objects. Each
 * request goes through call, which hands the method name and parameters to the shared
 * XmlRpcClient. The answer is then cast by struct and read by result, action, topics, topic or
 * forums. Strings go out as UTF-8 bytes from bytes, and text reads them back whether they arrive
 * as byte[] or String. Every call uses the same config object, so credentials set by a successful
 * login apply to all later requests from this client.
 */
package api;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import model.Conversation;
import model.ConversationBox;
import model.Forum;
import model.ForumData;
import model.Topic;

/**
 * Client of a forum's XML-RPC mobile API. Text travels as base64 (byte[]); after a good login the
 * user's name and password go with every call as HTTP Basic auth. Paging is by first and last index.
 * A refusal comes back as a result with success false and the server's message; a failed connection
 * throws.
 */
public class ForumClient {
    /**
     * Outcome of a query: success mirrors the answer's "result" flag and message its
     * "result_text". Callers must check success before reading data, which is filled only on
     * success.
     */
    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }

    /**
     * Outcome of a request that returns no data, built by action from the same two fields as
     * Result.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    public final XmlRpcClient client = new XmlRpcClient();
    /**
     * Shared by every call; login writes the Basic auth credentials here, so this client must be
     * kept for later calls to be authenticated.
     */
    public final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

    public ForumClient(String forumUrl) throws MalformedURLException {
        // The forum address is a plain prefix, so it must end with a slash: a base of "site/"
        // gives "site/rpc". A string that is not a URL throws MalformedURLException.
        config.setServerURL(new URL(forumUrl + "rpc"));
        client.setConfig(config);
    }

    /** The topic's web page on the forum's site. */
    public static String getTopicUrl(ForumData forumData, String topicId, String title, String forumId, boolean announcement) {
        // Lower-cases the title and turns each run of characters outside a-z and 0-9 into one
        // hyphen. For example, "Hello, World!" becomes "hello-world-". A null title gives an empty
        // slug, so the link ends in "-".
        String slug = title == null ? "" : title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        // forumData.url is also a prefix; forum 5 and topic 42 give url + "forum/5/topic/42-" +
        // slug, or "/announcement/" in place of "/topic/".
        return forumData.url + "forum/" + forumId + (announcement ? "/announcement/" : "/topic/") + topicId + "-" + slug;
    }

    public Map<String, Object> getConfig() throws XmlRpcException {
        // Returns the raw struct; no result flag is read.
        return struct(call("get_config"));
    }

    public ActionResult login(String userName, String password) throws XmlRpcException {
        // Credentials are stored only after the server accepts them, so a refused login leaves any
        // earlier ones in place.
        ActionResult result = action(call("login", bytes(userName), bytes(password)));
        if (result.success) {
            config.setBasicUserName(userName);
            config.setBasicPassword(password);
        }
        return result;
    }

    public Result<Map<String, Object>> getUserInfo() throws XmlRpcException {
        // The same struct carries the status fields and the user's fields, so the whole map
        // becomes data on success.
        Map<String, Object> answer = struct(call("get_user_info"));
        Result<Map<String, Object>> result = result(answer);
        result.data = result.success ? answer : null;
        return result;
    }

    public List<Forum> getForums() throws XmlRpcException {
        // get_forum answers with a bare array, not a status struct, so no success flag is checked
        // and any other answer throws ClassCastException.
        return forums((Object[]) call("get_forum"));
    }

    public Result<List<Topic>> getTopics(String forumId, int start, int last, String mode) throws XmlRpcException {
        return topics(call("get_topic", forumId, start, last, mode));
    }

    public Result<List<Topic>> getSubscribedTopics(int start, int last) throws XmlRpcException {
        return topics(call("get_subscribed_topic", start, last));
    }

    public Result<List<Forum>> getSubscribedForums() throws XmlRpcException {
        Map<String, Object> answer = struct(call("get_subscribed_forum"));
        Result<List<Forum>> result = result(answer);
        if (result.success) {
            // On success the forum entries sit under "forums" in the status struct and are mapped
            // like get_forum's.
            result.data = forums((Object[]) answer.get("forums"));
        }
        return result;
    }

    public Result<List<Topic>> getParticipatedTopics(String userName, int start, int last, String userId) throws XmlRpcException {
        // The name travels as base64 and the id as a plain string.
        return topics(call("get_participated_topic", bytes(userName), start, last, text(userId)));
    }

    public Result<List<Topic>> getUnreadTopics(int start, int last) throws XmlRpcException {
        return topics(call("get_unread_topic", start, last));
    }

    public Result<List<Topic>> getLatestTopics(int start, int last) throws XmlRpcException {
        return topics(call("get_latest_topic", start, last));
    }

    public Result<List<Topic>> getTopicsStartedBy(String userName, String userId) throws XmlRpcException {
        return topics(call("get_user_topic", bytes(userName), text(userId)));
    }

    public Result<List<Topic>> getTopicsRepliedBy(String userName, String userId) throws XmlRpcException {
        return topics(call("get_user_reply_topic", bytes(userName), text(userId)));
    }

    public Result<List<Topic>> searchTopics(String query, int start, int last) throws XmlRpcException {
        return topics(call("search_topic", bytes(query), start, last));
    }

    public ActionResult subscribeTopic(String topicId) throws XmlRpcException {
        return action(call("subscribe_topic", topicId));
    }

    public ActionResult unsubscribeTopic(String topicId) throws XmlRpcException {
        return action(call("unsubscribe_topic", topicId));
    }

    public Result<ConversationBox> getConversations(int start, int last) throws XmlRpcException {
        Map<String, Object> answer = struct(call("get_conversations", start, last));
        Result<ConversationBox> result = result(answer);
        if (result.success) {
            result.data = new ConversationBox();
            result.data.conversations = new ArrayList<Conversation>();
            // A successful answer is expected to carry the array "list", each entry a struct.
            for (Object item : (Object[]) answer.get("list")) {
                Map<String, Object> map = struct(item);
                Conversation conversation = new Conversation();
                conversation.conversationId = (String) map.get("conv_id");
                conversation.title = text(map.get("conv_title"));
                conversation.authorId = (String) map.get("msg_author_id");
                // XML-RPC dateTime values come back from the library as java.util.Date;
                // participants stays a raw struct.
                conversation.timestamp = (Date) map.get("last_conv_time");
                conversation.participants = struct(map.get("participants"));
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    public ActionResult newTopic(String forumId, String subject, String body) throws XmlRpcException {
        // The forum id goes as a plain string, subject and body as base64.
        return action(call("new_topic", text(forumId), bytes(subject), bytes(body)));
    }

    public ActionResult newConversation(String[] recipients, String subject, String body) throws XmlRpcException {
        // Each recipient is encoded on its own, and the names go as one XML-RPC array of base64
        // values.
        Object[] names = new Object[recipients.length];
        for (int i = 0; i < recipients.length; i++) {
            names[i] = bytes(recipients[i]);
        }
        return action(call("new_conversation", names, bytes(subject), bytes(body)));
    }

    public Object call(String method, Object... params) throws XmlRpcException {
        // The library throws XmlRpcException for transport failures and server faults; a refusal
        // comes back as an ordinary struct that result reads.
        return client.execute(method, params);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> struct(Object answer) {
        // Unchecked cast: a non-struct answer throws ClassCastException when first used as a map,
        // and null stays null.
        return (Map<String, Object>) answer;
    }

    public static byte[] bytes(String text) {
        // Runs through text first, so a null string becomes an empty byte array.
        return text(text).getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 text as a String; a null String as "", since XML-RPC has no null. */
    public static String text(Object value) {
        // Base64 values come back from the library as byte[] and are decoded as UTF-8; any other
        // non-String value throws in the cast below.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? "" : (String) value;
    }

    public static <T> Result<T> result(Map<String, Object> answer) {
        Result<T> result = new Result<T>();
        // Only Boolean.TRUE counts: a missing key, 1 or "true" all read as failure.
        result.success = Boolean.TRUE.equals(answer.get("result"));
        // A present but empty key gives "" and an absent one null; ForumActionTask shows the
        // standard message only for null.
        result.message = answer.containsKey("result_text") ? text(answer.get("result_text")) : null;
        return result;
    }

    public static ActionResult action(Object answer) {
        // The type argument is Void because only success and message are copied.
        Result<Void> result = result(struct(answer));
        ActionResult action = new ActionResult();
        action.success = result.success;
        action.message = result.message;
        return action;
    }

    public static Result<List<Topic>> topics(Object answer) {
        Map<String, Object> map = struct(answer);
        Result<List<Topic>> result = result(map);
        if (result.success) {
            result.data = new ArrayList<Topic>();
            // On success each element of "topics" is a struct mapped by topic.
            for (Object item : (Object[]) map.get("topics")) {
                result.data.add(topic(struct(item)));
            }
        }
        return result;
    }

    public static Topic topic(Map<String, Object> map) {
        Topic topic = new Topic();
        topic.topicId = (String) map.get("topic_id");
        topic.forumId = (String) map.get("forum_id");
        // Ids and the avatar link are plain strings; title, author and excerpt arrive as base64.
        topic.title = text(map.get("topic_title"));
        topic.authorName = text(map.get("topic_author_name"));
        topic.shortContent = text(map.get("short_content"));
        topic.avatarUrl = (String) map.get("icon_url");
        topic.postTime = (Date) map.get("post_time");
        topic.lastReplyTime = (Date) map.get("last_reply_time");
        // Counts default to 0 when absent or not an Integer.
        topic.replyCount = number(map, "reply_number");
        topic.viewCount = number(map, "view_number");
        topic.likeCount = number(map, "like_count");
        // Flags default to false when absent.
        topic.subscribed = flag(map, "is_subscribed");
        topic.closed = flag(map, "is_closed");
        topic.sticky = flag(map, "is_sticky");
        topic.announcement = flag(map, "is_announcement");
        topic.deleted = flag(map, "is_deleted");
        topic.hasNewPost = flag(map, "new_post");
        return topic;
    }

    public static List<Forum> forums(Object[] answer) {
        List<Forum> forums = new ArrayList<Forum>();
        // The answer is a flat list; the tree is kept only through each entry's parentId.
        for (Object item : answer) {
            Map<String, Object> map = struct(item);
            Forum forum = new Forum();
            forum.id = (String) map.get("forum_id");
            forum.parentId = (String) map.get("parent_id");
            forum.name = text(map.get("forum_name"));
            forum.description = text(map.get("description"));
            forum.logoUrl = (String) map.get("logo_url");
            forum.subOnly = flag(map, "sub_only");
            forum.hasNewPost = flag(map, "new_post");
            forums.add(forum);
        }
        return forums;
    }

    public static boolean flag(Map<String, Object> map, String key) {
        // Only Boolean.TRUE gives true, so a missing key or a value such as 1 reads as false.
        return Boolean.TRUE.equals(map.get(key));
    }

    public static int number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // An XML-RPC int arrives as Integer; anything else, such as a count sent as a string,
        // reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }
}
