package rentaNix.diagnostics;

import enode.common.interfac.ENodeDeviceSettings;
import enode.common.interfac.IENodeDeviceModule;
import java.util.HashMap;
import rentaNix.main.ENodeModuleSettingsManager;

/**
 * Keeps one diagnostics worker per device.
 */
public class ENodeDiagnosticsHandler {

    private final ENodeModuleSettingsManager settingsManager;
    private final HashMap<IENodeDeviceModule, ENodeDiagnosticsIndividual> workers = new HashMap<>();

    /**
     * @param settingsManager gives each device's address and diagnostics port
     */
    public ENodeDiagnosticsHandler(ENodeModuleSettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    /**
     * Returns the device's worker while it is not done (a cancelled worker is done), otherwise a new one for
     * the device's FTP channel address and diagnostics port (not yet executed).
     *
     * @param device the device
     * @return the worker, or null when the device has no FTP channel
     */
    public ENodeDiagnosticsIndividual getDiagnosticsWorkerOrNew(IENodeDeviceModule device) {
        // A running worker is reused so that new commands join the same session. A finished,
        // failed or cancelled worker is replaced.
        final ENodeDiagnosticsIndividual existing = workers.get(device);
        if (existing != null && !existing.isDone()) {
            return existing;
        }
        final ENodeDeviceSettings deviceSettings = settingsManager.getDeviceSettings(device);
        // Without an FTP channel, nothing is stored, and any earlier done worker stays in the map.
        if (deviceSettings.getFtpEthernetChannel() == null) {
            return null;
        }
        final ENodeDiagnosticsIndividual worker = new ENodeDiagnosticsIndividual(
                deviceSettings.getFtpEthernetChannel().getIpAddress(), deviceSettings.getDiagnosticsPort());
        // Replaces the done worker. The caller still has to execute the new one.
        workers.put(device, worker);
        return worker;
    }

    /**
     * Cancels every worker and forgets them.
     */
    public void stopDiagnostics() {
        for (ENodeDiagnosticsIndividual worker : workers.values()) {
            // cancel(true) interrupts the worker. A wait in poll ends at once, while a blocked
            // socket read ends only at the 5 s answer timeout. Either way the state ends as
            // CANCELLED.
            worker.cancel(true);
        }
        // Cleared only after cancelling, so no worker is left running untracked. Cancelling an
        // already done worker has no effect.
        workers.clear();
    }
}
