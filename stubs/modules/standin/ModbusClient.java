/*
 * Stand-in for the Modbus client application module (the real one is a plug-in from elsewhere): a
 * client that adds its own data points.
 */
package standin;

import enode.common.generic.ModuleBitEnum;

/**
 * The stand-in "Modbus (C)" application.
 */
public class ModbusClient extends StandInApplication {

    /**
     * Creates an uninitialised application (modules are created by reflection).
     */
    public ModbusClient() {
        super("standin.modbus.client", "Modbus (C)", ModuleBitEnum.MODBUS_C, false);
    }
}
