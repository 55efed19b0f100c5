/*
 * Manages one SSH session and its SFTP channel, built from the stored host, port, user and
 * password, and moves files between the local disk and the remote host. connect must succeed
 * before any transfer, because every transfer method uses the sftp channel, which is null until
 * then. close disconnects the channel and the session. Transfers call cd and then use names
 * relative to it, so all callers share the channel's remote working directory. The non-static
 * inner SwingWorker tasks call these outer methods on the same channel, and SendFilesTask runs one
 * SendSingleRegularFileTask per file, one after another.
 */
package rentaNix.main;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import enode.common.error.ENodeErrorMessage;
import enode.common.error.ENodeErrorMessageType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * @brief SFTP connection manager
 * @details manager to connect with SFTP Class
 */
public class ENodeSFTP implements AutoCloseable {
	private final ResourceBundle eNodeBundle = ENodeMain.getResourceBundle();
	String ip;			///< target IP for connection
	int port;			///< target port for connection
	String username;	///< target user name for connection
	String password;	///< target password for connection
	/**
	 * Set by connect and cleared by close; its remote working directory carries over from one call
	 * to the next.
	 */
	ChannelSftp sftp = null;
	/**
	 * Session that owns sftp; close disconnects it after the channel.
	 */
	Session sshSession = null;

	public ArrayList<ENodeErrorMessage> connect() {
		ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<ENodeErrorMessage>();

		JSch jsch = new JSch();
		try {
			jsch.getSession(username, ip, port);
			sshSession = jsch.getSession(username, ip, port);
			ENodeMain.LOGGER.info("ftp---Session created.");
			sshSession.setPassword(password);
			sshSession.setConfig("StrictHostKeyChecking", "no");
			sshSession.connect();
			ENodeMain.LOGGER.info("ftp---Session connected.");

			// openChannel("sftp") returns a ChannelSftp, which is why the cast below holds.
			Channel channel = sshSession.openChannel("sftp");
			channel.connect();
			ENodeMain.LOGGER.info("Opening Channel.");
			sftp = (ChannelSftp) channel;
		} catch (JSchException e) {
			// On failure the list holds this one message and sftp keeps its previous value, null
			// on a first attempt, so callers check the list before transferring.
			errorMessages.add(new ENodeErrorMessage("SFTP connect faild MSG", e));
		}
		return errorMessages;
	}

