/*
 * Main-thread end of PinLoadTask. On success it puts the server's chat in messagesById in place of
 * the local one, and in every case it refreshes the chat panel.
 */
package com.alrivel.doweing.fragment.group;

class PinCacheUpdateTask implements Runnable {

    final PinLoadTask task;

    PinCacheUpdateTask(PinLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.error == null) {
            // The returned chat is stored under its own id, so the local entry is removed by its
            // id first rather than overwritten.
            task.listener.fragment.messagesById.remove(Long.valueOf(task.listener.chat.getId()));
            task.listener.fragment.messagesById.put(task.chat.getId(), task.chat);
        }
        task.listener.fragment.chatPanel.refreshItems(task.listener.fragment.membersById.values(),
                task.listener.fragment.messagesById.values(), task.listener.fragment.pinsById,
                task.listener.fragment.drawings, task.listener.fragment.routesById,
                task.listener.fragment.postsById);
    }
}
