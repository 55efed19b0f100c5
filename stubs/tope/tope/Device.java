/*
 * Stand-in for the device discovery library: the record of one discovered device. The program
 * only passes it around, so this stand-in holds nothing.
 */
package tope;

/**
 * A device found by discovery (stand-in, empty).
 */
public class Device {
}
