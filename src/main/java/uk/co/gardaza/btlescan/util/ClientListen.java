/*
 * Listens for UDP datagrams on one port. Each pass of the loop opens a socket, blocks until one
 * packet arrives, logs it, appends it to receivedPackets.txt and closes the socket. setRun(false)
 * takes effect only after the current receive returns, and any IOException ends the loop.
 */
package uk.co.gardaza.btlescan.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Calendar;

import uk.co.gardaza.btlescan.Entities.Consts;

public class ClientListen implements Runnable {

    private final int port;
    /**
     * run() sets this to true on entry, so calling setRun(false) before the thread starts has no
     * effect.
     */
    private volatile boolean run = false;

    public ClientListen(int port) {
        this.port=port;
    }

    public int getPort() {
        return port;
    }

    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    @Override
    public void run() {
        run = true;
        while (run){
            DatagramSocket socket = null;
            try {
                //Open a socket to listen to the UDP traffic that is destined for this port
                socket = new DatagramSocket(port);

                // Datagrams longer than 8000 bytes are cut off at the buffer size.
                byte[] buffer = new byte[8000];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                Log.i("UDP client: ", "about to wait to receive");
                socket.receive(packet);
                // Decodes only the bytes actually received, using the platform's default charset.
                String text = new String(buffer, 0, packet.getLength());
                Log.d("Received data",text);
                Utils.saveToFile("Received at " + Calendar.getInstance().getTime().toString() + ": " + text + "\n", Consts.NBLE_PATH_FOLDER,"receivedPackets.txt");
            } catch (IOException e) {
                Log.e("UDP client IOException", "error: ", e);
                // Any socket error, such as the port already being in use, stops the listener
                // instead of retrying.
                run=false;
            } finally {
                if (socket != null)
                    socket.close();
            }
        }
        try {
            this.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
