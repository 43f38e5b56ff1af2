/*
 * Stand-in for the UDP collector that the background watch (services/ScanIntentService, through
 * util/UDPSender) sends my meters' readings to at udp-collector.example:8998, a server of others
 * (stubs/host/hosts points the name at this machine): it receives datagrams on 127.0.0.1:8998 and
 * keeps each one that arrives.
 */
package uk.co.gardaza.btlescan.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Collector {
    /** The port the code sends to. */
    public static final int PORT = 8998;
    private static Collector running;

    /** Every datagram that arrived, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    /** Starts the collector once (per Robolectric sandbox) and gives it. */
    public static synchronized Collector start() throws IOException {
        if (running == null) {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
            Collector collector = new Collector();
            Thread thread = new Thread(() -> collector.receive(socket), "collector");
            thread.setDaemon(true);
            thread.start();
            running = collector;
        }
        return running;
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            received.add(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }
}
