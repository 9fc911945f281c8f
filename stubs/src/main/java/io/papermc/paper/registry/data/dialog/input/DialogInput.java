// Stand-in for the Paper API: a dialog input with its key, label and initial value.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record DialogInput(String key, Component label, Object initial) {

    public static TextBuilder text(String key, Component label) { return new TextBuilder(key, label); }

    public static NumberRangeBuilder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeBuilder(key, label, start, end);
    }

    /**
     * onTrue and onFalse are ignored here, unlike in Paper.
     */
    public static DialogInput bool(String key, Component label, boolean initial, String onTrue, String onFalse) {
        return new DialogInput(key, label, initial);
    }

    public static final class TextBuilder {
        private final String key;
        private final Component label;
        private String initial = "";

        private TextBuilder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        /**
         * width, labelVisible and maxLength are ignored here; Paper's builder stores them.
         */
        public TextBuilder width(int value) { return this; }

        public TextBuilder labelVisible(boolean value) { return this; }

        public TextBuilder maxLength(int value) { return this; }

        public TextBuilder initial(String value) {
            initial = value;
            return this;
        }

        public DialogInput build() { return new DialogInput(key, label, initial); }
    }

    public static final class NumberRangeBuilder {
        private final String key;
        private final Component label;
        private Float initial;

        private NumberRangeBuilder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.initial = start;
        }

        /**
         * step and width are ignored here too, unlike Paper's builder.
         */
        public NumberRangeBuilder step(Float value) { return this; }

        public NumberRangeBuilder width(int value) { return this; }

        public NumberRangeBuilder initial(Float value) {
            initial = value;
            return this;
        }

        public DialogInput build() { return new DialogInput(key, label, initial); }
    }
}
