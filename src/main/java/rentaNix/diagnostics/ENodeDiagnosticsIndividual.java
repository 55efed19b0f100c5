package rentaNix.diagnostics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.swing.SwingWorker;
import rentaNix.diagnostics.ENodeDiagnosticsConnectionState.Type;
import rentaNix.diagnostics.commands.DiagnosticCommand;

/**
 * A diagnostics session with one device over TCP (text lines, UTF-8). It connects, then sends the
 * queued commands in order, also those queued after {@link #execute()}, and expects "OK " + the
 * command's line as each answer. The session ends after the close command's answer (CLOSED), when
 * no command arrives for 30 seconds (CLOSED), on a failure (ERROR) or when cancelled (CANCELLED).
 * Every change of state fires "connectionState".
 */
public class ENodeDiagnosticsIndividual extends SwingWorker<Void, Void> {

    /**
     * The connect timeout, the timeout for each answer, and the idle wait for the next command.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int ANSWER_TIMEOUT_MS = 5000;
    private static final int IDLE_TIMEOUT_S = 30;

    private final String ipAddress;
    private final int port;
    private final LinkedBlockingQueue<DiagnosticCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Written on the worker thread and read from any thread.
     */
    private volatile ENodeDiagnosticsConnectionState connectionState;

    /**
     * @param ipAddress the device's address
     * @param port the device's diagnostics port
     */
    public ENodeDiagnosticsIndividual(String ipAddress, int port) {
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Queues a command; it may be called before or while the worker runs, from any thread.
     *
     * @param command the command to send
     */
    public void addCommandToQueue(DiagnosticCommand command) {
        commandQueue.add(command);
    }

    /**
     * @return the current state, null before the worker has started
     */
    public ENodeDiagnosticsConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    protected Void doInBackground() {
        // Fired before connecting so listeners see the target as "host:port" during the attempt.
        changeConnectionState(Type.CONNECTING, ipAddress + ":" + port);
        // try-with-resources closes the socket on every exit, including the early returns.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);
            // Set after connecting, so it limits each readLine. An expired read throws an
            // IOException and ends the session as ERROR.
            socket.setSoTimeout(ANSWER_TIMEOUT_MS);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            final Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            changeConnectionState(Type.CONNECTED, "");
            while (true) {
                // Commands queued before execute are sent first, in order. After 30 s with no
                // command, the session ends as CLOSED.
                final DiagnosticCommand command = commandQueue.poll(IDLE_TIMEOUT_S, TimeUnit.SECONDS);
                if (command == null) {
                    changeConnectionState(Type.CLOSED, "");
                    return null;
                }
                writer.write(command.getLine() + "\n");
                // The writer buffers. Without flush the device never receives the line, and
                // readLine waits until the answer timeout.
                writer.flush();
                // null when the device closes the stream. That fails the comparison and is
                // reported as "-> null".
                final String answer = reader.readLine();
                // Must match exactly: "REBOOT" expects "OK REBOOT".
                if (!("OK " + command.getLine()).equals(answer)) {
                    changeConnectionState(Type.ERROR, command.getLine() + " -> " + answer);
                    return null;
                }
                // The close command ends the session only after its answer has matched.
                if (command.isClose()) {
                    changeConnectionState(Type.CLOSED, "");
                    return null;
                }
            }
        } catch (InterruptedException ex) {
            changeConnectionState(Type.CANCELLED, "");
        } catch (IOException | RuntimeException ex) {
            // A cancel during socket I/O shows up as an IOException. isCancelled tells it apart
            // from a real failure.
            if (isCancelled()) {
                changeConnectionState(Type.CANCELLED, "");
            } else {
                changeConnectionState(Type.ERROR, ex.toString());
            }
        }
        return null;
    }

    private void changeConnectionState(Type type, String message) {
        final ENodeDiagnosticsConnectionState oldState = connectionState;
        connectionState = new ENodeDiagnosticsConnectionState(type, message);
        // Each state is a new object, so every change fires, even when the type repeats.
        firePropertyChange("connectionState", oldState, connectionState);
    }
}
