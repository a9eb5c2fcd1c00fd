/*
 * The start command: the stand-in chat server on this machine, then memento as its host starts it
 * under Robolectric; prints what the screen in front holds.
 */
package fx.dev.memento.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import example.server.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ChatServer server = new ChatServer(1, 30);
        server.start();
        Host host = new Host(Long.toHexString(Double.doubleToLongBits(Math.random())));
        host.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println(Host.describe(host.update()));
        host.stop();
        server.stop();
    }
}
