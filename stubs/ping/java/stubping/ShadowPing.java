/*
 * Stand-in for the device's ping program (/system/bin/ping), which this machine lacks, for the
 * tests and the start command. PingChecker runs it against the ping host before every upload or
 * create; here the host counts as reachable when something accepts a connection on it (the hosts
 * file, stubs/server/hosts, points it at the server stand-in). Applied to PingChecker alone through
 * src/test/resources/robolectric.properties.
 */
package stubping;

import android.content.Context;

import com.alrivel.doweing.util.PingChecker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

@Implements(PingChecker.class)
public class ShadowPing {

    @Implementation
    protected static boolean executePing(Context context) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("api.service.example", 443), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
