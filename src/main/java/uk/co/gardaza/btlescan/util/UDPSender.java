/*
 * Sends one UDP datagram on a new background thread, so the caller never waits on network I/O. It
 * then appends a timestamped line with the log text, the outcome and the payload to beacons.txt.
 */
package uk.co.gardaza.btlescan.util;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Entities.Consts;

public class UDPSender {

    public static void sendUDPMessage(final byte[] data, final String destIp, final int destPort, final String log) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String data2log = Calendar.getInstance().getTime().toString();
                data2log += " " + log;
                DatagramSocket socket = null;
                try {
                    Log.e("UDPSender", "preparing to send data");
                    socket = new DatagramSocket();
                    // With broadcast enabled, destIp may be a broadcast address; such a send
                    // generally fails without this option.
                    socket.setBroadcast(true);
                    // Accepts a host name or a literal address, and may perform a DNS lookup that
                    // blocks this thread.
                    InetAddress address = InetAddress.getByName(destIp);
                    DatagramPacket packet = new DatagramPacket(data, data.length, address, destPort);
                    socket.send(packet);
                    data2log += " .SENT SUCCEFFULLY";
                } catch (Exception e) {
                    e.printStackTrace();
                    data2log += " .FAILED " + e.getMessage();
                    Log.e("UDPSender", "error: " + e.getMessage());
                } finally {
                    if (socket != null)
                        socket.close();
                    Utils.saveToFile(data2log + " Data Sent" + Arrays.toString(data), Consts.NBLE_PATH_FOLDER, "beacons.txt");
                }
            }
        }).start();
    }
}
