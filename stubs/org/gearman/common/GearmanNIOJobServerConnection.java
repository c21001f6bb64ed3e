/*
 * Stand-in for org.gearman.common.GearmanNIOJobServerConnection of gearman-java 0.6, compiled
 * ahead of the library jar (see pom.xml). The library's own class never clears the selected-key
 * set of its private selector; since Java 11 a selected key's ready set only grows, so canRead()
 * stays true and the worker reads 0 bytes in an endless loop at 100% CPU without taking a job.
 * This one has no selector of its own: canRead() reads what the socket holds without blocking
 * and tells whether a whole packet is buffered. Written from its callers in
 * GearmanJobServerSession, GearmanClientImpl and GearmanWorkerImpl.
 */
package org.gearman.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class GearmanNIOJobServerConnection implements GearmanJobServerConnection {
    // magic, type and data length, 4 bytes each
    private static final int HEADER_LENGTH = 12;

    private final InetSocketAddress address;
    private SocketChannel channel;
    // Bytes received and not yet handed out as packets, kept in write mode.
    private ByteBuffer received = ByteBuffer.allocate(4096);

    public GearmanNIOJobServerConnection(String host, int port) {
        address = new InetSocketAddress(host, port);
    }

    public void open() throws IOException {
        channel = SocketChannel.open(address);
        channel.configureBlocking(false);
    }

    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public boolean isOpen() {
        return channel != null && channel.isOpen();
    }

    public SelectionKey registerSelector(Selector selector, int ops) throws IOException {
        return channel.register(selector, ops);
    }

    /** Sends the whole packet at once; null (flush) has nothing left to send. */
    public void write(GearmanPacket packet) throws IOException {
        if (packet == null) {
            return;
        }
        ByteBuffer bytes = ByteBuffer.wrap(packet.toBytes());
        while (bytes.hasRemaining()) {
            channel.write(bytes);
        }
    }

    public boolean hasBufferedWriteData() {
        return false;
    }

    public boolean canWrite() {
        return isOpen();
    }

    /** Takes in all that the socket holds now; true when a whole packet is buffered. */
    public boolean canRead() {
        if (!isOpen()) {
            return false;
        }
        try {
            int count;
            do {
                if (!received.hasRemaining()) {
                    ByteBuffer larger = ByteBuffer.allocate(received.capacity() * 2);
                    received.flip();
                    received = larger.put(received);
                }
                count = channel.read(received);
            } while (count > 0);
            if (count < 0) {
                close();
            }
        } catch (IOException e) {
            close();
        }
        return packetLength() > 0;
    }

    /** One whole packet from what canRead took in, or null. */
    public GearmanPacket read() throws IOException {
        int length = packetLength();
        if (length < 0) {
            return null;
        }
        byte[] packet = new byte[length];
        received.flip();
        received.get(packet);
        received.compact();
        return new GearmanPacketImpl(new ByteArrayInputStream(packet));
    }

    /** The length of the first buffered packet if all of it is there, else -1. */
    private int packetLength() {
        if (received.position() < HEADER_LENGTH) {
            return -1;
        }
        int length = HEADER_LENGTH + received.getInt(8);
        return received.position() >= length ? length : -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GearmanNIOJobServerConnection
                && address.equals(((GearmanNIOJobServerConnection) other).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return "GearmanNIOJobServerConnection:" + address.getHostString() + ":" + address.getPort();
    }
}
