/*
 * Stand-in for the IEC 60870-5-104 client application module (the real one is a plug-in from
 * elsewhere): a client that adds its own data points.
 */
package standin;

import enode.common.generic.ModuleBitEnum;

/**
 * The stand-in "IEC 60870-5-104  (C)" application.
 */
public class Iec104Client extends StandInApplication {

    /**
     * Creates an uninitialised application (modules are created by reflection).
     */
    public Iec104Client() {
        super("standin.iec104.client", "IEC 60870-5-104  (C)", ModuleBitEnum.IEC104_C, false);
    }
}
