// A stand-in for the chat server, for the tests and the start: it keeps conversations and messages
// in memory and answers, over HTTP on loopback, the messages API that app.api.ChatApiImpl calls and
// the chat API of the app's tasks and session (sessions, starting, transferring and ending chats,
// form answers, drafts, feedback, tickets, transcripts, visitors, bot triggers, the app's chat config).
// Each session gets the events the changes of its visitor's conversations make, by a long-poll GET.
// A transcript is not mailed: the mail is written as a file into the outbox folder.
// Tests set up what the real server would hold (departments, settings, a conversation open for a
// visitor, operator messages, a closed conversation) through its public methods; main starts it on its own.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServerStub {

    // Error codes of {"error": {"code": n, "message": "..."}}.
    /** A message the request names is not on the server, or a new message's id is there already. */
    public static final int MESSAGES_OUT_OF_SYNC = 1001;
    /** The conversation is closed. */
    public static final int CONVERSATION_UNAVAILABLE = 1002;
    /** No such conversation (for this screen name, chat id or zldt). */
    public static final int CONVERSATION_INVALID = 1003;
    /** A parameter is missing or malformed. */
    public static final int BAD_REQUEST = 400;
    /** No such path. */
    public static final int NOT_FOUND = 404;

    // Chat statuses, as the app numbers them.
    static final int WAITING = 1;
    static final int OPEN = 2;
    static final int MISSED = 3;
    static final int ENDED = 4;

    /** The estimated wait, in seconds, for each chat ahead in a department's queue. */
    static final int QUEUE_WAIT_PER_POSITION = 60;

    public static final class Conversation {
        public final String id;
        public final String chatId;
        public final String screenName;
        public final String visitorId;
        public final String visitorName;
        public final String zldt;
        private boolean closed;
        private long lastModifiedTime;
        private final List<Message> messages = new ArrayList<>();
        // The app's chat status: 1 waiting in its department's queue, 2 open, 3 missed, 4 ended.
        private int status = OPEN;
        private String departmentId;
        private String question;
        private long queueStartTime;
        private String draft;
        private Integer rating;
        private String feedback;
        private String ticketId;
        private String attenderId;
        private String attenderName;
        private final JsonArray form = new JsonArray();

        private Conversation(String id, String chatId, String screenName, String visitorId, String visitorName) {
            this.id = id;
            this.chatId = chatId;
            this.screenName = screenName;
            this.visitorId = visitorId;
            this.visitorName = visitorName;
            this.zldt = UUID.randomUUID().toString();
        }
    }

    public record Department(String id, String name, boolean available) { }

    /** A stored message; its fields are what GET /messages sends. */
    public static final class Message {
        public String messageId;
        public String clientMessageId;
        public String conversationId;
        public String chatId;
        public long sequenceId;
        public long serverTime;
        public long lastModifiedTime;
        public String messageType;
        public String content;
        public String sender;
        public String displayName;
        public Attachment attachment;
        public String replyTo;
        public String respondedMessage;
        public boolean isRead;
        public boolean isDeleted;
        public JsonObject meta;

        private Message copy() {
            Message m = new Message();
            m.messageId = messageId;
            m.clientMessageId = clientMessageId;
            m.conversationId = conversationId;
            m.chatId = chatId;
            m.sequenceId = sequenceId;
            m.serverTime = serverTime;
            m.lastModifiedTime = lastModifiedTime;
            m.messageType = messageType;
            m.content = content;
            m.sender = sender;
            m.displayName = displayName;
            m.attachment = attachment;
            m.replyTo = replyTo;
            m.respondedMessage = respondedMessage;
            m.isRead = isRead;
            m.isDeleted = isDeleted;
            m.meta = meta;
            return m;
        }
    }

    public static final class Attachment {
        public final String fileName;
        public final String type;
        public final long size;
        public final transient byte[] bytes;

        private Attachment(String fileName, String type, byte[] bytes) {
            this.fileName = fileName;
            this.type = type;
            this.size = bytes.length;
            this.bytes = bytes;
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private record Part(String fileName, byte[] bytes) {
        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> payloads = new HashMap<>();
    private final Map<String, Department> departments = new LinkedHashMap<>();
    private final JsonObject settings = new JsonObject();
    private final Map<String, String> sessions = new HashMap<>();
    // Each session's events, oldest first.
    private final Map<String, List<JsonObject>> events = new HashMap<>();
    private final Map<String, JsonObject> visitors = new HashMap<>();
    private final Map<String, JsonObject> triggers = new HashMap<>();
    private final Path outbox;
    private long lastTime;

    private ChatServerStub(int port, Path outbox) throws IOException {
        this.outbox = Files.createDirectories(outbox);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on the loopback port given, or on a free one for 0; transcripts go to a new temporary outbox. */
    public static ChatServerStub start(int port) throws IOException {
        return new ChatServerStub(port, Files.createTempDirectory("chat-outbox"));
    }

    /** Starts the server on the loopback port given (0: a free one), writing transcript mails into outbox. */
    public static ChatServerStub start(int port, Path outbox) throws IOException {
        return new ChatServerStub(port, outbox);
    }

    // Arguments: [port [outbox]]; by default 8080 and the folder outbox in the working directory.
    public static void main(String[] args) throws IOException {
        ChatServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "outbox"));
        stub.addDepartment("1", "General", true);
        System.out.println("Chat server stand-in at " + stub.url() + " (set chat.server.url to it), outbox " + stub.outbox().toAbsolutePath());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for the app's chat.server.url setting. */
    public String url() {
        return "http://localhost:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // In-process set-up, as the endpoints that start chats would leave the server.

    public synchronized Conversation openConversation(String screenName, String visitorId, String visitorName) {
        int n = conversations.size() + 1;
        Conversation c = new Conversation("conv" + n, "chat" + n, screenName, visitorId, visitorName);
        conversations.put(c.id, c);
        if (visitorName != null) visitor(visitorId).addProperty("VisitorName", visitorName);
        return c;
    }

    /** A department chats can be started in and transferred to; an unavailable one still queues them. */
    public synchronized void addDepartment(String id, String name, boolean available) {
        departments.put(id, new Department(id, name, available));
    }

    /** A setting of the chat config that GET /apps/{appId}/config serves. */
    public synchronized void setting(String name, Object value) {
        settings.add(name, gson.toJsonTree(value));
    }

    public synchronized Message addOperatorMessage(String conversationId, String operatorId, String operatorName, String text) {
        Conversation c = conversation(conversationId);
        return add(c, null, "text", text, operatorId, operatorName, null).copy();
    }

    /** A bot's message (its sender id starts with $) with the bot's meta, e.g. the hand-off it offers. */
    public synchronized Message addBotMessage(String conversationId, String botId, String botName, String text, JsonObject meta) {
        Message m = add(conversation(conversationId), null, "text", text, "$" + botId, botName, null);
        m.meta = meta;
        return m.copy();
    }

    /** A bot's message of the given type, e.g. widget_file_upload: an input card asking for the files its meta names. */
    public synchronized Message addBotMessage(String conversationId, String botId, String botName, String type, String text, JsonObject meta) {
        Message m = add(conversation(conversationId), null, type, text, "$" + botId, botName, null);
        m.meta = meta;
        return m.copy();
    }

    /** The chat waits in the department's queue, as when it was started there. */
    public synchronized void queueChat(String conversationId, String departmentId) {
        queue(conversation(conversationId), departments.get(departmentId), "queued");
    }

    /** An operator, or a bot (its id starts with $), takes the chat: it leaves its queue and is open with them. */
    public synchronized void acceptChat(String conversationId, String operatorId, String operatorName) {
        Conversation c = conversation(conversationId);
        c.status = OPEN;
        c.attenderId = operatorId;
        c.attenderName = operatorName;
        event(c, "accepted", null);
    }

    public synchronized void closeConversation(String conversationId) {
        end(conversation(conversationId), "closed");
    }

    /** Copies of every message of the conversation, deleted ones included. */
    public synchronized List<Message> messages(String conversationId) {
        return conversation(conversationId).messages.stream().map(Message::copy).toList();
    }

    /** The payloads pushed under the app id, each {"type", "data", "time"}. */
    public synchronized List<JsonObject> payloads(String appId) {
        return payloads.getOrDefault(appId, List.of()).stream().map(JsonObject::deepCopy).toList();
    }

    /** The chat as the chat endpoints answer it, with its draft, rating, feedback and form answers. */
    public synchronized JsonObject chat(String chatId) {
        return chatJson(conversations.values().stream()
            .filter(it -> it.chatId.equals(chatId))
            .findFirst()
            .orElseThrow(() -> invalid("No conversation for chat " + chatId)));
    }

    /** The folder the transcript mails are written into, one file each. */
    public Path outbox() {
        return outbox;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        int status = 200;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            synchronized (this) {
                reply = route(exchange, exchange.getRequestMethod(), path, query, body);
            }
        } catch (Failure f) {
            status = f.status;
            reply = error(f.code, f.getMessage());
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
            status = 400;
            reply = error(BAD_REQUEST, String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    private JsonObject route(HttpExchange exchange, String method, List<String> p, Map<String, String> query, byte[] body) {
        int n = p.size();
        if (n == 3 && p.get(0).equals("apps") && p.get(2).equals("payloads") && method.equals("POST")) {
            return pushPayload(p.get(1), body);
        }
        if (n == 3 && p.get(0).equals("apps") && p.get(2).equals("config") && method.equals("GET")) {
            return config(p.get(1));
        }
        if (n == 2 && p.get(1).equals("sessions") && method.equals("POST")) return openSession(p.get(0), json(body));
        if (n == 5 && p.get(1).equals("sessions") && p.get(3).equals("events") && method.equals("GET")) {
            return events(p.get(2), Integer.parseInt(p.get(4)));
        }
        if (n == 2 && p.get(1).equals("chats") && method.equals("POST")) return startChat(p.get(0), json(body));
        if (n == 4 && p.get(1).equals("chats")) {
            Conversation c = byChat(p.get(0), p.get(2));
            String call = method + " " + p.get(3);
            switch (call) {
                case "POST question": return postQuestion(c, json(body));
                case "POST actions": return chatAction(c, json(body));
                case "POST end": return endChat(c);
                case "POST transcript": return emailTranscript(c, json(body));
                case "POST feedback": return feedback(c, json(body));
                case "POST ticket": return ticket(c);
                case "PUT draft": return draft(c, json(body));
                default: break;
            }
        }
        if (n >= 3 && p.get(1).equals("visitors")) {
            if (n == 3 && method.equals("GET")) return data(visitor(p.get(2)).deepCopy());
            if (n == 4 && p.get(3).equals("details") && method.equals("PUT")) return visitorDetail(p.get(2), json(body));
            if (n == 4 && p.get(3).equals("waiting-time-ended") && method.equals("POST")) return waitingTimeEnded(p.get(0), p.get(2));
        }
        if (n == 4 && p.get(1).equals("bots") && p.get(3).equals("actions") && method.equals("PUT")) {
            return trigger(p.get(2), json(body));
        }
        if (n == 2 && p.get(1).equals("messages") && method.equals("GET")) {
            String zldt = required(query.get("zldt"), "zldt");
            Conversation c = conversations.values().stream()
                .filter(it -> it.screenName.equals(p.get(0)) && it.zldt.equals(zldt))
                .findFirst()
                .orElseThrow(() -> invalid("No conversation for this zldt"));
            List<Message> live = live(c);
            return page(exchange, c, live, false);
        }
        if (n >= 4 && p.get(1).equals("conversations") && p.get(3).equals("messages")) {
            Conversation c = conversations.get(p.get(2));
            if (c == null || !c.screenName.equals(p.get(0))) throw invalid("No conversation " + p.get(2));
            if (n == 4 && method.equals("GET")) return messages(exchange, c, query);
            if (n == 4 && method.equals("POST")) return send(c, multipart(exchange, body));
            if (n == 5 && p.get(4).equals("batch") && method.equals("POST")) return sendBatch(c, multipart(exchange, body));
        }
        if (n >= 5 && p.get(1).equals("chats") && p.get(3).equals("messages")) {
            Conversation c = byChat(p.get(0), p.get(2));
            if (n == 5 && method.equals("DELETE")) {
                open(c);
                Message m = find(c, p.get(4));
                m.isDeleted = true;
                m.content = null;
                m.attachment = null;
                modified(c, m);
                return data(gson.toJsonTree(m));
            }
            if (n == 6 && p.get(5).equals("read") && method.equals("PUT")) {
                Message m = find(c, p.get(4));
                m.isRead = true;
                modified(c, m);
                return data(gson.toJsonTree(m));
            }
        }
        throw new Failure(404, NOT_FOUND, "No such request: " + method + " /" + String.join("/", p));
    }

    // GET messages: paging by limit, times, direction and message id, or the modified messages.
    private JsonObject messages(HttpExchange exchange, Conversation c, Map<String, String> q) {
        int limit = Integer.parseInt(required(q.get("limit"), "limit"));
        Long from = q.containsKey("fromTime") ? Long.valueOf(q.get("fromTime")) : null;
        Long to = q.containsKey("toTime") ? Long.valueOf(q.get("toTime")) : null;
        boolean bottom = "bottom".equals(q.get("direction"));
        List<Message> live = live(c);
        if (q.containsKey("lastMessageTime")) {
            // The messages modified (edited, deleted, read) after lastMessageTime, oldest change first.
            long since = Long.parseLong(q.get("lastMessageTime"));
            List<Message> changed = c.messages.stream()
                .filter(m -> m.lastModifiedTime > since)
                .sorted(Comparator.comparingLong(m -> m.lastModifiedTime))
                .toList();
            return page(exchange, c, changed.subList(0, Math.min(limit, changed.size())), changed.size() > limit);
        }
        if (q.containsKey("messageId")) {
            // From that message downwards (bottom) or upwards, the message included.
            int at = live.indexOf(find(c, q.get("messageId")));
            if (bottom) {
                return page(exchange, c, live.subList(at, Math.min(at + limit, live.size())), at + limit < live.size());
            }
            int start = Math.max(0, at + 1 - limit);
            return page(exchange, c, reversed(live.subList(start, at + 1)), start > 0);
        }
        if (bottom) {
            // After fromTime, oldest first: more means newer messages remain. Without fromTime the
            // latest page: more means older messages remain.
            List<Message> window = live.stream()
                .filter(m -> (from == null || m.serverTime > from) && (to == null || m.serverTime < to))
                .toList();
            int size = window.size();
            List<Message> page = from != null
                ? window.subList(0, Math.min(limit, size))
                : window.subList(Math.max(0, size - limit), size);
            return page(exchange, c, page, size > limit);
        }
        // Upwards: the messages before toTime (or fromTime), newest first; more means older ones remain.
        Long upper = to != null ? to : from;
        List<Message> window = live.stream().filter(m -> upper == null || m.serverTime < upper).toList();
        int size = window.size();
        return page(exchange, c, reversed(window.subList(Math.max(0, size - limit), size)), size > limit);
    }

    private JsonObject page(HttpExchange exchange, Conversation c, List<Message> messages, boolean more) {
        if (c.lastModifiedTime > 0) {
            exchange.getResponseHeaders().set("message_last_modified_time", String.valueOf(c.lastModifiedTime));
        }
        JsonObject body = data(gson.toJsonTree(messages));
        body.addProperty("moreDataAvailable", more);
        return body;
    }

    // POST messages: a new message, a reply (isReply, uniqueId) or an edit (isEdit, uniqueId).
    private JsonObject send(Conversation c, Map<String, List<Part>> form) {
        open(c);
        if ("true".equals(field(form, "isEdit"))) {
            Message m = find(c, required(field(form, "uniqueId"), "uniqueId"));
            m.content = field(form, "content");
            modified(c, m);
            return data(gson.toJsonTree(m));
        }
        String clientId = required(field(form, "messageId"), "messageId");
        Message replied = "true".equals(field(form, "isReply")) ? find(c, required(field(form, "uniqueId"), "uniqueId")) : null;
        assertNew(c, clientId);
        List<Part> files = form.getOrDefault("file", List.of());
        Attachment attachment = null;
        if (!files.isEmpty()) {
            String name = field(form, "fileName");
            attachment = new Attachment(name != null ? name : files.get(0).fileName(), field(form, "attachmentType"), files.get(0).bytes());
        }
        String visitorId = field(form, "visitorId");
        Message m = add(
            c, clientId, type(attachment, field(form, "uploadType")), field(form, "content"),
            visitorId != null ? visitorId : c.visitorId, c.visitorName, attachment
        );
        if (replied != null) m.replyTo = replied.messageId;
        m.respondedMessage = field(form, "respondedMessage");
        return data(gson.toJsonTree(m));
    }

    // POST messages/batch: several messages at once, file_<i> belonging to messageIds[i].
    private JsonObject sendBatch(Conversation c, Map<String, List<Part>> form) {
        open(c);
        TypeToken<List<String>> strings = new TypeToken<>() { };
        List<String> ids = gson.fromJson(required(field(form, "messageIds"), "messageIds"), strings.getType());
        List<String> names = gson.fromJson(field(form, "fileNames"), strings.getType());
        List<String> types = gson.fromJson(field(form, "fileTypes"), strings.getType());
        for (String id : ids) assertNew(c, id);
        JsonArray sent = new JsonArray();
        for (int i = 0; i < ids.size(); i++) {
            List<Part> file = form.get("file_" + i);
            Attachment attachment = null;
            if (file != null) {
                String name = names != null && i < names.size() && !names.get(i).isEmpty() ? names.get(i) : file.get(0).fileName();
                attachment = new Attachment(name, types != null && i < types.size() ? types.get(i) : null, file.get(0).bytes());
            }
            sent.add(gson.toJsonTree(add(c, ids.get(i), type(attachment, null), null, c.visitorId, c.visitorName, attachment)));
        }
        return data(sent);
    }

    private JsonObject pushPayload(String appId, byte[] body) {
        JsonObject payload = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        payload.addProperty("time", nextTime());
        payloads.computeIfAbsent(appId, k -> new ArrayList<>()).add(payload);
        return data(payload.deepCopy());
    }

    // Chats, sessions, visitors, bot triggers and config

    // POST sessions {visitorId}: a session for the visitor (a new visitor when none is given) and
    // the visitor's current chat.
    private JsonObject openSession(String screenName, JsonObject body) {
        String visitorId = str(body, "visitorId");
        if (visitorId == null) visitorId = newVisitorId();
        visitor(visitorId);
        String sessionId = "session" + (sessions.size() + 1);
        sessions.put(sessionId, visitorId);
        events.put(sessionId, new ArrayList<>());
        String vid = visitorId;
        Conversation current = conversations.values().stream()
            .filter(it -> it.screenName.equals(screenName) && vid.equals(it.visitorId) && !it.closed)
            .reduce((first, second) -> second)
            .orElse(null);
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", sessionId);
        session.addProperty("visitorId", visitorId);
        session.addProperty("serverTime", nextTime());
        session.addProperty("chatAvailable", departments.values().stream().anyMatch(Department::available));
        session.addProperty("currentChatId", current != null ? current.chatId : null);
        session.addProperty("queueStartTime", current != null ? current.queueStartTime : 0L);
        return data(session);
    }

    // GET sessions/{sessionId}/events/{after}: the session's events after the first `after` of them,
    // oldest first. A long poll: it waits up to 20 s for one, else answers none.
    private JsonObject events(String sessionId, int after) {
        List<JsonObject> list = events.get(sessionId);
        if (list == null) throw new Failure(404, NOT_FOUND, "No session " + sessionId);
        long end = System.currentTimeMillis() + 20_000;
        try {
            for (long left = 20_000; list.size() <= after && left > 0; left = end - System.currentTimeMillis()) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonArray answer = new JsonArray();
        list.stream().skip(after).forEach(answer::add);
        return data(answer);
    }

    // A change of the conversation, as an event {type, chat, messageId, clientMessageId} for each session
    // of its visitor: the chat as it now is, with the ids of the message that made it, if one did.
    private void event(Conversation c, String type, Message m) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("chat", chatJson(c));
        if (m != null) {
            event.addProperty("messageId", m.messageId);
            event.addProperty("clientMessageId", m.clientMessageId);
        }
        sessions.forEach((id, visitorId) -> {
            if (visitorId.equals(c.visitorId)) events.get(id).add(event);
        });
        notifyAll();
    }

    // POST chats {question, visitorId, department, chid}: the chat waits in the department's queue
    // with its question as the first message. A chid the server holds (and not closed) is started
    // in place; any other (e.g. "temp_chid") gives a new conversation.
    private JsonObject startChat(String screenName, JsonObject body) {
        String question = required(str(body, "question"), "question");
        Department department = department(required(str(body, "department"), "department"));
        String chid = str(body, "chid");
        Conversation c = conversations.values().stream()
            .filter(it -> it.screenName.equals(screenName) && it.chatId.equals(chid) && !it.closed)
            .findFirst()
            .orElse(null);
        if (c == null) {
            String visitorId = str(body, "visitorId");
            if (visitorId == null) visitorId = newVisitorId();
            JsonElement name = visitor(visitorId).get("VisitorName");
            c = openConversation(screenName, visitorId, name != null ? name.getAsString() : null);
        }
        c.question = question;
        queue(c, department, "queued");
        add(c, null, "question", question, c.visitorId, c.visitorName, null);
        return data(chatJson(c));
    }

    // POST question {question, questionTime, convId}: the visitor's question in the chat; a closed
    // chat is reopened into its department's queue. questionTime is the client's id of the message.
    private JsonObject postQuestion(Conversation c, JsonObject body) {
        String question = required(str(body, "question"), "question");
        String clientId = str(body, "questionTime");
        if (clientId != null && !clientId.isEmpty()) assertNew(c, clientId);
        if (c.closed) {
            c.closed = false;
            queue(c, c.departmentId != null ? departments.get(c.departmentId) : null, "queued");
        }
        c.question = question;
        add(c, clientId == null || clientId.isEmpty() ? null : clientId, "question", question, c.visitorId, c.visitorName, null);
        return data(chatJson(c));
    }

    // POST actions {text, messageId, avuid, params}: an answer in the chat's form, kept as a visitor
    // message. params {"type": "skip", "value"} skips the question. An answer naming a department
    // other than the chat's transfers the chat into that department's queue.
    private JsonObject chatAction(Conversation c, JsonObject body) {
        open(c);
        String messageId = required(str(body, "messageId"), "messageId");
        String text = str(body, "text");
        JsonObject params = body.has("params") && body.get("params").isJsonObject() ? body.getAsJsonObject("params") : new JsonObject();
        boolean skip = "skip".equals(str(params, "type"));
        assertNew(c, messageId);
        String content = skip && str(params, "value") != null ? str(params, "value") : text;
        add(c, messageId, "text", content, c.visitorId, c.visitorName, null);
        JsonObject answer = new JsonObject();
        answer.addProperty("messageId", messageId);
        answer.addProperty("type", skip ? "skip" : "answer");
        answer.addProperty("value", content);
        c.form.add(answer);
        Department department = skip || text == null ? null : departments.values().stream()
            .filter(d -> d.name().equals(text))
            .findFirst()
            .orElse(null);
        if (department != null && !department.id().equals(c.departmentId)) queue(c, department, "transferred");
        return data(chatJson(c));
    }

    private JsonObject endChat(Conversation c) {
        open(c);
        end(c, "ended");
        return data(chatJson(c));
    }

    // An ended chat gets the feedback card, on which the visitor rates it; the event says who ended it.
    private void end(Conversation c, String event) {
        c.closed = true;
        c.status = ENDED;
        add(c, null, "feedback", "Rate this chat", null, null, null);
        event(c, event, null);
    }

    // POST ticket: the chat is turned into a support ticket, once; the chat names its ticket.
    private JsonObject ticket(Conversation c) {
        if (c.ticketId == null) c.ticketId = "ticket" + (conversations.values().stream().filter(it -> it.ticketId != null).count() + 1);
        return data(chatJson(c));
    }

    // POST transcript {visitorId, emails}: writes the mail it would send, the chat's messages, as a file into the outbox.
    private JsonObject emailTranscript(Conversation c, JsonObject body) {
        JsonArray emails = body.has("emails") ? body.getAsJsonArray("emails") : new JsonArray();
        if (emails.isEmpty()) throw new Failure(400, BAD_REQUEST, "Missing parameter emails");
        List<String> to = new ArrayList<>();
        emails.forEach(e -> to.add(e.getAsString()));
        StringBuilder mail = new StringBuilder()
            .append("To: ").append(String.join(", ", to)).append("\r\n")
            .append("Subject: Chat transcript ").append(c.chatId).append("\r\n")
            .append("Content-Type: text/plain; charset=utf-8\r\n\r\n");
        for (Message m : live(c)) {
            String what = m.attachment != null ? "[" + m.attachment.fileName + "]" : m.content;
            mail.append(Instant.ofEpochMilli(m.serverTime)).append(' ')
                .append(m.displayName != null ? m.displayName : m.sender).append(": ").append(what).append("\r\n");
        }
        Path file = outbox.resolve(c.chatId + "-" + nextTime() + ".eml");
        try {
            Files.writeString(file, mail);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject sent = new JsonObject();
        sent.add("emails", emails.deepCopy());
        sent.addProperty("file", file.getFileName().toString());
        return data(sent);
    }

    private JsonObject feedback(Conversation c, JsonObject body) {
        if (body.has("rating") && !body.get("rating").isJsonNull()) c.rating = body.get("rating").getAsInt();
        if (str(body, "feedback") != null) c.feedback = str(body, "feedback");
        return data(chatJson(c));
    }

    private JsonObject draft(Conversation c, JsonObject body) {
        c.draft = str(body, "draft");
        return data(chatJson(c));
    }

    // PUT details {type, value}: one detail of the visitor (its name, ...), by the detail's type.
    private JsonObject visitorDetail(String visitorId, JsonObject body) {
        JsonObject visitor = visitor(visitorId);
        visitor.addProperty(required(str(body, "type"), "type"), str(body, "value"));
        return data(visitor.deepCopy());
    }

    // POST waiting-time-ended: the visitor's chats still waiting for an operator become missed.
    private JsonObject waitingTimeEnded(String screenName, String visitorId) {
        JsonArray missed = new JsonArray();
        for (Conversation c : conversations.values()) {
            if (c.screenName.equals(screenName) && visitorId.equals(c.visitorId) && c.status == WAITING) {
                c.status = MISSED;
                c.closed = true;
                missed.add(chatJson(c));
                event(c, "missed", null);
            }
        }
        return data(missed);
    }

    // PUT bots/{botId}/actions {state, actions}: the state of a bot trigger's actions (e.g. Delayed).
    private JsonObject trigger(String botId, JsonObject body) {
        JsonObject trigger = new JsonObject();
        trigger.addProperty("botId", botId);
        trigger.addProperty("state", required(str(body, "state"), "state"));
        trigger.add("actions", body.has("actions") ? body.get("actions").deepCopy() : new JsonArray());
        trigger.addProperty("time", nextTime());
        triggers.put(botId, trigger);
        return data(trigger.deepCopy());
    }

    // GET config: the settings with the departments.
    private JsonObject config(String appId) {
        JsonObject config = settings.deepCopy();
        config.addProperty("appId", appId);
        config.add("departments", gson.toJsonTree(departments.values()));
        return data(config);
    }

    private JsonObject chatJson(Conversation c) {
        Department department = c.departmentId != null ? departments.get(c.departmentId) : null;
        JsonObject chat = new JsonObject();
        chat.addProperty("chid", c.chatId);
        chat.addProperty("convID", c.id);
        chat.addProperty("visitorId", c.visitorId);
        chat.addProperty("status", c.status);
        chat.addProperty("departmentId", c.departmentId);
        chat.addProperty("departmentName", department != null ? department.name() : null);
        chat.addProperty("queuePosition", queuePosition(c));
        chat.addProperty("queueStartTime", c.queueStartTime);
        chat.addProperty("queueWaitPerPosition", c.status == WAITING ? QUEUE_WAIT_PER_POSITION : 0);
        chat.addProperty("attenderId", c.attenderId);
        chat.addProperty("attenderName", c.attenderName);
        chat.addProperty("isBotAttender", c.attenderId != null && c.attenderId.startsWith("$"));
        chat.addProperty("question", c.question);
        chat.addProperty("draft", c.draft);
        chat.addProperty("rating", c.rating);
        chat.addProperty("feedback", c.feedback);
        chat.addProperty("ticketId", c.ticketId);
        chat.add("form", c.form.deepCopy());
        return chat;
    }

    // 1 for the first chat waiting in its department, by the time it joined the queue; 0 when not waiting.
    private int queuePosition(Conversation c) {
        if (c.status != WAITING) return 0;
        return 1 + (int) conversations.values().stream()
            .filter(it -> it != c && it.status == WAITING && java.util.Objects.equals(it.departmentId, c.departmentId))
            .filter(it -> it.queueStartTime < c.queueStartTime)
            .count();
    }

    // The chat waits in the department's queue; the event says how it came there.
    private void queue(Conversation c, Department department, String event) {
        c.departmentId = department != null ? department.id() : null;
        c.status = WAITING;
        c.queueStartTime = nextTime();
        event(c, event, null);
    }

    private Department department(String name) {
        return departments.values().stream()
            .filter(d -> d.name().equals(name))
            .findFirst()
            .orElseThrow(() -> new Failure(400, BAD_REQUEST, "No department " + name));
    }

    private JsonObject visitor(String visitorId) {
        return visitors.computeIfAbsent(visitorId, id -> {
            JsonObject visitor = new JsonObject();
            visitor.addProperty("visitorId", id);
            return visitor;
        });
    }

    private String newVisitorId() {
        int n = visitors.size() + 1;
        while (visitors.containsKey("visitor" + n)) n++;
        return "visitor" + n;
    }

    private Conversation byChat(String screenName, String chatId) {
        return conversations.values().stream()
            .filter(it -> it.screenName.equals(screenName) && it.chatId.equals(chatId))
            .findFirst()
            .orElseThrow(() -> invalid("No conversation for chat " + chatId));
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0) return new JsonObject();
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // State helpers

    private long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private Message add(Conversation c, String clientId, String type, String content, String sender, String name, Attachment attachment) {
        Message m = new Message();
        m.sequenceId = c.messages.size() + 1;
        m.messageId = c.id + "_" + m.sequenceId;
        m.serverTime = nextTime();
        m.clientMessageId = clientId != null ? clientId : String.valueOf(m.serverTime);
        m.conversationId = c.id;
        m.chatId = c.chatId;
        m.messageType = type;
        m.content = content;
        m.sender = sender;
        m.displayName = name;
        m.attachment = attachment;
        c.messages.add(m);
        event(c, sender != null && sender.equals(c.visitorId) ? "sent" : "message", m);
        return m;
    }

    private void modified(Conversation c, Message m) {
        m.lastModifiedTime = nextTime();
        c.lastModifiedTime = m.lastModifiedTime;
    }

    private static String type(Attachment attachment, String uploadType) {
        if (attachment == null) return "text";
        if ("VoiceNote".equals(uploadType)) return "audio";
        String type = attachment.type != null ? attachment.type : "";
        if (type.startsWith("image")) return "image";
        if (type.startsWith("video")) return "video";
        if (type.startsWith("audio")) return "audio";
        return "file";
    }

    private Conversation conversation(String id) {
        Conversation c = conversations.get(id);
        if (c == null) throw invalid("No conversation " + id);
        return c;
    }

    private static List<Message> live(Conversation c) {
        return c.messages.stream().filter(m -> !m.isDeleted).toList();
    }

    private static List<Message> reversed(List<Message> messages) {
        List<Message> copy = new ArrayList<>(messages);
        java.util.Collections.reverse(copy);
        return copy;
    }

    // A live message by its server id or by the id its client gave it.
    private static Message find(Conversation c, String id) {
        return c.messages.stream()
            .filter(m -> !m.isDeleted && (m.messageId.equals(id) || id.equals(m.clientMessageId)))
            .findFirst()
            .orElseThrow(() -> new Failure(409, MESSAGES_OUT_OF_SYNC, "Message " + id + " is not on the server"));
    }

    private static void assertNew(Conversation c, String clientId) {
        if (c.messages.stream().anyMatch(m -> clientId.equals(m.clientMessageId))) {
            throw new Failure(409, MESSAGES_OUT_OF_SYNC, "Message " + clientId + " is on the server already");
        }
    }

    private static void open(Conversation c) {
        if (c.closed) throw new Failure(410, CONVERSATION_UNAVAILABLE, "Conversation " + c.id + " is closed");
    }

    private static Failure invalid(String message) {
        return new Failure(404, CONVERSATION_INVALID, message);
    }

    private static String required(String value, String name) {
        if (value == null) throw new Failure(400, BAD_REQUEST, "Missing parameter " + name);
        return value;
    }

    private static String field(Map<String, List<Part>> form, String name) {
        List<Part> parts = form.get(name);
        return parts == null ? null : parts.get(0).text();
    }

    // multipart/form-data: each part by its name, with its file name and bytes.
    private static Map<String, List<Part>> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Failure(400, BAD_REQUEST, "A multipart/form-data body is expected");
        byte[] delimiter = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        Map<String, List<Part>> form = new HashMap<>();
        int next = indexOf(data, delimiter, 0);
        while (next >= 0 && next + delimiter.length + 2 <= data.length && data[next + delimiter.length] != '-') {
            int start = next + delimiter.length + 2;
            int end = indexOf(data, headEnd, start);
            if (end < 0) break;
            String head = new String(data, start, end - start, StandardCharsets.UTF_8);
            next = indexOf(data, delimiter, end + 4);
            if (next < 0) break;
            Matcher n = name.matcher(head);
            Matcher f = fileName.matcher(head);
            if (n.find()) {
                form.computeIfAbsent(n.group(1), k -> new ArrayList<>())
                    .add(new Part(f.find() ? f.group(1) : null, Arrays.copyOfRange(data, end + 4, next)));
            }
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
