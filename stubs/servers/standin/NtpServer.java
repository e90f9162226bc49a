// Stand-in for the NTP server (time.company.example:123, UDP): answers each request with its own clock, which a test may set ahead.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class NtpServer implements Closeable, Runnable {
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;
    private final DatagramSocket socket;
    /** How far this server's clock runs ahead of the machine's. */
    public volatile long offsetMillis;
    public volatile int requests;

    public NtpServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 123));
        Thread thread = new Thread(this, "ntp stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + offsetMillis;
                byte[] reply = new byte[48];
                // The version is fixed at 3 whatever the client sent, while an NTP server copies
                // the request's version. Poll, precision, root delay, root dispersion and the
                // reference identifier stay zero, unlike a stratum-1 server, which names its
                // reference clock.
                reply[0] = 0x1c; // no leap warning, version 3, mode 4 (server)
                reply[1] = 1; // stratum 1
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = the client's transmit
                put(reply, 16, received);
                put(reply, 32, received);
                put(reply, 40, System.currentTimeMillis() + offsetMillis);
                requests++;
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void put(byte[] buffer, int at, long millis) {
        long seconds = millis / 1000 + NTP_TO_UNIX_SECONDS;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[at + i] = (byte) seconds;
            buffer[at + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
