package com.alrivel.doweing.fragment.group;

/**
 * Applies a geocoded address on the UI thread.
 */
class SetAddressTextTask implements Runnable {

    final ReverseGeocodeTask task;

    final String address;

    SetAddressTextTask(ReverseGeocodeTask task, String address) {
        this.task = task;
        this.address = address;
    }

    @Override
    public void run() {
        // Only update the text if the panel still shows the same pin
        if (this.task.pin.equals(this.task.panel.currentPin)) {
            // The tag records which pin the shown address belongs to.
            this.task.textView.setTag(this.task.pin);
            this.task.textView.setText(this.address);
        }
    }
}
