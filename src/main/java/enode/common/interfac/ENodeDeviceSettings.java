package enode.common.interfac;

import enode.common.generic.XMLHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The settings of one device in a project: how configuration files reach it (FTP channel and
 * login), its one-character device ID, time synchronisation and its diagnostics port.
 */
public class ENodeDeviceSettings {

    /**
     * The Ethernet channel files are sent over.
     */
    public static class FtpEthernetChannel {

        private String ipAddress;

        /**
         * @param ipAddress the device's IP address
         */
        public FtpEthernetChannel(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        /**
         * @return the device's IP address
         */
        public String getIpAddress() {
            return ipAddress;
        }

        /**
         * @param ipAddress the device's IP address
         */
        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }
    }

    /**
     * How to log in to the device to send files.
     */
    public static class FtpLoginInformation {

        /** The ways files reach the device, each with its standard port. */
        public enum TransferMode {
            FTP(21), TFTP(69), SFTP(22);

            /** The standard port of the transfer mode. */
            public final int defaultPort;

            TransferMode(int defaultPort) {
                this.defaultPort = defaultPort;
            }
        }

        private TransferMode transferMode = TransferMode.FTP;
        private int port = TransferMode.FTP.defaultPort;
        private String username = "admin";
        private String password = "admin";
        private String baseDirectory = "/home";

        /**
         * @return the transfer protocol
         */
        public TransferMode getTransferMode() {
            return transferMode;
        }

        /**
         * @param transferMode the transfer protocol
         */
        public void setTransferMode(TransferMode transferMode) {
            // The port is left as it is, so switching to SFTP keeps port 21 until setPort is
            // called.
            this.transferMode = transferMode;
        }

        /**
         * @return true when files are sent over FTP
         */
        public boolean isFTPMode() {
            return transferMode == TransferMode.FTP;
        }

        /**
         * @return true when files are sent over SFTP
         */
        public boolean isSFTPMode() {
            return transferMode == TransferMode.SFTP;
        }

        /**
         * @return the port of the transfer protocol
         */
        public int getPort() {
            return port;
        }

        /**
         * @param port the port of the transfer protocol
         */
        public void setPort(int port) {
            this.port = port;
        }

        /**
         * @return the login name
         */
        public String getUsername() {
            return username;
        }

        /**
         * @param username the login name
         */
        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * @return the login password
         */
        public String getPassword() {
            return password;
        }

        /**
         * @param password the login password
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * @return the remote base directory
         */
        public String getBaseDirectory() {
            return baseDirectory;
        }

        /**
         * @param baseDirectory the remote base directory
         */
        public void setBaseDirectory(String baseDirectory) {
            this.baseDirectory = baseDirectory;
        }
    }

    /**
     * Null means no channel; the IP address is then neither saved nor restored.
     */
    private FtpEthernetChannel ftpEthernetChannel = new FtpEthernetChannel("127.0.0.1");
    /**
     * This field is final and is updated in place on load, so references from
     * getFtpLoginInformation stay current.
     */
    private final FtpLoginInformation ftpLoginInformation = new FtpLoginInformation();
    /**
     * setDeviceID does not check the one-character rule.
     */
    private String deviceID = "A";
    private boolean timeSyncUTC = false;
    private int diagnosticsPort = 5020;

    /**
     * Creates the default settings.
     */
    public ENodeDeviceSettings() {
    }

    /**
     * @return the FTP channel, or null when the device has none
     */
    public FtpEthernetChannel getFtpEthernetChannel() {
        return ftpEthernetChannel;
    }

    /**
     * @param ftpEthernetChannel the FTP channel, or null for none
     */
    public void setFtpEthernetChannel(FtpEthernetChannel ftpEthernetChannel) {
        this.ftpEthernetChannel = ftpEthernetChannel;
    }

    /**
     * @return the login information, never null
     */
    public FtpLoginInformation getFtpLoginInformation() {
        return ftpLoginInformation;
    }

    /**
     * @return the one-character device ID
     */
    public String getDeviceID() {
        return deviceID;
    }

