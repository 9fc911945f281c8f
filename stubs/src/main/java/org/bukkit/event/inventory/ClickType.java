// Stand-in for the Paper API: how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, NUMBER_KEY, SWAP_OFFHAND;

    public boolean isShiftClick() { return this == SHIFT_LEFT; }

    public boolean isKeyboardClick() { return this == NUMBER_KEY; }
}
