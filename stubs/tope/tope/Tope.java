/*
 * Stand-in for the device discovery library: the program creates one discovery endpoint at start
 * and keeps it; this stand-in opens no socket and starts no thread.
 */
package tope;

/**
 * A device discovery endpoint (stand-in, empty).
 */
public class Tope {

    /**
     * Creates the endpoint without opening anything.
     *
     * @param port the UDP port discovery would use
     * @param multicastGroup the multicast group discovery would use
     */
    public Tope(int port, String multicastGroup) {
    }
}
