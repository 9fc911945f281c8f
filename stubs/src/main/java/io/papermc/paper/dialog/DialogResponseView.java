// Stand-in for the Paper API: the values a submitted dialog's inputs answered.
package io.papermc.paper.dialog;

import java.util.Map;

public final class DialogResponseView {
    private final Map<String, Object> values;

    public DialogResponseView(Map<String, Object> values) {
        this.values = values;
    }

    public String getText(String key) { return values.get(key) instanceof String text ? text : null; }

    public Float getFloat(String key) { return values.get(key) instanceof Number number ? number.floatValue() : null; }

    public Boolean getBoolean(String key) { return values.get(key) instanceof Boolean bool ? bool : null; }
}
