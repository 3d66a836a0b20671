package reader;

/**
 * Mutable settings that Reader passes to the wrapper, which turns them into command-line arguments
 * and reads them while handling lines.
 */
public class ReaderSettings {
    public ReportSettings ReportSettings = new ReportSettings();
    public String Port;
    public short TagPopulationEstimate;
    public SearchMode SearchMode;
    public short Session;
    public short TxPower;
    public short FilterRSSIValue;
}
