/*
 * Tests server reachability by running the system ping binary against a fixed host on a background
 * thread, then reporting whether its output shows a reply. pingHost returns at once: executePing
 * runs off the main thread, and the listener is called from onPostExecute on the main thread. Any
 * failure to start the process or read from it counts as unreachable.
 */
package com.alrivel.doweing.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class PingChecker {

    private static final String TAG = "e";

    public interface PingListener {
        void onPingResult(boolean isConnected);
    }

    public static void pingHost(final Context context, final PingListener listener) {
        // Each call creates a new cached thread pool just for this task.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return executePing(context);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // With a null listener the ping still runs, but its result is dropped.
                if(listener != null) {
                    boolean hasConnect = result;
                    listener.onPingResult(hasConnect);
                }
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    private static boolean executePing(Context context) {
        String pingHost = "api.service.example";
        try {
            // Error output is merged into standard output, so a single stream carries every
            // message the process prints.
            Process process = new ProcessBuilder()
                    .command("/system/bin/ping", "-c 4", pingHost)
                    .redirectErrorStream(true)
                    .start();
            try {
                String strPing ="";
                InputStream inputStream = process.getInputStream();
                OutputStream outputStream = process.getOutputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                int c;
                // Reads raw bytes until the process closes its output, so this waits for ping to
                // finish. Each byte becomes one char, which is enough for the ASCII search below.
                while ((c = inputStream.read()) != -1){
                    strPing += (char)c;
                }
                outputStream.close();
                inputStream.close();
                inputStreamReader.close();

                Logger.d(TAG,"strPing ==== " + strPing);
                // Ping reply lines contain "ttl", so any single reply counts as reachable. Output
                // showing only losses or errors does not.
                if (strPing.contains("ttl")) {
                    Logger.d(TAG,"There is a ttl in strPing");
                    return true;
                } else {
                    Logger.d(TAG,"Ping is no response");
                    return false;
                }
            } catch (Exception e) {
                return false;
            } finally {
                // Ends the process on every exit from the inner block, including exceptions.
                process.destroy();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
