package reader;

/**
 * Report options; the defaults are Normal mode with no RSSI in tag lines.
 */
public class ReportSettings {
    public ReportMode reportMode = ReportMode.Normal;
    public boolean IncludeRssi = false;
}
