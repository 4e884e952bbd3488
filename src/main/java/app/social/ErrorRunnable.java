/*
 * Delivers one error from the current ConnectionListener to the app on the main thread;
 * socialKit.listener is read when the runnable runs, so a listener cleared after posting drops the
 * report.
 */
package app.social;

class ErrorRunnable implements Runnable {
    final ConnectionListener connectionListener;
    final String message;
    final String code;
    final Exception exception;

    ErrorRunnable(ConnectionListener connectionListener, String message, String code, Exception exception) {
        this.connectionListener = connectionListener;
        this.message = message;
        this.code = code;
        this.exception = exception;
    }

    @Override
    public void run() {
        if (connectionListener.connectTask.socialKit.listener != null) {
            connectionListener.connectTask.socialKit.listener.onError(message, code, exception);
        }
    }
}
