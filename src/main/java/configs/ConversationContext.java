package configs;

import java.util.Map;

/** The context the host app opened a conversation with: its name, title, attender and opening meta. */
public class ConversationContext {

    private String name;
    private String title;
    private String attenderName;
    private ConversationMeta conversationMeta;
    private Map<String, String> headers;

    public ConversationContext() {
    }

    public ConversationContext(String name, String title, String attenderName, ConversationMeta conversationMeta,
            Map<String, String> headers) {
        this.name = name;
        this.title = title;
        this.attenderName = attenderName;
        this.conversationMeta = conversationMeta;
        this.headers = headers;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public ConversationMeta getConversationMeta() {
        return conversationMeta;
    }

    /** Values the messages of this context carry to the server. */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
