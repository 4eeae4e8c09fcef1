package unnamed;

/**
 * One log line for LogApi2.sendFilteredLogs: its label and its data as JSON object text.
 */
public final class LogEntry {
    public String label;
    public String jsonData;
}
