// Stand-in for the Paper API: something that happened, handed to the registered listeners.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