    /**
     * @param deviceID the one-character device ID
     */
    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /**
     * @return true when the device synchronises its time in UTC
     */
    public boolean getTimeSyncUTC() {
        return timeSyncUTC;
    }

    /**
     * @param timeSyncUTC true when the device synchronises its time in UTC
     */
    public void setTimeSyncUTC(boolean timeSyncUTC) {
        this.timeSyncUTC = timeSyncUTC;
    }

    /**
     * @return the TCP port of the device's diagnostics service
     */
    public int getDiagnosticsPort() {
        return diagnosticsPort;
    }

    /**
     * @param diagnosticsPort the TCP port of the device's diagnostics service
     */
    public void setDiagnosticsPort(int diagnosticsPort) {
        this.diagnosticsPort = diagnosticsPort;
    }

    /**
     * Appends the settings to the element; the IP address is left out when there is no FTP channel.
     *
     * @param document the document to create the elements in
     * @param element the element to append to
     */
    public void saveToXMLElement(Document document, Element element) {
        // These tag names pair with loadFromXMLElement; renaming one makes saved projects
        // unreadable. Because lookup is by tag, the order does not matter.
        XMLHelper.addTextElement(document, element, "deviceID", deviceID);
        if (ftpEthernetChannel != null) {
            XMLHelper.addTextElement(document, element, "IPAddress", ftpEthernetChannel.getIpAddress());
        }
        XMLHelper.addTextElement(document, element, "TransferMode", ftpLoginInformation.getTransferMode().name());
        XMLHelper.addTextElement(document, element, "Port", String.valueOf(ftpLoginInformation.getPort()));
        XMLHelper.addTextElement(document, element, "Username", ftpLoginInformation.getUsername());
        XMLHelper.addTextElement(document, element, "Password", ftpLoginInformation.getPassword());
        XMLHelper.addTextElement(document, element, "BaseDirectory", ftpLoginInformation.getBaseDirectory());
        XMLHelper.addTextElement(document, element, "TimeSyncUTC", String.valueOf(timeSyncUTC));
        XMLHelper.addTextElement(document, element, "DiagnosticsPort", String.valueOf(diagnosticsPort));
    }

    /**
     * Reads the settings that {@link #saveToXMLElement} appended to the element.
     *
     * @param element the element the settings were appended to
     */
    public void loadFromXMLElement(Element element) {
        // Fields are set one by one, so an exception partway leaves the earlier ones already
        // overwritten. A missing tag gives null for deviceID, the username, the password and the
        // directory.
        deviceID = XMLHelper.getTextElement(element, "deviceID");
        String ipAddress = XMLHelper.getTextElement(element, "IPAddress");
        // A missing IPAddress restores the null channel, mirroring saveToXMLElement.
        ftpEthernetChannel = ipAddress == null ? null : new FtpEthernetChannel(ipAddress);
        // Needs the exact constant name that name() wrote, such as "SFTP". A missing tag throws
        // NullPointerException and an unknown name throws IllegalArgumentException.
        ftpLoginInformation.setTransferMode(FtpLoginInformation.TransferMode.valueOf(XMLHelper.getTextElement(element, "TransferMode")));
        // There is no trimming: a missing tag or text such as " 21" throws NumberFormatException.
        ftpLoginInformation.setPort(Integer.parseInt(XMLHelper.getTextElement(element, "Port")));
        ftpLoginInformation.setUsername(XMLHelper.getTextElement(element, "Username"));
        ftpLoginInformation.setPassword(XMLHelper.getTextElement(element, "Password"));
        ftpLoginInformation.setBaseDirectory(XMLHelper.getTextElement(element, "BaseDirectory"));
        // Anything other than "true" in any case, including a missing tag, reads as false.
        timeSyncUTC = Boolean.parseBoolean(XMLHelper.getTextElement(element, "TimeSyncUTC"));
        diagnosticsPort = Integer.parseInt(XMLHelper.getTextElement(element, "DiagnosticsPort"));
    }
}
