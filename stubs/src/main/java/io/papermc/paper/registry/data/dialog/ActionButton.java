// Stand-in for the Paper API: a dialog button with its tooltip and action.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public record ActionButton(Component label, Component tooltip, DialogAction action) {

    public static Builder builder(Component label) { return new Builder(label); }

    /**
     * Unlike Paper's ActionButton builder, this one has no width setting.
     */
    public static final class Builder {
        private final Component label;
        private Component tooltip;
        private DialogAction action;

        private Builder(Component label) {
            this.label = label;
        }

        public Builder tooltip(Component value) {
            tooltip = value;
            return this;
        }

        public Builder action(DialogAction value) {
            action = value;
            return this;
        }

        public ActionButton build() { return new ActionButton(label, tooltip, action); }
    }
}
