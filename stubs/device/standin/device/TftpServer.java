/*
 * Stand-in for a real device on the network: the device's TFTP service (RFC 1350). Write
 * requests store the file under the device folder by its requested path; a file named "X.del"
 * deletes "X" instead of being kept. Read requests return files of the folder.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

/**
 * The stand-in device's TFTP server: one thread takes requests, each transfer runs on its own
 * thread and port.
 */
class TftpServer {

    private static final int BLOCK_SIZE = 512;
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final int RETRIES = 3;

    private final Path folder;
    private final InetAddress address;
    private final TFTP requests = new TFTP();

    /**
     * Opens the request port and starts taking requests.
     *
     * @param folder the device folder
     * @param address the local address to listen on
     * @param port the request port
     * @throws SocketException when the port cannot be opened
     */
    TftpServer(Path folder, InetAddress address, int port) throws SocketException {
        this.folder = folder;
        this.address = address;
        requests.open(port, address);
        Thread thread = new Thread(this::takeRequests, "standin-tftp");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes the request port; transfers under way finish on their own.
     */
    void stop() {
        requests.close();
    }

    /**
     * @param root the folder
     * @param requested a path like "/Config/CFG/PROJECT.INI"
     * @return the file under the folder, or null when the path leaves the folder
     */
    static Path resolve(Path root, String requested) {
        Path file = root.resolve(requested.replaceFirst("^/+", "")).normalize();
        return file.startsWith(root) ? file : null;
    }

    private void takeRequests() {
        while (requests.isOpen()) {
            try {
                TFTPPacket packet = requests.receive();
                if (packet instanceof TFTPWriteRequestPacket || packet instanceof TFTPReadRequestPacket) {
                    TFTPRequestPacket request = (TFTPRequestPacket) packet;
                    Thread transfer = new Thread(() -> transfer(request), "standin-tftp-transfer");
                    transfer.setDaemon(true);
                    transfer.start();
                }
            } catch (TFTPPacketException | InterruptedIOException ex) {
                // A malformed packet or a timeout: wait for the next request.
            } catch (IOException ex) {
                // The port was closed by stop().
                return;
            }
        }
    }

    /** Runs one transfer from its own port, as RFC 1350 asks. */
    private void transfer(TFTPRequestPacket request) {
        TFTP tftp = new TFTP();
        try {
            tftp.open(0, address);
            tftp.setSoTimeout(TIMEOUT);
            Path file = resolve(folder, request.getFilename());
            if (file == null) {
                tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.ACCESS_VIOLATION, "Outside the device folder"));
            } else if (request instanceof TFTPWriteRequestPacket) {
                receiveFile(tftp, request, file);
            } else {
                sendFile(tftp, request, file);
            }
        } catch (IOException | TFTPPacketException ex) {
            System.out.println("TFTP transfer of " + request.getFilename() + " failed: " + ex);
        } finally {
            tftp.close();
        }
    }

    private void receiveFile(TFTP tftp, TFTPRequestPacket request, Path file) throws IOException, TFTPPacketException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int lastBlock = 0;
        TFTPPacket answer = new TFTPAckPacket(request.getAddress(), request.getPort(), 0);
        boolean complete = false;
        while (!complete) {
            TFTPPacket packet = sendAndReceive(tftp, answer, request);
            if (packet instanceof TFTPErrorPacket) {
                throw new IOException("Client error: " + ((TFTPErrorPacket) packet).getMessage());
            }
            if (!(packet instanceof TFTPDataPacket)) {
                continue;
            }
            TFTPDataPacket data = (TFTPDataPacket) packet;
            if (data.getBlockNumber() == ((lastBlock + 1) & 0xFFFF)) {
                content.write(data.getData(), data.getDataOffset(), data.getDataLength());
                lastBlock = data.getBlockNumber();
                complete = data.getDataLength() < BLOCK_SIZE;
            }
            answer = new TFTPAckPacket(request.getAddress(), request.getPort(), data.getBlockNumber());
        }
        tftp.send(answer);

        String name = request.getFilename();
        if (name.endsWith(".del")) {
            Path target = resolve(folder, name.substring(0, name.length() - ".del".length()));
            Files.deleteIfExists(target);
            System.out.println("TFTP deleted " + folder.relativize(target));
        } else {
            Files.createDirectories(file.getParent());
            // The request's transfer mode is never read, so a netascii transfer is stored byte for
            // byte. RFC 1350 asks for line-ending conversion in netascii mode.
            Files.write(file, content.toByteArray());
            System.out.println("TFTP received " + folder.relativize(file) + " (" + content.size() + " bytes)");
        }
    }

    private void sendFile(TFTP tftp, TFTPRequestPacket request, Path file) throws IOException, TFTPPacketException {
        if (!Files.isRegularFile(file)) {
            tftp.send(new TFTPErrorPacket(request.getAddress(), request.getPort(), TFTPErrorPacket.FILE_NOT_FOUND, "File not found"));
            return;
        }
        byte[] content = Files.readAllBytes(file);
        int offset = 0;
        int block = 1;
        while (true) {
            int length = Math.min(BLOCK_SIZE, content.length - offset);
            TFTPPacket data = new TFTPDataPacket(request.getAddress(), request.getPort(), block, content, offset, length);
            TFTPPacket packet = sendAndReceive(tftp, data, request);
            while (!(packet instanceof TFTPAckPacket && ((TFTPAckPacket) packet).getBlockNumber() == block)) {
                if (packet instanceof TFTPErrorPacket) {
                    throw new IOException("Client error: " + ((TFTPErrorPacket) packet).getMessage());
                }
                packet = sendAndReceive(tftp, data, request);
            }
            offset += length;
            if (length < BLOCK_SIZE) {
                System.out.println("TFTP sent " + folder.relativize(file));
                return;
            }
            block = (block + 1) & 0xFFFF;
        }
    }

    /**
     * Sends the packet and returns the next packet from the requesting client, sending again on
     * a timeout; packets from other ports get an "unknown transfer ID" error.
     */
    private TFTPPacket sendAndReceive(TFTP tftp, TFTPPacket packet, TFTPRequestPacket request) throws IOException, TFTPPacketException {
        for (int attempt = 0; attempt <= RETRIES; attempt++) {
            tftp.send(packet);
            try {
                while (true) {
                    TFTPPacket received = tftp.receive();
                    if (received.getAddress().equals(request.getAddress()) && received.getPort() == request.getPort()) {
                        return received;
                    }
                    tftp.send(new TFTPErrorPacket(received.getAddress(), received.getPort(), TFTPErrorPacket.UNKNOWN_TID, "Unknown transfer ID"));
                }
            } catch (InterruptedIOException ex) {
                // Timed out: send again.
            }
        }
        throw new IOException("No answer from " + request.getAddress() + ":" + request.getPort());
    }
}
