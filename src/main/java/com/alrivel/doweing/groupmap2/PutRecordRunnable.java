/*
 * Applies a chat upload result to the fragment: on success the old chat is replaced by the updated
 * chat, keyed by its id, and the chat panel is refreshed either way.
 */
package com.alrivel.doweing.groupmap2;

class PutRecordRunnable implements Runnable {
    final RecordResultTask task;

    PutRecordRunnable(RecordResultTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.error == null) {
            // The remove runs before the put, so an updated chat with the same id still ends up in
            // the map.
            task.callback.fragment.chats.remove(task.callback.chat.getId());
            task.callback.fragment.chats.put(task.updatedChat.getId(), task.updatedChat);
        }

        task.callback.fragment.chatPanel.update(task.callback.fragment.members.values(),
                task.callback.fragment.chats.values(),
                task.callback.fragment.pins,
                task.callback.fragment.drawings,
                task.callback.fragment.routes,
                task.callback.fragment.mediaMap);
    }
}
