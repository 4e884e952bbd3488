/*
 * On the main thread, drops the removed chat from the fragment's chatMap by its id. It then
 * refreshes the chat panel from the member, chat, pin, drawing, route and post collections.
 */
package com.alrivel.doweing.groupmap;

class PinRemoveRunnable implements Runnable {
    final PinRemoveTask task;

    PinRemoveRunnable(PinRemoveTask t) {
        task = t;
    }

    @Override
    public void run() {
        task.listener.fragment.chatMap.remove(task.chat.getId());
        task.listener.fragment.chatPanel.setItems(task.listener.fragment.memberMap.values(), task.listener.fragment.chatMap.values(), task.listener.fragment.pinMap, task.listener.fragment.drawingMap, task.listener.fragment.routeMap, task.listener.fragment.postsById);
    }
}
