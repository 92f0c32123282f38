// Stand-in for Minecraft, which no registry serves: only what Mint uses. Not part of the mod.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

/** Shows each toast until it asks to hide; every toast ever added is kept for printing. */
public class ToastManager {
    private final List<Toast> added = new ArrayList<>();
    private final List<Toast> visible = new ArrayList<>();
    private final List<Long> since = new ArrayList<>();

    public void addToast(Toast toast) {
        added.add(toast);
        // Every toast shows at once here; Minecraft queues toasts that don't fit its free slots.
        visible.add(toast);
        since.add(System.currentTimeMillis());
    }

    public double getNotificationDisplayTimeMultiplier() { return 1.0; }

    public void tick() {
        for (int i = visible.size() - 1; i >= 0; i--) {
            visible.get(i).update(this, System.currentTimeMillis() - since.get(i));
            if (visible.get(i).getWantedVisibility() == Toast.Visibility.HIDE) {
                visible.remove(i);
                since.remove(i);
            }
        }
    }

    public List<Toast> added() { return added; }

    public List<Toast> visible() { return visible; }
}
