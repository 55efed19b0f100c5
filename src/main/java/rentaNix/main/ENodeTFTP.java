/*
 * Sends files to a device over TFTP through one client socket, reading the device's IP and port
 * from deviceSettings at each send. The constructor opens the socket, connect reopens it with a
 * chosen timeout count, and close shuts it and nulls the client. SendFilesTask first sends one
 * ".del" request per name in remoteExistFiles. It then sends each local file under a mirrored
 * /Config path through SendSingleRegularFileTask and stops at the first failure.
 */
package rentaNix.main;

import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;
import enode.common.interfac.ENodeDeviceSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

/**
 * @brief TFTP connection manager
 * @details manager to connect with TFTPClient
 */
public class ENodeTFTP implements AutoCloseable {
	private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();
	private final ENodeDeviceSettings deviceSettings;
	/**
	 * Shared by all inner tasks, which are non-static and call sendFile on it; null after close.
	 */
	private TFTPClient tftpClient;

	/**
	 * If open throws SocketException, the trace is printed and the client exists but is not open;
	 * connect can reopen it.
	 */
	public ENodeTFTP(final ENodeDeviceSettings deviceSettings) {
		this.deviceSettings = deviceSettings;

		try {
			this.tftpClient = new TFTPClient();
			tftpClient.open();
			// One timeout is allowed until connect sets another count.
			tftpClient.setMaxTimeouts(1);
		}
		catch (final SocketException se) {
			se.printStackTrace();
		}

	}

	/**
	 * Returns an empty list once the socket reopens, or one message with the connection details on
	 * SocketException.
	 */
	public ArrayList<ENodeErrorMessage> connect(final int maxTimeouts) {
		final ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<ENodeErrorMessage>();
		try {
			// The socket opened by the constructor is closed before a new one is opened.
			tftpClient.close();
			tftpClient.open();
			tftpClient.setMaxTimeouts(maxTimeouts);
		} catch (final SocketException ex) {
			errorMessages.add(new ENodeErrorMessage(getConnectionFailedMessage(), ex));
		}
		return errorMessages;
	}

	/**
	 * Looks up the bundle pattern under this key and fills {0} with the FTP channel's IP and {1}
	 * with the login port. A plain {1} goes through MessageFormat number formatting, so port 6969
	 * shows as 6,969 in an English locale.
	 */
	public String getConnectionDetails() {
		return MessageFormat.format(eNodeBundle.getString("{IP=\"{0}\" PORT=\"{1}\"}"), deviceSettings.getFtpEthernetChannel().getIpAddress(), deviceSettings.getFtpLoginInformation().getPort());
	}

	public String getConnectionFailedMessage() {
		// The failure text comes first, then one space, then the details.
		String message = eNodeBundle.getString("FAILED TO CONNECT.");
		message += " " + getConnectionDetails();
		return message;
	}

	public TFTPClient getTftpClient() {
		return tftpClient;
	}

	public ENodeDeviceSettings getDeviceSettings() {
		return deviceSettings;
	}

	/**
	 * Closes only an open client, then nulls the field, so a second call does nothing.
	 */
	@Override
	public void close() {
		if (tftpClient != null) {
			if (tftpClient.isOpen()) {
				tftpClient.close();
			}
			tftpClient = null;

		}
	}

	/**
	 * Depth-first walk: each directory is added once, each other entry goes to files, and a null
	 * listing throws IOException with that path.
	 */
	private void findLocalFiles(final File testFile, final ArrayList<File> directories, final ArrayList<File> files)
			throws IOException {
		// recursively add testFile or files in testFile (if it is a directory) to files
		if (testFile.isDirectory()) {
			if (!directories.contains(testFile)) {
				directories.add(testFile);
			}
			File[] contents = testFile.listFiles();
			if (contents == null) {
				throw new IOException(testFile.getPath());
			}
			for (File subFile : contents) {
				findLocalFiles(subFile, directories, files);
			}
		} else {
			files.add(testFile);
		}
	}

	/**
	 * Runs a delete-request phase, then uploads the specified files one at a time and returns the
	 * collected error messages.
	 */
	public class SendFilesTask extends SwingWorker<ArrayList<ENodeErrorMessage>, SendSingleRegularFileTask> {

		private final Collection<File> localFilesSpecified;
		private final File localBase;

		private final Consumer<List<SendSingleRegularFileTask>> processConsumer;
		ArrayList<String> remoteExistFiles = new ArrayList<String>(); 
		/**
		 * Supplies the bytes sent with the .del requests; deleted locally once that phase ends,
		 * whether it succeeded or not.
		 */
		File removefile = null;

		public SendFilesTask(ArrayList<String> remoteExistFiles, File removefile, File localBase, Collection<File> localFiles,
				final Consumer<List<SendSingleRegularFileTask>> processConsumer) {
			this.localBase = localBase;
			localFilesSpecified = localFiles;
			this.processConsumer = processConsumer;
			this.removefile = removefile;
			this.remoteExistFiles = remoteExistFiles;
		}

		/**
		 * localFile must be localBase or lie below it. With localBase /home/u/cfg and localFile
		 * /home/u/cfg/net/a.txt the result is /Config/net/a.txt.
		 */
		private String getRemotePath(final File localFile) {
			// build path from localBase to localFile to 
			// create equal directory structure on remote host
			final ArrayList<File> parentDirectoriesToBase= new ArrayList<>();
			File file = localFile;
			while (file.equals(localBase) == false) {
				parentDirectoriesToBase.add(0, file);
				file = file.getParentFile();
			}
			String remotePath = "/Config";
			for (final File d : parentDirectoriesToBase) {
				remotePath += "/" + d.getName();
			}
			return remotePath;
		}

