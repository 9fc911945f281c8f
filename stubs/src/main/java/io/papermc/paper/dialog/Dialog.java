// Stand-in for the Paper API: a dialog built from a base and a type; the host can submit it.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;

public final class Dialog implements DialogLike {
    public interface Factory {
        Builder empty();
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase value) {
            base = value;
            return this;
        }

        public Builder type(DialogType value) {
            type = value;
            return this;
        }
    }

    private final DialogBase base;
    private final DialogType type;

    private Dialog(DialogBase base, DialogType type) {
        this.base = base;
        this.type = type;
    }

    public static Dialog create(Consumer<Factory> value) {
        Builder builder = new Builder();
        value.accept(() -> builder);
        if (builder.base == null || builder.type == null) throw new IllegalStateException("A dialog needs a base and a type");
        return new Dialog(builder.base, builder.type);
    }

    public DialogBase base() { return base; }

    public DialogType type() { return type; }

    /**
     * Host only: the audience presses the confirmation button. Each input answers its initial
     * value unless the values name it, and the button's custom-click callback runs with them.
     */
    public void submit(Audience audience, Map<String, Object> values) {
        Map<String, Object> response = new LinkedHashMap<>();
        for (DialogInput input : base.inputs()) response.put(input.key(), input.initial());
        response.putAll(values);
        DialogAction action = type.yes().action();
        if (action instanceof DialogAction.CustomClickAction custom) custom.click(new DialogResponseView(response), audience);
    }
}
