/*
 * Checks how AcsClient reports a server that accepts a request and hangs up. A request cancelled
 * before the hang-up reports nothing, while an uncancelled one reports exactly one message, what
 * 403.
 */
package pe.valtatra.aircomicviewer.network;

import static org.junit.Assert.assertEquals;
import static pe.valtatra.aircomicviewer.TestSupport.waitFor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import pe.valtatra.aircomicviewer.vo.AcsSetting;

@RunWith(RobolectricTestRunner.class)
public class AcsClientTest {

    /** Sends a request to a server that takes it and then hangs up without answering. */
    private static void requestAndHangUp(AcsClient client, boolean cancelFirst) throws Exception {
        // Port 0 picks a free port, and binding to loopback keeps the traffic local. accept blocks
        // until the client connects, so cancel runs while that request is in flight.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.setSetting(new AcsSetting("127.0.0.1", server.getLocalPort(), "", ""));
            client.requestInitFileList(false, null);
            Socket connection = server.accept();
            if (cancelFirst) {
                client.cancel();
            }
            connection.close();
        }
    }

    @Test
    public void cancelledRequestsReportNothingWhileOthersReportTheirFailure() throws Exception {
        List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        AcsClient client = new AcsClient("0.0", handler, RuntimeEnvironment.getApplication());

        requestAndHangUp(client, true);
        requestAndHangUp(client, false);

        // Waits for the first message, then sleeps 200 ms and idles the looper once more. A late
        // message from the cancelled request would still land before the assertion that only 403
        // arrived.
        waitFor(() -> !messages.isEmpty());
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(List.of(403), messages);
    }
}