		@Override
		protected ArrayList<ENodeErrorMessage> doInBackground() {

			FileInputStream removeFileInputStream = null;
			final ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<ENodeErrorMessage>();

			setProgress(0);

			try {
				// request deletion of each existing remote file by sending "<name>.del"
				removeFileInputStream = new FileInputStream(removefile);
				// Progress counts the requests: with 4 names it reaches 25, 50, 75 and 100, with a
				// 500 ms pause after each.
				for(int i = 0; i < remoteExistFiles.size(); i++){
					setProgress(100 * (i + 1) / remoteExistFiles.size());

					final int port = deviceSettings.getFtpLoginInformation().getPort();
					final String ipAddress = deviceSettings.getFtpEthernetChannel().getIpAddress();
					String deleteCommand = remoteExistFiles.get(i)+".del";
					System.out.println(deleteCommand);

					tftpClient.sendFile(deleteCommand, TFTP.BINARY_MODE, removeFileInputStream, ipAddress, port);
					Thread.sleep(500);
				}

			}
			catch (Exception ex) {
				// A failure here returns one message, and no file is uploaded.
				ex.printStackTrace();
				return new ArrayList<>(Arrays.asList(new ENodeErrorMessage("", ex)));
			} finally{
				if (removeFileInputStream != null) {
					try {
						removeFileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				removefile.delete();
			}

			try {
				// find all local files specified
				final ArrayList<File> localFilesAll= new ArrayList<>();
				final ArrayList<File> localDirectoriesAll= new ArrayList<>();

				for (final File inFile : localFilesSpecified) {
					if (inFile.isDirectory()) {
						localDirectoriesAll.add(inFile);
					}
					findLocalFiles(inFile, localDirectoriesAll, localFilesAll);
				}

				// Progress restarts at 0 for the upload phase.
				setProgress(0);

				for (int fileIndex=0;fileIndex<localFilesAll.size();++fileIndex) {

					final File localFile = localFilesAll.get(fileIndex);
					final String remotePath = getRemotePath(localFile);

					// The full mirrored path, file name included, is the remote name given to
					// sendFile.
					final SendSingleRegularFileTask sendSingleRegularFileTask = new SendSingleRegularFileTask(localFile, remotePath);

					publish(sendSingleRegularFileTask);

					boolean taskFinished = false;
					try {
						// run executes synchronously, so get returns at once and files go out in
						// order.
						sendSingleRegularFileTask.run();
						final ENodeErrorMessage errorMessage = sendSingleRegularFileTask.get();
						if (errorMessage != null) {
							errorMessages.add(errorMessage);
						} else {
							taskFinished = true;
						}
					} catch (final ExecutionException ex) {
						final ENodeErrorMessage errorMessage = new ENodeErrorMessage("", ex.getCause());
						errorMessages.add(errorMessage);
					} finally {
						sendSingleRegularFileTask.cancel(true);
					}

					if (taskFinished == false) {
						// The first failed file ends the loop.
						break;
					}

					// With 4 files the progress steps are 25, 50, 75 and 100.
					setProgress(100 * (fileIndex + 1) / localFilesAll.size());

					// wait before sending the next file
					Thread.sleep(500);
				}
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				return new ArrayList<>(Arrays.asList(new ENodeErrorMessage("", ex)));
			} 
			catch (final InterruptedException ex) {
				ex.printStackTrace();
				return new ArrayList<>(Arrays.asList(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED)));
			}

			return errorMessages;
		}

		@Override
		protected void process(final List list) {
			processConsumer.accept(list);
		}

	}



	/**
	 * Sends one local file in binary mode under remotePath, returning null on success or a message
	 * wrapping any exception.
	 */
	public class SendSingleRegularFileTask extends SwingWorker<ENodeErrorMessage, Void> {

		private final File localFile;
		private final String remotePath;
		/**
		 * Kept as a field so finally can close it when sendFile throws.
		 */
		FileInputStream localInputStream;

		public SendSingleRegularFileTask(final File localFile, final String remotePath) {
			this.localFile = localFile;
			this.remotePath = remotePath;
		}

		/**
		 * For /Config/net/a.txt this returns a.txt.
		 */
		public String getFilename() {
			String[] splitString = remotePath.split("/");
			return splitString[splitString.length - 1];
		}

		@Override
		protected ENodeErrorMessage doInBackground() throws InterruptedException {

			try{
				localInputStream = new FileInputStream(localFile);
				// Read at each send, so a settings change applies to the next file.
				final String ipAddress = deviceSettings.getFtpEthernetChannel().getIpAddress();
				final int port = deviceSettings.getFtpLoginInformation().getPort();
				System.out.println(remotePath);

				setProgress(0);

				tftpClient.sendFile(remotePath, TFTP.BINARY_MODE, localInputStream, ipAddress, port);

				setProgress(100);

				localInputStream.close();
				return null;
			} catch (final Exception thrown) {

				return new ENodeErrorMessage("", thrown);

			} finally {
				if (localInputStream != null) {
					try {
						localInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