	/**
	 * Replaces any existing localFile with the remote file's bytes and returns it; an
	 * SftpException or IOException prints its trace and yields null instead of being thrown. The
	 * return inside try still runs finally, so the stream is closed on success too.
	 */
	public File  downloadFile(String directory, String remoteFileName, String localFile){

		File file = null;
		OutputStream output = null;

		try {
			file = new File(localFile);
			if(file.exists())
			{
				file.delete();
			}

			file.createNewFile();

			// A remote directory that does not exist throws SftpException here, which the catch
			// below handles.
			sftp.cd(directory);
			output = new FileOutputStream(file);
			sftp.get(remoteFileName, output);
			return file;
		} catch (SftpException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(output != null){
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		// A failed download leaves no partial file behind.
		if (file != null) {
			file.delete();
		}
		return null;
	}

	/**
	 * Copies the local file to destFileName inside destDirectory; SftpException from cd, mkdir or
	 * put and FileNotFoundException for a missing local file reach the caller.
	 */
	public void uploadFile(String destDirectory, String uploadFilePath, String destFileName) throws SftpException, FileNotFoundException {

		FileInputStream in = null;
		// The directory is created only when it cannot be entered.
		try {
			sftp.cd(destDirectory);
		} catch (SftpException e) {
			// If mkdir fails, its SftpException propagates and nothing is uploaded.
			sftp.mkdir(destDirectory);
			sftp.cd(destDirectory);
		}
		File file = new File(uploadFilePath);
		in = new FileInputStream(file);
		try {
			sftp.put(in, destFileName);
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

    }

	/**
	 * Writes a zero-byte destFileName into destDirectory; unlike uploadFile it creates no
	 * directory, so a missing one throws SftpException.
	 */
	public void uploadEmptyFile(String destDirectory, String destFileName) throws SftpException, FileNotFoundException {

		sftp.cd(destDirectory);
		sftp.put(new ByteArrayInputStream("".getBytes()), destFileName);
	}

	/**
	 * Recursively copies sourcePath into destinationPath: a regular file is put with OVERWRITE,
	 * and a directory is recreated under destinationPath with each entry uploaded into it. Names
	 * starting with '.' are skipped at every level. For example, /l/cfg sent to /r puts
	 * /l/cfg/a.txt at /r/cfg/a.txt.
	 */
	public void uploadFolder(String sourcePath, String destinationPath) throws SftpException, FileNotFoundException, IOException {

		// Holds only this call's own file stream; each recursive call opens and closes its own.
		FileInputStream in = null;

		try {
			File sourceFile = new File(sourcePath);

			// If it is a file
			if (sourceFile.isFile()) {
				// move to the directory where the file has to be put
				sftp.cd(destinationPath);

				// Confirm the file isn't starting with . (unix hidden file)
				if (!sourceFile.getName().startsWith(".")) {
					in = new FileInputStream(sourceFile);
					sftp.put(in, sourceFile.getName(), ChannelSftp.OVERWRITE);
				}

			}

			else {
				System.out.println("inside else " + sourceFile.getName());
				// listFiles returns null for a path that is not a readable directory, and such a
				// path is skipped without error.
				File[] files = sourceFile.listFiles();
				if (files != null && !sourceFile.getName().startsWith(".")) {


					sftp.cd(destinationPath);
					SftpATTRS attrs = null;

					// check if the directory is already existing
					try {
						// Any failure of stat, not only a missing path, leads to creating the
						// directory.
						attrs = sftp.stat(destinationPath + "/" + sourceFile.getName());
					} catch (Exception e) {
						System.out.println(destinationPath + "/" + sourceFile.getName() + " not found");
					}

					// else create a directory
					if (attrs != null) {
						System.out.println("Directory exists IsDir=" + attrs.isDir());
					} else {
						System.out.println("Creating dir " + sourceFile.getName());
						// The name is relative, so the directory is made inside destinationPath
						// after the cd above.
						sftp.mkdir(sourceFile.getName());

					}


					for (File f: files) {
						// Each child gets its absolute local path and the remote directory just
						// ensured as its destination.
						uploadFolder(f.getAbsolutePath(), destinationPath + "/" + sourceFile.getName());
					}

				}
			}
		} 
		finally {
			if (null != in) {

				in.close();

			}
		}
	}

	/**
	 * Only stores the settings; nothing touches the network until connect.
	 */
	public ENodeSFTP(String ip, int port, String username, String password) {
		super();
		this.ip = ip;
		this.port = port;
		this.username = username;
		this.password = password;
		System.out.println("SFTP login info, ip = " + ip + " , port = " + port + " , name = " + username);

	}


	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}


	public String getPassword() {
		return password;
	}


	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Disconnects the channel before its session and nulls each one it disconnects; a second call
	 * does nothing once both are null.
	 */
	@Override
	public void close() {
		System.out.println("!!!   SFTP close   !!!");
		if (sftp != null && sftp.isConnected()) {
			sftp.disconnect();
			sftp = null;
		}
		if(sshSession != null && sshSession.isConnected()) {
			sshSession.disconnect();
			sshSession = null;
		}

	}
	/**
	 * Uploads every regular file found under the given files and folders, one at a time, to a
	 * /Config path that mirrors its place below localBase. It returns the collected error
	 * messages.
	 */
	public class SendFilesTask extends SwingWorker<ArrayList<ENodeErrorMessage>, SendSingleRegularFileTask> {

		private final Collection<File> localFilesSpecified;
		private final File localBase;

		private final Consumer<List<SendSingleRegularFileTask>> processConsumer;
		ArrayList<String> remoteExistFiles = new ArrayList<String>(); 

		public SendFilesTask(ArrayList<String> remoteExistFiles, File localBase, Collection<File> localFiles,
				final Consumer<List<SendSingleRegularFileTask>> processConsumer) {
			this.localBase = localBase;
			localFilesSpecified = localFiles;
			this.processConsumer = processConsumer;
			this.remoteExistFiles = remoteExistFiles;
		}

		/**
		 * localFile must be localBase or lie below it, or the walk reaches a null parent and
		 * throws NullPointerException. With localBase /home/u/cfg and localFile
		 * /home/u/cfg/net/a.txt it collects net, then a.txt, giving /Config/net/a.txt.
		 */
		private String getRemotePath(final File localFile) {
			// build path from localBase to localFile to 
			// create equal directory structure on remote host
			final ArrayList<File> parentDirectoriesToBase= new ArrayList<>();
			File file = localFile;
			while (file.equals(localBase) == false) {
				// Inserting at the front orders the names from the top directory down to the file.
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

			final ArrayList<ENodeErrorMessage> errorMessages = new ArrayList<ENodeErrorMessage>();

			try {
				// find all local files specified
				final ArrayList<File> localFilesAll= new ArrayList<>();
				final ArrayList<File> localDirectoriesAll= new ArrayList<>();

				// findLocalFiles checks contains, so a directory recorded here is not added twice.
				for (final File inFile : localFilesSpecified) {
					if (inFile.isDirectory()) {
						localDirectoriesAll.add(inFile);
					}
					// An unreadable directory throws IOException here, ending the task before any
					// upload.
					findLocalFiles(inFile, localDirectoriesAll, localFilesAll);
				}

				setProgress(0);

				for (int fileIndex=0;fileIndex<localFilesAll.size();++fileIndex) {

					final File localFile = localFilesAll.get(fileIndex);
					final String remotePath = getRemotePath(localFile);

					// The file goes into the remote folder that matches its local folder.
					final SendSingleRegularFileTask sendSingleRegularFileTask = new SendSingleRegularFileTask(localFile.getPath(),
							remotePath.substring(0, remotePath.lastIndexOf('/')), localFile.getName());

					// Publishing before running gives processConsumer each task before its upload
					// starts.
					publish(sendSingleRegularFileTask);

					boolean taskFinished = false;
					try {
						// run executes synchronously on this background thread, so get returns at
						// once and files go out strictly in order.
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
						// The first failure ends the loop, so at most one upload error is
						// collected.
						break;
					}

					// With 3 files the progress steps are 33, 66 and 100.
					setProgress(100 * (fileIndex + 1) / localFilesAll.size());

					// wait before sending the next file
					Thread.sleep(500);
				}
			}
			catch (final IOException ex) {
				ex.printStackTrace();
				// Returns only this message, dropping any other results.
				return new ArrayList<>(Arrays.asList(new ENodeErrorMessage("", ex)));
			} 
			catch (final InterruptedException ex) {
				ex.printStackTrace();
				// An interrupt during the pause likewise replaces collected errors with a single
				// INTERRUPTED message.
				return new ArrayList<>(Arrays.asList(new ENodeErrorMessage(ENodeErrorMessageType.INTERRUPTED)));
			}

			return errorMessages;
		}

		/**
		 * Runs on the event dispatch thread with the tasks published since the last call and
		 * passes them on unchanged.
		 */
		@Override
		protected void process(final List list) {
			processConsumer.accept(list);
		}

	}

	/**
	 * Uploads one file through uploadFile on the outer channel; null means success, otherwise the
	 * returned message wraps the exception.
	 */
	public class SendSingleRegularFileTask extends SwingWorker<ENodeErrorMessage, Void> {

		private final String srcPath;
		private final String remotePath;
		private final String destFilename;
		FileInputStream localInputStream;

		public SendSingleRegularFileTask(final String localFile, final String remotePath, final String destFilename) {
			this.srcPath = localFile;
			this.remotePath = remotePath;
			this.destFilename = destFilename;
		}

		/**
		 * Returns the last '/'-separated segment of remotePath; for /Config/net that is net.
		 */
		public String getFilename() {
			String[] splitString = remotePath.split("/");
			return splitString[splitString.length - 1];
		}

		@Override
		protected ENodeErrorMessage doInBackground() throws InterruptedException {

			try{

				ENodeMain.LOGGER.info("    SendSingleRegularFileTask---start upload:" + srcPath);
				setProgress(0);
				uploadFile(remotePath, srcPath, destFilename);

				setProgress(100);
				return null;
			} catch (final Exception thrown) {
				System.out.println("send single file error");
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

	/**
	 * Runs uploadFolder in the background; null means success, otherwise a message wraps the
	 * exception.
	 */
	public class SendFolderTask extends SwingWorker<ENodeErrorMessage, Void> {

		private final String srcPath;
		private final String destPath;
		public SendFolderTask(final String srcPath, final String destPath) {
			this.srcPath = srcPath;
			this.destPath = destPath;
		}

		@Override
		protected ENodeErrorMessage doInBackground() throws InterruptedException {

			try {
				ENodeMain.LOGGER.info("    SendFolderTask---start upload:" + srcPath);
				setProgress(0);
				uploadFolder(srcPath, destPath);
				setProgress(100);
				return null;
			} catch (final Exception thrown) {
				System.out.println("send single file error");
				return new ENodeErrorMessage("", thrown);

			}
		}
	}
	/**
	 * Walks testFile depth first, adding each directory once to directories and each other entry
	 * to files, in listFiles order, which is unsorted. An empty directory adds nothing; a null
	 * listing throws IOException carrying that path.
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
	 * Creates an empty remote file through uploadEmptyFile in the background, returning null on
	 * success or a message wrapping the exception.
	 */
	public class SendEmptyFileTask extends SwingWorker<ENodeErrorMessage, Void> {

		private final String remotePath;
		private final String destFilename;
		FileInputStream localInputStream;

		public SendEmptyFileTask(final String remotePath, final String destFilename) {
			this.remotePath = remotePath;
			this.destFilename = destFilename;
		}

		public String getFilename() {
			String[] splitString = remotePath.split("/");
			return splitString[splitString.length - 1];
		}

		@Override
		protected ENodeErrorMessage doInBackground() throws InterruptedException {

			try{

				ENodeMain.LOGGER.info("    SendEmptyFileTask---start upload");
				setProgress(0);

				uploadEmptyFile(remotePath, destFilename);

				setProgress(100);
				return null;
			} catch (final Exception thrown) {
				System.out.println("send single file error");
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
