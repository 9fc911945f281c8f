// Stand-in for the Paper API: a dialog's title, body and inputs.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Paper's DialogBase also holds an external title, a pause flag and an after-action; this stub
 * keeps none of them.
 */
public record DialogBase(Component title, boolean canCloseWithEscape, List<DialogBody> body, List<DialogInput> inputs) {

    public static Builder builder(Component title) { return new Builder(title); }

    public static final class Builder {
        private final Component title;
        private boolean canCloseWithEscape = true;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) {
            this.title = title;
        }

        public Builder canCloseWithEscape(boolean value) {
            canCloseWithEscape = value;
            return this;
        }

        public Builder body(List<? extends DialogBody> value) {
            body = List.copyOf(value);
            return this;
        }

        public Builder inputs(List<? extends DialogInput> value) {
            inputs = List.copyOf(value);
            return this;
        }

        public DialogBase build() { return new DialogBase(title, canCloseWithEscape, body, inputs); }
    }
}
