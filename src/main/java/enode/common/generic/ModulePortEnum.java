/*
 * Maps each protocol-and-role constant to a fixed command port code, which toBinary returns and
 * which ENodeModuleInformation.setCommandPort takes.
 */
package enode.common.generic;

/**
 * The command port code of a protocol and role.
 */
public enum ModulePortEnum {
    /**
     * Codes pair up: each protocol shares a high hex digit, and the low digit is 1 for the _C
     * constant and 2 for the _S one, for example 0x11 and 0x12.
     */
    MODULE_PORT_COMMAND_MODBUS_C(0x11),
    MODULE_PORT_COMMAND_MODBUS_S(0x12),
    MODULE_PORT_COMMAND_101_C(0x21),
    MODULE_PORT_COMMAND_101_S(0x22),
    MODULE_PORT_COMMAND_104_C(0x31),
    MODULE_PORT_COMMAND_104_S(0x32),
    MODULE_PORT_COMMAND_103_C(0x41),
    MODULE_PORT_COMMAND_103_S(0x42),
    MODULE_PORT_COMMAND_61850_C(0x51),
    MODULE_PORT_COMMAND_61850_S(0x52),
    MODULE_PORT_COMMAND_DNP3_C(0x61),
    MODULE_PORT_COMMAND_DNP3_S(0x62),
    MODULE_PORT_COMMAND_PROFIBUS_C(0x71),
    MODULE_PORT_COMMAND_PROFIBUS_S(0x72),
    /**
     * 0xFF does not follow that pairing.
     */
    MODULE_PORT_COMMAND_TEMP(0xFF);

    private final int binary;

    ModulePortEnum(int binary) {
        this.binary = binary;
    }

    /**
     * @return the numeric command port code
     */
    public int toBinary() {
        return binary;
    }
}
