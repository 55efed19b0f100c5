/*
 * Stand-in for a real device on the network: a device on 127.0.0.1 that receives configuration
 * files over FTP (port 21), SFTP (22) and TFTP (69), serves /file_list.txt over HTTP
 * (80), answers the diagnostics commands REBOOT and CLOSE (5020), and keeps everything in a folder.
 */
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import enode.common.generic.ModuleBitEnum;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The stand-in device. {@link #start(File)} starts all its services; {@link #stop()} stops them.
 */
public class StandInDevice {

    private static final String HOST = "127.0.0.1";
    private static final String USERNAME = "admin";
    private static final String PASSWORD = "admin";
    private static final int FTP_PORT = 21;
    private static final int SFTP_PORT = 22;
    private static final int TFTP_PORT = 69;
    private static final int HTTP_PORT = 80;
    private static final int DIAGNOSTICS_PORT = 5020;

    private final File folder;
    private FtpServer ftpServer;
    private SshServer sshServer;
    private TftpServer tftpServer;
    private HttpServer httpServer;
    private ServerSocket diagnosticsSocket;

    private StandInDevice(File folder) {
        this.folder = folder.toPath().toAbsolutePath().normalize().toFile();
    }

    /**
     * Starts the device on 127.0.0.1 with its files in the given folder.
     *
     * @param folder the device's folder, created when missing; null for a new temporary folder
     * @return the running device
     * @throws Exception when a service cannot start (the ones already started are stopped)
     */
    public static StandInDevice start(File folder) throws Exception {
        StandInDevice device = new StandInDevice(folder != null ? folder : Files.createTempDirectory("standin-device").toFile());
        try {
            device.startServices();
        } catch (Exception ex) {
            device.stop();
            throw ex;
        }
        return device;
    }

    /**
     * @return the folder holding what the device received
     */
    public File getFolder() {
        return folder;
    }

    /**
     * Stops every service that runs.
     */
    public void stop() {
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (sshServer != null) {
            try {
                sshServer.stop(true);
            } catch (IOException ex) {
                System.out.println("SFTP stop failed: " + ex);
            }
        }
        if (tftpServer != null) {
            tftpServer.stop();
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
        if (diagnosticsSocket != null) {
            try {
                diagnosticsSocket.close();
            } catch (IOException ex) {
                System.out.println("Diagnostics stop failed: " + ex);
            }
        }
    }

    private void startServices() throws Exception {
        // The supported protocols (the mask the program reads from /home/model.txt), and the
        // folders the program writes into.
        long model = (1L << ModuleBitEnum.MODBUS_C.bit_offset) | (1L << ModuleBitEnum.MODBUS_S.bit_offset)
                | (1L << ModuleBitEnum.IEC104_C.bit_offset);
        Files.createDirectories(new File(folder, "home/Command").toPath());
        Files.createDirectories(new File(folder, "Config").toPath());
        Files.writeString(new File(folder, "home/model.txt").toPath(), model + "\n");
        startFtp();
        startSftp();
        tftpServer = new TftpServer(folder.toPath(), InetAddress.getByName(HOST), TFTP_PORT);
        startHttp();
        startDiagnostics();
    }

    private void startFtp() throws FtpException {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(HOST);
        listenerFactory.setPort(FTP_PORT);
        serverFactory.addListener("default", listenerFactory.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USERNAME);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(folder.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("print", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
                System.out.println("FTP received " + session.getFileSystemView().getFile(request.getArgument()).getAbsolutePath());
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult onDeleteEnd(FtpSession session, FtpRequest request) throws FtpException {
                System.out.println("FTP deleted " + session.getFileSystemView().getFile(request.getArgument()).getAbsolutePath());
                return FtpletResult.DEFAULT;
            }
        });
        serverFactory.setFtplets(ftplets);
        ftpServer = serverFactory.createServer();
        ftpServer.start();
    }

    private void startSftp() throws IOException {
        File keyFolder = folder.getParentFile() != null ? folder.getParentFile() : folder;
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost(HOST);
        sshServer.setPort(SFTP_PORT);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(keyFolder, "standin-device-hostkey.ser").toPath()));
        sshServer.setPasswordAuthenticator((username, password, session) -> USERNAME.equals(username) && PASSWORD.equals(password));
        SftpSubsystemFactory sftpFactory = new SftpSubsystemFactory();
        sftpFactory.addSftpEventListener(new SftpEventListener() {
            @Override
            public void closed(ServerSession session, String remoteHandle, Handle localHandle, Throwable thrown) {
                if (localHandle instanceof FileHandle
                        && ((FileHandle) localHandle).getOpenOptions().contains(StandardOpenOption.WRITE)) {
                    System.out.println("SFTP received " + localHandle.getFile());
                }
            }
        });
        sshServer.setSubsystemFactories(List.of(sftpFactory));
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(folder.toPath()));
        sshServer.start();
    }

    private void startHttp() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        httpServer.createContext("/", this::answerHttp);
        httpServer.start();
    }

    /** /file_list.txt lists the files under Config; other paths get 404. */
    private void answerHttp(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/file_list.txt")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = fileList().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** @return one "/Config/..." line per file under the folder's Config folder */
    private String fileList() throws IOException {
        Path config = folder.toPath().resolve("Config");
        if (!Files.isDirectory(config)) {
            return "";
        }
        try (Stream<Path> files = Files.walk(config)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> "/Config/" + config.relativize(file).toString().replace(File.separatorChar, '/') + "\n")
                    .sorted()
                    .collect(Collectors.joining());
        }
    }

    private void startDiagnostics() throws IOException {
        diagnosticsSocket = new ServerSocket(DIAGNOSTICS_PORT, 50, InetAddress.getByName(HOST));
        Thread acceptor = new Thread(() -> {
            while (!diagnosticsSocket.isClosed()) {
                try {
                    Socket socket = diagnosticsSocket.accept();
                    Thread connection = new Thread(() -> answerDiagnostics(socket), "standin-diagnostics-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException ex) {
                    // The socket was closed by stop().
                }
            }
        }, "standin-diagnostics");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Answers "REBOOT" with "OK REBOOT", "CLOSE" with "OK CLOSE" (then closes), others with "ERROR". */
    private void answerDiagnostics(Socket socket) {
        try (socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                System.out.println("Diagnostics command: " + command);
                if (command.equals("REBOOT")) {
                    System.out.println("REBOOT requested");
                    out.print("OK REBOOT\n");
                    out.flush();
                } else if (command.equals("CLOSE")) {
                    out.print("OK CLOSE\n");
                    out.flush();
                    return;
                } else {
                    out.print("ERROR\n");
                    out.flush();
                }
            }
        } catch (IOException ex) {
            System.out.println("Diagnostics connection failed: " + ex);
        }
    }

    /**
     * Starts the device and runs until the process is stopped.
     *
     * @param args optional: the device's folder (default: a new temporary folder)
     * @throws Exception when a service cannot start
     */
    public static void main(String[] args) throws Exception {
        StandInDevice device = start(args.length > 0 ? new File(args[0]) : null);
        System.out.println("Stand-in device on " + HOST + ", folder " + device.getFolder());
        System.out.println("FTP " + FTP_PORT + ", SFTP " + SFTP_PORT + ", TFTP " + TFTP_PORT + ", HTTP " + HTTP_PORT
                + ", diagnostics " + DIAGNOSTICS_PORT + "; user " + USERNAME + ", password " + PASSWORD);
        Thread.currentThread().join();
    }
}
