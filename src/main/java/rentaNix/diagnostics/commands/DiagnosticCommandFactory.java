package rentaNix.diagnostics.commands;

/**
 * Creates the diagnostics commands.
 */
public final class DiagnosticCommandFactory {

    private DiagnosticCommandFactory() {
    }

    /**
     * @return the command that makes the device reboot ("REBOOT")
     */
    public static DiagnosticCommand newRebootCommand() {
        // Not a close command, so the session stays open after REBOOT until CLOSE arrives or the
        // idle timeout passes.
        return new DiagnosticCommand("REBOOT", false);
    }

    /**
     * @return the command that ends the diagnostics session after a reboot request ("CLOSE")
     */
    public static DiagnosticCommand newRebootClose() {
        // A close command: once its answer matches, the worker ends as CLOSED.
        return new DiagnosticCommand("CLOSE", true);
    }
}
