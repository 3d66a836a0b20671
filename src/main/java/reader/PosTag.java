/*
 * Tracks one tag seen in POS mode: its EPC, its RSSI readings, its report times and its read
 * counts. IdentixWrapper creates it on the first read and calls update on each later read. It then
 * uses TotalReads to decide detection and LastReport to mark the tag removed.
 */
package reader;

import java.util.Date;

public class PosTag {

    public String Epc;

    public int TotalReads;

    private Date FirstReport;

    public Date LastReport;

    public short CurrentRssi;

    public short LastRssi;

    private int ReadsPerSecond;

    public boolean IsDetected;

    public boolean IsRemoved;

    public PosTag(String epc, String rssi) {
        this.Epc = epc;
        // Short.valueOf throws NumberFormatException if rssi is empty or not a number; the wrapper
        // passes the RSSI with its dashes already removed.
        this.LastRssi = this.CurrentRssi = Short.valueOf(rssi);
        this.FirstReport = this.LastReport = new Date();
        this.TotalReads = 1;
        this.ReadsPerSecond = 1;
    }

    public void update(String rssi) {
        double ts = Util.calcDiffTime(this.LastReport, new Date());
        this.LastReport = new Date();
        this.LastRssi = this.CurrentRssi;
        this.CurrentRssi = Short.valueOf(rssi);
        this.ReadsPerSecond = this.calcReadsPerSecond();

        // Reads less than a second apart count up. A tag created with 1 read and read again 400 ms
        // later reaches 2, which the wrapper treats as detected; a gap over 1000 ms resets the
        // count to 0.
        if (ts <= 1000) {
            this.TotalReads++;
        } else {
            this.TotalReads = 0;
            if (this.TotalReads < -1) {
                this.TotalReads = -1;
            }
        }
    }

    /**
     * Returns one more than the count for the current window, and restarts the window from now
     * once more than a second has passed since FirstReport.
     */
    private int calcReadsPerSecond() {
        double ts = Util.calcDiffTime(this.FirstReport, new Date());
        if (ts > 1000) {
            this.ReadsPerSecond = 0;
            this.FirstReport = new Date();
        }

        return this.ReadsPerSecond + 1;
    }
}
