// Stand-in for Fabric API, which no registry serves: only what Mint uses. Not part of the mod.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners, called in the order they registered. */
public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    /**
     * Fabric offers invoker(), not the listener list.
     */
    public List<T> listeners() { return listeners; }
}
