/*
 * Stand-in for the forum server: the outside forum's XML-RPC mobile API.
 * Used by the tests, and started by hand with the command in the README.
 * Keeps its data in memory, loaded from stubs/forum-data.txt (format explained there).
 */
package forumserver;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServer {
    private static final String SIGN_IN = "Please sign in first.";
    private static final int ALL = Integer.MAX_VALUE;
    private static final Set<String> SIGNED_IN = Set.of("get_user_info", "get_subscribed_topic",
            "get_subscribed_forum", "get_unread_topic", "subscribe_topic", "unsubscribe_topic",
            "get_conversations", "new_topic", "new_conversation");

    private record User(String id, String name, String password, String avatar) {}

    private record Forum(String id, String parentId, String name, boolean subOnly,
            String description, String logo) {}

    private record Post(String authorId, Date time, String body) {}

    private record Topic(String id, String forumId, String authorId, String title,
            boolean sticky, boolean announcement, boolean closed, boolean deleted,
            int views, int likes, List<Post> posts) {}

    private record Conversation(String id, String authorId, List<String> participants,
            Date time, String title, String body) {}

    /**
     * All state lives only in these in-memory maps, loaded once from the data file; unlike a real
     * forum server, nothing written by new_topic, subscribe or new_conversation outlives the
     * process.
     */
    private final Map<String, Boolean> config = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    // user id -> topic ids / forum ids / read topic ids
    private final Map<String, Set<String>> topicSubs = new HashMap<>();
    private final Map<String, Set<String>> forumSubs = new HashMap<>();
    private final Map<String, Set<String>> readMarks = new HashMap<>();
    private WebServer web;

    public static ForumServer start(int port, String dataFile) throws Exception {
        ForumServer server = new ForumServer();
        server.load(Path.of(dataFile));
        server.web = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        server.web.getXmlRpcServer().setHandlerMapping(name -> request -> server.call(name, request));
        server.web.start();
        return server;
    }

    public int getPort() {
        return web.getPort();
    }

    public void stop() {
        web.shutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        String file = args.length > 1 ? args[1] : "stubs/forum-data.txt";
        ForumServer server = start(port, file);
        System.out.println("Forum stand-in serving http://localhost:" + server.getPort() + "/");
    }

    private void load(Path file) throws Exception {
        long started = System.currentTimeMillis();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "config" -> config.put(f[1], Boolean.parseBoolean(f[2]));
                case "user" -> users.put(f[1], new User(f[1], f[2], f[3], f[4]));
                case "forum" -> forums.put(f[1],
                        new Forum(f[1], f[2], f[3], Boolean.parseBoolean(f[4]), f[5], f[6]));
                case "topic" -> {
                    Topic t = new Topic(f[1], f[2], f[3], f[8], f[5].contains("S"), f[5].contains("A"),
                            f[5].contains("C"), f[5].contains("D"), Integer.parseInt(f[6]),
                            Integer.parseInt(f[7]), new ArrayList<>());
                    t.posts().add(new Post(f[3], ago(started, f[4]), f[9]));
                    topics.put(t.id(), t);
                }
                case "reply" -> topics.get(f[1]).posts().add(new Post(f[2], ago(started, f[3]), f[4]));
                case "subscribe_topic" -> set(topicSubs, f[1]).addAll(List.of(f[2].split(",")));
                case "subscribe_forum" -> set(forumSubs, f[1]).addAll(List.of(f[2].split(",")));
                case "read" -> set(readMarks, f[1]).addAll(List.of(f[2].split(",")));
                case "conversation" -> conversations.add(new Conversation(f[1], f[2],
                        List.of(f[3].split(",")), ago(started, f[4]), f[5], f[6]));
                default -> throw new IllegalArgumentException("Unknown record in " + file + ": " + line);
            }
        }
    }

    private synchronized Object call(String name, XmlRpcRequest r) throws XmlRpcException {
        XmlRpcHttpRequestConfig auth = (XmlRpcHttpRequestConfig) r.getConfig();
        User me = signIn(auth.getBasicUserName(), auth.getBasicPassword());
        if (me == null && SIGNED_IN.contains(name)) {
            return refuse(SIGN_IN);
        }
        return switch (name) {
            case "get_config" -> map("guest_search", setting("guest_search"), "unread", setting("unread"));
            case "login" -> {
                User u = signIn(arg(r, 0), arg(r, 1));
                yield u == null ? refuse("Wrong user name or password.") : userInfo(u);
            }
            case "get_user_info" -> userInfo(me);
            case "get_forum" -> forums.values().stream().map(f -> forumStruct(f, me)).toArray();
            case "get_topic" -> getTopic(me, arg(r, 0), num(r, 1), num(r, 2), arg(r, 3));
            case "get_subscribed_topic" ->
                    list(me, num(r, 0), num(r, 1), t -> set(topicSubs, me.id()).contains(t.id()));
            case "get_subscribed_forum" -> subscribedForums(me);
            case "get_participated_topic" ->
                    userList(me, arg(r, 0), arg(r, 3), num(r, 1), num(r, 2), (t, u) -> wrote(t, u, 0));
            case "get_unread_topic" -> list(me, num(r, 0), num(r, 1), t -> !t.deleted() && isUnread(t, me));
            case "get_latest_topic" -> list(me, num(r, 0), num(r, 1), t -> !t.deleted());
            case "get_user_topic" -> userList(me, arg(r, 0), arg(r, 1), 0, ALL,
                    (t, u) -> !t.deleted() && t.authorId().equals(u.id()));
            case "get_user_reply_topic" ->
                    userList(me, arg(r, 0), arg(r, 1), 0, ALL, (t, u) -> wrote(t, u, 1));
            case "search_topic" -> search(me, arg(r, 0), num(r, 1), num(r, 2));
            case "subscribe_topic" -> subscribe(me, arg(r, 0), true);
            case "unsubscribe_topic" -> subscribe(me, arg(r, 0), false);
            case "get_conversations" -> conversations(me, num(r, 0), num(r, 1));
            case "new_topic" -> newTopic(me, arg(r, 0), arg(r, 1), arg(r, 2));
            case "new_conversation" ->
                    newConversation(me, (Object[]) r.getParameter(0), arg(r, 1), arg(r, 2));
            default -> throw new XmlRpcNoSuchHandlerException("No such method: " + name);
        };
    }

    // The user with that name and password, else null (signed out).
    private User signIn(String name, String password) {
        User u = userByName(name);
        return u != null && u.password().equals(password) ? u : null;
    }

    // The user is found by id when one is given, else by name.
    private Object userList(User me, String name, String id, int start, int last,
            BiPredicate<Topic, User> which) {
        User u = id.isEmpty() ? userByName(name) : users.get(id);
        return u == null ? refuse("User not found.") : list(me, start, last, t -> which.test(t, u));
    }

    private Object getTopic(User me, String forumId, int start, int last, String mode) {
        String problem = forumProblem(forumId);
        if (problem != null) {
            return refuse(problem);
        }
        return list(me, start, last, t -> t.forumId().equals(forumId) && switch (mode) {
            case "TOP" -> t.sticky();
            case "ANN" -> t.announcement();
            default -> !t.sticky() && !t.announcement();
        });
    }

    private Object subscribedForums(User me) {
        Object[] found = forums.values().stream().filter(f -> set(forumSubs, me.id()).contains(f.id()))
                .map(f -> forumStruct(f, me)).toArray();
        return map("result", true, "total_forums_num", found.length, "forums", found);
    }

    private Object search(User me, String query, int start, int last) {
        if (me == null && !setting("guest_search")) {
            return refuse("Sign in to search.");
        }
        if (query.isBlank()) {
            return refuse("Enter something to search for.");
        }
        String q = query.toLowerCase(Locale.ROOT);
        return list(me, start, last, t -> !t.deleted() && (t.title().toLowerCase(Locale.ROOT).contains(q)
                || t.posts().stream().anyMatch(p -> p.body().toLowerCase(Locale.ROOT).contains(q))));
    }

    private Object subscribe(User me, String topicId, boolean on) {
        if (!topics.containsKey(topicId)) {
            return refuse("Topic not found.");
        }
        if (on) {
            set(topicSubs, me.id()).add(topicId);
        } else {
            set(topicSubs, me.id()).remove(topicId);
        }
        return map("result", true);
    }

    private Object conversations(User me, int start, int last) {
        List<Conversation> mine = conversations.stream().filter(c -> c.participants().contains(me.id()))
                .sorted((a, b) -> b.time().compareTo(a.time())).toList();
        List<Object> out = new ArrayList<>();
        for (Conversation c : page(mine, start, last)) {
            Map<String, Object> people = new HashMap<>();
            for (String id : c.participants()) {
                User u = users.get(id);
                people.put(id, map("username", bytes(u.name()), "icon_url", u.avatar()));
            }
            out.add(map("conv_id", c.id(), "conv_title", bytes(c.title()), "msg_author_id", c.authorId(),
                    "last_conv_time", c.time(), "participants", people));
        }
        return map("result", true, "conversation_count", mine.size(), "list", out.toArray());
    }

    private Object newTopic(User me, String forumId, String subject, String body) {
        String problem = forumProblem(forumId);
        if (problem != null) {
            return refuse(problem);
        }
        if (subject.isBlank() || body.isBlank()) {
            return refuse("Subject and message are required.");
        }
        String id = nextId(topics.keySet().stream());
        Topic t = new Topic(id, forumId, me.id(), subject, false, false, false, false, 0, 0,
                new ArrayList<>());
        t.posts().add(new Post(me.id(), new Date(), body));
        topics.put(id, t);
        // A post of one's own sets one's read mark.
        set(readMarks, me.id()).add(id);
        return map("result", true, "topic_id", id);
    }

    private Object newConversation(User me, Object[] to, String subject, String body) {
        if (to.length == 0 || subject.isBlank() || body.isBlank()) {
            return refuse("Recipients, subject and message are required.");
        }
        Set<String> people = new LinkedHashSet<>(List.of(me.id()));
        for (Object o : to) {
            User u = userByName(text(o));
            if (u == null) {
                return refuse("User not found: " + text(o));
            }
            people.add(u.id());
        }
        String id = nextId(conversations.stream().map(Conversation::id));
        conversations.add(new Conversation(id, me.id(), new ArrayList<>(people), new Date(), subject, body));
        return map("result", true, "conv_id", id);
    }

    // Topics matching the filter, newest last reply first, items start..last (inclusive).
    private Map<String, Object> list(User me, int start, int last, Predicate<Topic> which) {
        List<Topic> found = topics.values().stream().filter(which)
                .sorted((a, b) -> lastTime(b).compareTo(lastTime(a))).toList();
        Object[] page = page(found, start, last).stream().map(t -> topicStruct(t, me)).toArray();
        return map("result", true, "total_topic_num", found.size(), "topics", page);
    }

    private Map<String, Object> topicStruct(Topic t, User me) {
        User author = users.get(t.authorId());
        String body = t.posts().get(0).body();
        return map("topic_id", t.id(), "forum_id", t.forumId(),
                "forum_name", bytes(forums.get(t.forumId()).name()), "topic_title", bytes(t.title()),
                "topic_author_name", bytes(author.name()),
                "short_content", bytes(body.substring(0, Math.min(100, body.length()))),
                "topic_author_id", author.id(), "icon_url", author.avatar(),
                "post_time", t.posts().get(0).time(), "last_reply_time", lastTime(t),
                "reply_number", t.posts().size() - 1, "view_number", t.views(), "like_count", t.likes(),
                "is_subscribed", me != null && set(topicSubs, me.id()).contains(t.id()),
                "is_closed", t.closed(), "is_sticky", t.sticky(), "is_announcement", t.announcement(),
                "is_deleted", t.deleted(), "new_post", isUnread(t, me));
    }

    // new_post of a forum: some not-deleted topic directly in it is unread.
    private Map<String, Object> forumStruct(Forum f, User me) {
        boolean fresh = topics.values().stream()
                .anyMatch(t -> t.forumId().equals(f.id()) && !t.deleted() && isUnread(t, me));
        return map("forum_id", f.id(), "parent_id", f.parentId(), "forum_name", bytes(f.name()),
                "description", bytes(f.description()), "logo_url", f.logo(), "sub_only", f.subOnly(),
                "new_post", fresh);
    }

    private Map<String, Object> userInfo(User u) {
        return map("result", true, "user_id", u.id(), "username", bytes(u.name()), "icon_url", u.avatar());
    }

    private String forumProblem(String forumId) {
        Forum f = forums.get(forumId);
        if (f == null) {
            return "This forum does not exist.";
        }
        return f.subOnly() ? "This forum holds only sub-forums." : null;
    }

    private boolean isUnread(Topic t, User me) {
        return me != null && !set(readMarks, me.id()).contains(t.id());
    }

    private static boolean wrote(Topic t, User u, int fromPost) {
        return t.posts().stream().skip(fromPost).anyMatch(p -> p.authorId().equals(u.id()));
    }

    private static Date lastTime(Topic t) {
        return t.posts().stream().map(Post::time).max(Date::compareTo).orElseThrow();
    }

    private User userByName(String name) {
        return users.values().stream().filter(u -> u.name().equals(name)).findFirst().orElse(null);
    }

    private boolean setting(String name) {
        return config.getOrDefault(name, false);
    }

    private static Set<String> set(Map<String, Set<String>> byUser, String userId) {
        return byUser.computeIfAbsent(userId, k -> new HashSet<>());
    }

    private static <T> List<T> page(List<T> items, int start, int last) {
        int from = Math.max(0, start);
        int to = (int) Math.min(items.size(), last + 1L);
        return from < to ? items.subList(from, to) : List.of();
    }

    private static String nextId(Stream<String> ids) {
        return String.valueOf(ids.mapToInt(Integer::parseInt).max().orElse(0) + 1);
    }

    private static Date ago(long started, String minutes) {
        return new Date(started - Long.parseLong(minutes) * 60_000L);
    }

    private static Map<String, Object> refuse(String text) {
        return map("result", false, "result_text", bytes(text));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    // Base64 text arrives as byte[]; ids as String.
    private static String text(Object o) {
        return o instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : String.valueOf(o);
    }

    private static String arg(XmlRpcRequest r, int i) {
        return text(r.getParameter(i));
    }

    private static int num(XmlRpcRequest r, int i) {
        return (Integer) r.getParameter(i);
    }
}
