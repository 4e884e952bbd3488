/*
 * Runs after RemoveRecordTask has deleted a chat: drops it from the fragment's chats map by id,
 * then refreshes the chat panel from the remaining chats along with the members, pins, drawings,
 * routes and media.
 */
package com.alrivel.doweing.groupmap2;

class RefreshListRunnable implements Runnable {
    final RemoveRecordTask task;

    RefreshListRunnable(RemoveRecordTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.fragment.chats.remove(task.chat.getId());
        task.listener.fragment.chatPanel.update(task.listener.fragment.members.values(),
                task.listener.fragment.chats.values(),
                task.listener.fragment.pins,
                task.listener.fragment.drawings,
                task.listener.fragment.routes,
                task.listener.fragment.mediaMap);
    }
}
