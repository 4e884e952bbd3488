/*
 * Main-thread half of chat deletion: drops the chat from messagesById by id and rebuilds the chat
 * panel from the fragment's current maps.
 */
package com.alrivel.doweing.fragment.group;

class PinRemoveUpdateTask implements Runnable {

    final PinRemoveTask removeTask;

    PinRemoveUpdateTask(PinRemoveTask removeTask) {
        this.removeTask = removeTask;
    }

    @Override
    public void run() {
        // An id that is already gone leaves the map unchanged, and the panel is still refreshed.
        removeTask.listener.fragment.messagesById.remove(Long.valueOf(removeTask.chat.getId()));
        removeTask.listener.fragment.chatPanel.refreshItems(removeTask.listener.fragment.membersById.values(),
                removeTask.listener.fragment.messagesById.values(), removeTask.listener.fragment.pinsById,
                removeTask.listener.fragment.drawings, removeTask.listener.fragment.routesById,
                removeTask.listener.fragment.postsById);
    }
}
