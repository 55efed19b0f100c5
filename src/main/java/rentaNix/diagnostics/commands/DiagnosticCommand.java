package rentaNix.diagnostics.commands;

/**
 * One command for a device's diagnostics service: a text line the device answers with "OK " + line.
 */
public class DiagnosticCommand {

    private final String line;
    private final boolean close;

    /**
     * Package-private: commands come from DiagnosticCommandFactory.
     */
    DiagnosticCommand(String line, boolean close) {
        this.line = line;
        this.close = close;
    }

    /**
     * @return the line sent to the device
     */
    public String getLine() {
        return line;
    }

    /**
     * @return true when the device ends the session after answering this command
     */
    public boolean isClose() {
        return close;
    }
}
