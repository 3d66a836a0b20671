/*
 * Rewrites one tag's EPC through the first serial port found and prints whether the write was
 * confirmed. applySettings must run first, because the wrapper's writeEpc takes its port from the
 * settings it was last given. The listener prints the success or error line the wrapper reports.
 */
package examples;

import reader.EpcWrite;
import reader.OnTagReport;
import reader.Reader;
import reader.ReaderSettings;
import reader.SearchMode;

public class WriteEpc {

    public static void main(String[] args) {

        try {
            Reader r = new Reader();

            String[] ports = r.getAvaiablePorts();
            ReaderSettings settings = new ReaderSettings();

            r.resetSettings();
            if (ports.length > 0) {
                settings.Port = ports[0];
                settings.SearchMode = SearchMode.DualTarget;
                settings.Session = 0;
                settings.TxPower = 10;

                r.applySettings(settings);
                r.setOnCompleteListener(new OnTagReport() {
                    @Override
                    public void onReport(String data) {
                        System.out.println(data);
                    }
                });

                // The two-argument EpcWrite gets the default access password, so the command goes
                // out without a password argument; Reader returns false at once if an inventory
                // round is active.
                boolean epcWrite = r.writeEpc(new EpcWrite("3035E1967C082F8000000091", "30CCDD89210F29D40C02009D"));

                if (epcWrite) {
                    System.out.println("Epc write");
                } else {
                    System.out.println("Epc not write");
                }

            } else {
                System.out.println("No ports found!");
            }

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
