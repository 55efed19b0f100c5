/*
 * Stand-in for the Modbus server application module (the real one is a plug-in from elsewhere): a
 * server that maps references onto the points of other applications.
 */
package standin;

import enode.common.generic.ModuleBitEnum;

/**
 * The stand-in "Modbus (S)" application.
 */
public class ModbusServer extends StandInApplication {

    /**
     * Creates an uninitialised application (modules are created by reflection).
     */
    public ModbusServer() {
        super("standin.modbus.server", "Modbus (S)", ModuleBitEnum.MODBUS_S, true);
    }
}
