/*
 * On the main thread, replaces the local chat in chatMap with the server's saved copy when the
 * save succeeded. It refreshes the chat panel either way, so a failed chat that is still in the
 * map is redrawn with the FAIL result PinSaveTask set.
 */
package com.alrivel.doweing.groupmap;

class PinSaveRunnable implements Runnable {
    final PinSaveTask task;

    PinSaveRunnable(PinSaveTask t) {
        task = t;
    }

    @Override
    public void run() {
        if (task.error == null) {
            // The entry is removed by the local id before the saved chat is put in under its own
            // id, so one entry remains even when the two ids differ.
            task.callback.fragment.chatMap.remove(task.callback.chat.getId());
            task.callback.fragment.chatMap.put(task.savedChat.getId(), task.savedChat);
        }
        task.callback.fragment.chatPanel.setItems(task.callback.fragment.memberMap.values(), task.callback.fragment.chatMap.values(), task.callback.fragment.pinMap, task.callback.fragment.drawingMap, task.callback.fragment.routeMap, task.callback.fragment.postsById);
    }
}
