package by.pellevan.med.plugins.middleware;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.plugins.PluginDeps;

import java.util.ArrayList;

/**
 * Changes that middleware plugins ask for, applied in the order they were added. A command whose
 * line item is not in the list is logged and skipped.
 */
public final class CommandBuffer {
    private static final class Command {
        final String lineItemId;
        final LineItem replacement;

        Command(String lineItemId, LineItem replacement) {
            this.lineItemId = lineItemId;
            this.replacement = replacement;
        }
    }

    private final ArrayList<Command> _commands = new ArrayList<>();

    /**
     * Puts replacement in place of the line item with this id.
     */
    public void replace(String lineItemId, LineItem replacement) {
        _commands.add(new Command(lineItemId, replacement));
    }

    /**
     * Drops the line item with this id from the waterfall.
     */
    public void remove(String lineItemId) {
        _commands.add(new Command(lineItemId, null));
    }

    public boolean isEmpty() {
        return _commands.isEmpty();
    }

    public void apply(ArrayList<LineItem> items, ServerLog log, PluginDeps deps) {
        for (Command command : _commands) {
            int index = indexOf(items, command.lineItemId);
            if (index < 0) {
                log.logError(-900, "CommandBuffer: no line item " + command.lineItemId);
            } else if (command.replacement == null) {
                items.remove(index);
            } else {
                items.set(index, command.replacement);
            }
        }
    }

    private static int indexOf(ArrayList<LineItem> items, String lineItemId) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getId().equals(lineItemId)) {
                return i;
            }
        }
        return -1;
    }
}
