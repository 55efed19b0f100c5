package rentaNix.main;

import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;
import enode.common.interfac.ENodeDeviceSettings;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import javax.swing.SwingWorker;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP connection to a device (commons-net {@link FTPClient}, passive mode, binary transfers),
 * using the address and login of its device settings.
 */
public class ENodeFTP implements AutoCloseable {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();
    private final ENodeDeviceSettings deviceSettings;
    private final FTPClient ftpClient = new FTPClient();

    /**
     * @param deviceSettings the device's address and FTP login
     */
    public ENodeFTP(ENodeDeviceSettings deviceSettings) {
        this.deviceSettings = deviceSettings;
    }

    /**
     * Connects and logs in, then sets passive mode and binary file type.
     *
     * @return the errors; empty when connected
     */
    public ArrayList<ENodeErrorMessage> connect() {
        final ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();
        final ENodeDeviceSettings.FtpLoginInformation login = deviceSettings.getFtpLoginInformation();
        try {
            ftpClient.setConnectTimeout(CONNECT_TIMEOUT_MS);
            ftpClient.connect(deviceSettings.getFtpEthernetChannel().getIpAddress(), login.getPort());
            // A TCP connection alone does not mean the server accepted. The greeting reply is
            // checked first, and login is only tried after a positive reply.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
                    || !ftpClient.login(login.getUsername(), login.getPassword())) {
                errorMessages.add(new ENodeErrorMessage(getConnectionFailedMessage() + " " + ftpClient.getReplyString().trim()));
                // Closing here leaves the client disconnected after any failure, so connect() can
                // be called again.
                close();
                return errorMessages;
            }
            // These are set after login. Binary type sends bytes unchanged; FTP's default ASCII
            // type may convert line endings.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException ex) {
            errorMessages.add(new ENodeErrorMessage(getConnectionFailedMessage(), ex));
            close();
        }
        return errorMessages;
    }

    private String getConnectionFailedMessage() {
        return eNodeBundle.getString("FAILED TO CONNECT.") + " " + MessageFormat.format(eNodeBundle.getString("{IP=\"{0}\" PORT=\"{1}\"}"),
                deviceSettings.getFtpEthernetChannel().getIpAddress(), deviceSettings.getFtpLoginInformation().getPort());
    }

    /**
     * @return the underlying FTP client
     */
    public FTPClient getFtpClient() {
        return ftpClient;
    }

    /**
     * @return the device settings this connection uses
     */
    public ENodeDeviceSettings getDeviceSettings() {
        return deviceSettings;
    }

    /**
     * Downloads a remote file.
     *
     * @param remotePath the remote file
     * @param out receives the content
     * @throws IOException when the transfer fails or the server refuses it
     */
    public void getRemoteFile(String remotePath, OutputStream out) throws IOException {
        if (!ftpClient.retrieveFile(remotePath, out)) {
            throw replyException(remotePath);
        }
    }

    /**
     * @param remotePath the remote file to delete
     * @throws IOException when the server refuses it
     */
    public void deleteRemoteFile(String remotePath) throws IOException {
        if (!ftpClient.deleteFile(remotePath)) {
            throw replyException(remotePath);
        }
    }

    /**
     * Deletes a remote folder with everything in it.
     *
     * @param remotePath the remote folder
     * @throws IOException when the server refuses a deletion
     */
    public void deleteRemoteDirectory(String remotePath) throws IOException {
        for (FTPFile file : ftpClient.listFiles(remotePath)) {
            // Skipping "." and ".." stops the recursion from entering the folder itself or its
            // parent.
            if (file.getName().equals(".") || file.getName().equals("..")) {
                continue;
            }
            final String path = remotePath + "/" + file.getName();
            if (file.isDirectory()) {
                deleteRemoteDirectory(path);
            } else {
                deleteRemoteFile(path);
            }
        }
        // The folder is removed only after its content, because servers refuse to remove a
        // non-empty folder.
        if (!ftpClient.removeDirectory(remotePath)) {
            throw replyException(remotePath);
        }
    }

    private IOException replyException(String remotePath) {
        return new IOException(remotePath + ": " + ftpClient.getReplyString().trim());
    }

    /**
     * Logs out and disconnects; does nothing when not connected.
     */
    @Override
    public void close() {
        if (ftpClient.isConnected()) {
            try {
                // A failed logout is ignored because disconnect still follows.
                ftpClient.logout();
            } catch (IOException ex) {
                // the connection is closed below anyway
            }
            try {
                ftpClient.disconnect();
            } catch (IOException ex) {
                ENodeLogger.log(Level.FINE, "FTP disconnect failed", ex);
            }
        }
    }

    /** Adds testFile to files, or when it is a folder, the folder to directories and its content recursively. */
    private static void findLocalFiles(File testFile, ArrayList<File> directories, ArrayList<File> files) {
        if (testFile.isDirectory()) {
            // The check avoids listing a folder twice when it is given and also lies inside
            // another given folder. Files have no such check, so a file given twice is sent twice.
            if (!directories.contains(testFile)) {
                directories.add(testFile);
            }
            // listFiles returns null when the folder cannot be read, and it is then treated as
            // empty.
            final File[] contents = testFile.listFiles();
            if (contents != null) {
                for (File subFile : contents) {
                    findLocalFiles(subFile, directories, files);
                }
            }
        } else {
            files.add(testFile);
        }
    }

    /**
     * Sends local files and folders below a remote base folder, keeping their paths relative to a
     * local base: first creates the remote folders, then sends the files one by one, publishing the
     * task of each file. The progress is the share of files sent; the result is the errors (the
     * sending stops at the first failed file).
     */
    public class SendFilesTask extends SwingWorker<ArrayList<ENodeErrorMessage>, SendSingleRegularFileTask> {

        private final File localBase;
        private final String remoteBaseDirectory;
        private final Collection<File> localFiles;
        private final Consumer<List<SendSingleRegularFileTask>> processConsumer;

        /**
         * @param localBase the local folder that corresponds to the remote base folder
         * @param remoteBaseDirectory the remote base folder
         * @param localFiles the files and folders (below localBase) to send
         * @param processConsumer receives the published file tasks on the event thread
         */
        public SendFilesTask(File localBase, String remoteBaseDirectory, Collection<File> localFiles,
                Consumer<List<SendSingleRegularFileTask>> processConsumer) {
            this.localBase = localBase;
            this.remoteBaseDirectory = remoteBaseDirectory;
            this.localFiles = localFiles;
            this.processConsumer = processConsumer;
        }

        /** The remote path of a local file or folder: the remote base plus its path below localBase. */
        private String getRemotePath(File localFile) {
            String remotePath = remoteBaseDirectory;
            // A path relativized against localBase itself is one empty part. It is skipped, so
            // localBase maps to remoteBaseDirectory.
            for (Path part : localBase.toPath().relativize(localFile.toPath())) {
                if (!part.toString().isEmpty()) {
                    remotePath += "/" + part;
                }
            }
            return remotePath;
        }

        /** Creates each level of a remote folder; a level that already exists is left as it is. */
        private void makeRemoteDirectories(String remotePath) throws IOException {
            // A leading "/" keeps the path absolute: "/a/b" creates "/a", then "/a/b". The result
            // of makeDirectory is ignored, so an existing level is not an error.
            String path = remotePath.startsWith("/") ? "" : null;
            for (String part : remotePath.split("/")) {
                if (!part.isEmpty()) {
                    path = path == null ? part : path + "/" + part;
                    ftpClient.makeDirectory(path);
                }
            }
        }

        @Override
        protected ArrayList<ENodeErrorMessage> doInBackground() {
            final ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<>();
            setProgress(0);
            try {
                final ArrayList<File> directories = new ArrayList<>();
                final ArrayList<File> files = new ArrayList<>();
                for (File localFile : localFiles) {
                    findLocalFiles(localFile, directories, files);
                }
                // The remote folders are made before any file because an upload into a missing
                // folder fails.
                makeRemoteDirectories(remoteBaseDirectory);
                for (File directory : directories) {
                    makeRemoteDirectories(getRemotePath(directory));
                }
                for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
                    if (isCancelled()) {
                        errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED));
                        break;
                    }
                    final SendSingleRegularFileTask task = new SendSingleRegularFileTask(files.get(fileIndex), getRemotePath(files.get(fileIndex)));
                    // The task is published before it runs so the listener can show its progress
                    // while it streams.
                    publish(task);
                    // The file task runs synchronously on this worker's thread, so only one
                    // transfer uses the FTP client at a time. get() then returns at once.
                    task.run();
                    final ENodeErrorMessage errorMessage = task.get();
                    if (errorMessage != null) {
                        errorMessages.add(errorMessage);
                        break;
                    }
                    // The progress is an integer percentage: 3 of 8 files gives 37.
                    setProgress(100 * (fileIndex + 1) / files.size());
                }
            } catch (IOException ex) {
                errorMessages.add(new ENodeErrorMessage("", ex));
            } catch (InterruptedException ex) {
                errorMessages.add(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED));
            } catch (ExecutionException ex) {
                errorMessages.add(new ENodeErrorMessage("", ex.getCause()));
            }
            return errorMessages;
        }

        @Override
        protected void process(List<SendSingleRegularFileTask> tasks) {
            processConsumer.accept(tasks);
        }
    }

    /**
     * Sends one local file to a remote path; the progress goes from 0 to 100 while it streams. The
     * result is null on success, otherwise the error.
     */
    public class SendSingleRegularFileTask extends SwingWorker<ENodeErrorMessage, Void> {

        private final File localFile;
        private final String remotePath;

        SendSingleRegularFileTask(File localFile, String remotePath) {
            this.localFile = localFile;
            this.remotePath = remotePath;
        }

        /**
         * @return the name of the file being sent
         */
        public String getFilename() {
            // This is the text after the last '/', or the whole path when there is none.
            return remotePath.substring(remotePath.lastIndexOf('/') + 1);
        }

        @Override
        protected ENodeErrorMessage doInBackground() {
            setProgress(0);
            try (InputStream in = new FileInputStream(localFile)) {
                // This opens the data connection. Null means the server refused the upload.
                final OutputStream out = ftpClient.storeFileStream(remotePath);
                if (out == null) {
                    throw replyException(remotePath);
                }
                final long length = localFile.length();
                long sent = 0;
                // The data stream must be closed before completePendingCommand(). The server's
                // final transfer reply only comes after the data connection ends.
                try (out) {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        sent += read;
                        // The long arithmetic keeps large files from overflowing: 4096 of 10000
                        // bytes gives 40. An empty file never enters the loop, so a length of 0 is
                        // never a divisor.
                        setProgress((int) (100 * sent / length));
                    }
                }
                if (!ftpClient.completePendingCommand()) {
                    throw replyException(remotePath);
                }
                setProgress(100);
                return null;
            } catch (IOException ex) {
                return new ENodeErrorMessage("", ex);
            }
        }
    }
}
