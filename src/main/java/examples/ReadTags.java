/*
 * Runs five one-second inventory rounds on the first serial port found and prints every report
 * string the listener receives. applySettings comes before the listener and the start calls,
 * because the wrapper builds its launch command from those settings. Any exception ends the run
 * and its message is printed.
 */
package examples;

import reader.OnTagReport;
import reader.Reader;
import reader.ReaderSettings;
import reader.SearchMode;

public class ReadTags {
    public static void main(String[] args) {
        try {
            Reader r = new Reader();

            String[] ports = r.getAvaiablePorts();
            ReaderSettings settings = new ReaderSettings();

            // This resets only Reader's own copy; the local settings object is a fresh
            // ReaderSettings, so it keeps Normal reporting without RSSI and no RSSI filter.
            r.resetSettings();
            if (ports.length > 0) {
                settings.Port = ports[0];
                settings.SearchMode = SearchMode.DualTarget;
                settings.Session = 0;
                settings.TxPower = 15;

                r.applySettings(settings);
                r.setOnCompleteListener(new OnTagReport() {
                    @Override
                    public void onReport(String data) {
                        System.out.println(data);
                    }
                });

                // Each pass launches a new reader process, lets it report for a second, then stops
                // it; stop clears isInventory, so the next start is not skipped.
                for (int i = 1; i<=5; i++) {
                    System.out.println("INVENTORY " + i);
                    r.start();
                    Thread.sleep(1000);
                    r.stop();
                }

            } else {
                System.out.println("No ports found!");
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
