package enode.common.generic;

/**
 * The protocol bit of a module in the supported-protocol mask a device reports.
 */
public enum ModuleBitEnum {
    /**
     * Offsets are bit positions and may leave gaps (5 to 9 are unused); DNP3_C at 10 is mask value
     * 1 << 10 = 0x400.
     */
    MODBUS_C(0),
    MODBUS_S(1),
    IEC101_C(2),
    IEC101_S(3),
    IEC104_C(4),
    DNP3_C(10),
    DNP3_S(11),
    /** Not a protocol: never checked against the device's mask. */
    BIT_MAX(31);

    /** The bit's position in the mask. */
    public final int bit_offset;

    ModuleBitEnum(int bitOffset) {
        this.bit_offset = bitOffset;
    }
}
