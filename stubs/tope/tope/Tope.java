/*
 * Stand-in for the device discovery library: the program creates one discovery endpoint at start
 * and keeps it; this stand-in only records the port and multicast group it was given. It opens no
 * socket and starts no thread.
 */
package tope;

/**
 * A device discovery endpoint (stand-in): remembers the UDP port and multicast group.
 */
public class Tope {

    private final int port;
    private final String multicastGroup;

    /**
     * Creates the endpoint without opening anything.
     *
     * @param port the UDP port discovery would use
     * @param multicastGroup the multicast group discovery would use
     */
    public Tope(int port, String multicastGroup) {
        this.port = port;
        this.multicastGroup = multicastGroup;
    }
}
