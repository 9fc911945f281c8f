// Stand-in for the Paper API: what a dialog button does.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public interface DialogAction {

    static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClickAction(callback, options);
    }

    /** Runs its callback as many times as the options' uses allow. */
    final class CustomClickAction implements DialogAction {
        private final DialogActionCallback callback;
        private int usesLeft;

        CustomClickAction(DialogActionCallback callback, ClickCallback.Options options) {
            this.callback = callback;
            this.usesLeft = options.uses();
        }

        public void click(DialogResponseView response, Audience audience) {
            if (usesLeft == 0) return;
            if (usesLeft > 0) usesLeft--;
            callback.accept(response, audience);
        }
    }
}
