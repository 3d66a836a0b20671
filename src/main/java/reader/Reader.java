/*
 * Facade over IdentixWrapper that keeps the current settings and an isInventory flag. Callers
 * reset or apply settings, set a listener, then start and stop inventory rounds. Writes are
 * refused while a round is active. Exceptions from start, stop and both writeEpc methods are
 * caught here and become a false result or a cleared flag.
 */
package reader;

import java.util.ArrayList;

import jssc.SerialPortList;

import wrapper.IdentixWrapper;

public class Reader {

    public boolean isConnected = false;

    public boolean isInventory = false;

    public ReaderSettings readerSettings;

    private IdentixWrapper identixIriWrapper;

    public OnTagReport onCompleteListener;

    /**
     * The wrapper calls this listener directly for every report, starting with the one inside
     * start, so it must be set before the first round.
     */
    public void setOnCompleteListener(OnTagReport onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
        identixIriWrapper.setOnCompleteListener(onCompleteListener);
    }

    /**
     * resetSettings can run before the wrapper exists because it touches only readerSettings; the
     * wrapper constructor then locates or extracts the executable and may throw.
     */
    public Reader() throws Exception {
        resetSettings();
        identixIriWrapper = new IdentixWrapper();
    }

    /**
     * Lists serial port names through jssc; returns null if the lookup throws.
     */
    public String[] getAvaiablePorts() {
        try {
            return SerialPortList.getPortNames();
        } catch (Exception e) { }

        return null;
    }

    /**
     * isInventory is set only after the wrapper's start returns, so a failed start leaves it false
     * and a later call can try again.
     */
    public void start() {
        if (isInventory) return;

        try {
            identixIriWrapper.start();
            isInventory = true;
        }
        catch (Exception e) {
            isInventory = false;
        }
    }

    /**
     * Blocks for time milliseconds while the wrapper runs the round, then the wrapper stops the
     * round itself.
     */
    public void start(int time) {
        if (isInventory) return;

        try {
            identixIriWrapper.start(time);
        }
        catch (Exception e) {
            isInventory = false;
        }
    }

    /**
     * The flag is cleared whether or not the wrapper's stop throws.
     */
    public void stop() {
        try {
            identixIriWrapper.stop();
            isInventory = false;
        }
        catch (Exception e) {
            isInventory = false;
        }
    }

    /**
     * An empty password, or one equal to the default the two-argument EpcWrite uses, selects the
     * wrapper call without --w; any other value is sent with the write.
     */
    public boolean writeEpc(EpcWrite epcWrite) {
        if (isInventory) return false;

        try {
            if (!epcWrite.AccessPassword.isEmpty() && !epcWrite.AccessPassword.equals("00000000")) {
                epcWrite.IsWrite = identixIriWrapper.writeEpc(epcWrite, true);
            } else {
                epcWrite.IsWrite = identixIriWrapper.writeEpc(epcWrite, false);
            }

            return epcWrite.IsWrite;
        } catch (Exception e) { }

        return false;
    }

    /**
     * Writes each request in order through the single-item writeEpc, which catches its own
     * exceptions. The result is true whenever no round is active and the list is not null, and
     * each request's outcome is left in its IsWrite.
     */
    public boolean writeEpc(ArrayList<EpcWrite> epcWrite) {
        if (isInventory) return false;

        try {
            epcWrite.forEach((n) -> this.writeEpc(n));
            return true;
        } catch (Exception e) { }

        return false;
    }

    /**
     * Defaults are Normal reports without RSSI, no port, DualTarget, session 0, power 23 and no
     * RSSI filter. The wrapper keeps its last configuration until applySettings runs.
     */
    public void resetSettings() {
        this.readerSettings = new ReaderSettings();
        this.readerSettings.ReportSettings.IncludeRssi = false;
        this.readerSettings.ReportSettings.reportMode = ReportMode.Normal;
        this.readerSettings.Port = "";
        this.readerSettings.TagPopulationEstimate = 16;
        this.readerSettings.SearchMode = SearchMode.DualTarget;
        this.readerSettings.Session = 0;
        this.readerSettings.TxPower = 23;
        this.readerSettings.FilterRSSIValue = 0;
    }

    /**
     * Barcode and POS modes overwrite the caller's search mode, session, power, RSSI flag and
     * filter in the object passed in, and Normal leaves it as given. The wrapper then rebuilds its
     * launch command from that object.
     */
    public void applySettings(ReaderSettings readerSettings) {

        if (readerSettings.ReportSettings.reportMode == ReportMode.Barcode) {
            readerSettings.SearchMode = SearchMode.SingleTarget;
            readerSettings.Session = 1;
            readerSettings.TxPower = 8;
            readerSettings.ReportSettings.IncludeRssi = true;
            readerSettings.FilterRSSIValue = 4600;
        } else if (readerSettings.ReportSettings.reportMode == ReportMode.POS) {
            readerSettings.SearchMode = SearchMode.DualTarget;
            readerSettings.Session = 1;
            readerSettings.TxPower = 10;
            readerSettings.FilterRSSIValue = 5700;
            readerSettings.ReportSettings.IncludeRssi = true;
        }

        this.readerSettings = readerSettings;
        identixIriWrapper.setConfigurations(this.readerSettings);
    }
}
