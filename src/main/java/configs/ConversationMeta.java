package configs;

import com.google.gson.JsonObject;

/** What a proactive conversation opens with: a form to fill in, or an intro text. */
public class ConversationMeta {

    private JsonObject form;
    private String text;

    public ConversationMeta() {
    }

    public ConversationMeta(JsonObject form, String text) {
        this.form = form;
        this.text = text;
    }

    public JsonObject getForm() {
        return form;
    }

    public String getText() {
        return text;
    }
}
