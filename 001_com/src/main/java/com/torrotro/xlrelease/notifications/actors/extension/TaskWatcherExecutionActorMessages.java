/*
 * Commands that change a caller-held set of watcher user names in place, each through applyTo:
 * adding one name, removing one, or replacing them all.
 */
package com.torrotro.xlrelease.notifications.actors.extension;

import java.util.Set;

/**
 * The changes of the watchers of a task that the release actor service carries out.
 */
public final class TaskWatcherExecutionActorMessages {

    private TaskWatcherExecutionActorMessages() {
    }

    /** A change of the watchers of one task. */
    public abstract static class WatcherCommand {

        /** Changes the watchers in place. */
        public abstract void applyTo(Set<String> watchers);
    }

    public static class AddWatcher extends WatcherCommand {
        private final String username;

        public AddWatcher(String taskId, String username) {
            this.username = username;
        }

        @Override
        public void applyTo(Set<String> watchers) {
            // Adding a name already present leaves the set unchanged.
            watchers.add(username);
        }
    }

    public static class RemoveWatcher extends WatcherCommand {
        private final String username;

        public RemoveWatcher(String taskId, String username) {
            this.username = username;
        }

        @Override
        public void applyTo(Set<String> watchers) {
            // Removing an absent name does nothing.
            watchers.remove(username);
        }
    }

    public static class UpdateWatchers extends WatcherCommand {
        private final Set<String> usernames;

        public UpdateWatchers(String taskId, Set<String> usernames) {
            this.usernames = usernames;
        }

        @Override
        public void applyTo(Set<String> watchers) {
            // Cleared first, then filled: {a, b} with usernames {b, c} becomes {b, c}.
            watchers.clear();
            watchers.addAll(usernames);
        }
    }
}
