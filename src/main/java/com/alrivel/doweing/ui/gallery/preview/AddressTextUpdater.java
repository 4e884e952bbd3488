/*
 * Writes a geocoded address into the task's TextView. GeocodeTask posts it through that view's
 * message queue.
 */
package com.alrivel.doweing.ui.gallery.preview;

class AddressTextUpdater implements Runnable {

    final GeocodeTask task;
    final String text;

    AddressTextUpdater(GeocodeTask task, String text) {
        this.task = task;
        this.text = text;
    }

    @Override
    public void run() {
        task.view.setText(text);
    }
}
