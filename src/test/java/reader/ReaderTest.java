/*
 * Tests Reader end to end by writing tag lines to the IRI_TAGS file, configuring a Reader through
 * ReaderSettings, running inventories and checking the strings its completion listener puts into
 * reports. Each field line holds an EPC, a negative RSSI and optionally an access password, and
 * writes are checked by reading that file back. The tests expect reports to begin with "inventory
 * started" and end with "inventory stopped", with tag lines in between, so the order of listener
 * calls matters.
 */
package reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Runs Reader against the reader tool's stand-in; the field of tags is the file named by IRI_TAGS
 * (set by the build), and /dev/null serves as a port that exists.
 */
public class ReaderTest {

    private static final String A = "3035E1967C082F8000000091";
    private static final String B = "E20000172211010118905449";
    private static final String NEW = "30DDAA24BA3AA33D267084C1";

    /**
     * A copy-on-write list, so the test thread can read or clear it while the reader is adding to
     * it; tests clear it between rounds.
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();

    private static void field(String... tags) throws Exception {
        // Overwrites the whole file, one tag per line, so each test starts from only the tags it
        // names; IRI_TAGS must be set, or Paths.get fails on null.
        Files.write(Paths.get(System.getenv("IRI_TAGS")), Arrays.asList(tags));
    }

    private static List<String> fieldNow() throws Exception {
        return Files.readAllLines(Paths.get(System.getenv("IRI_TAGS")));
    }

    /**
     * Search mode DualTarget and TxPower 15 are fixed, and only the report mode, RSSI inclusion,
     * RSSI filter and port vary; the listener is attached after applySettings.
     */
    private Reader reader(ReportMode mode, boolean rssi, int filter, String port) throws Exception {
        Reader reader = new Reader();
        ReaderSettings settings = new ReaderSettings();
        settings.Port = port;
        settings.SearchMode = SearchMode.DualTarget;
        settings.TxPower = 15;
        settings.ReportSettings.reportMode = mode;
        settings.ReportSettings.IncludeRssi = rssi;
        settings.FilterRSSIValue = (short) filter;
        reader.applySettings(settings);
        reader.setOnCompleteListener(reports::add);
        return reader;
    }

    private Reader reader() throws Exception {
        return reader(ReportMode.Normal, false, 0, "/dev/null");
    }

    private void inventory(Reader reader) throws Exception {
        reader.start();
        // The 700 ms pause gives the round time to read the field before stop, which is expected
        // to emit the final "inventory stopped".
        Thread.sleep(700);
        reader.stop();
    }

    @Test
    public void availablePortsAreListed() throws Exception {
        assertNotNull(new Reader().getAvaiablePorts());
    }

    @Test
    public void normalInventoryReportsEachTagWithoutDashes() throws Exception {
        field(A + " -5600", B + " -4500");
        inventory(reader());
        assertEquals("inventory started", reports.get(0));
        assertEquals("inventory stopped", reports.get(reports.size() - 1));
        assertTrue(reports.contains(A) && reports.contains(B));
        // In Normal mode without RSSI only the bare EPC is reported, so every line is A, B or a
        // status line starting with "inventory ".
        assertTrue(reports.stream().allMatch(r -> r.equals(A) || r.equals(B) || r.startsWith("inventory ")));
    }

    @Test
    public void rssiFlagAddsRssiAndFilterLeavesWeakerTagsOut() throws Exception {
        field(A + " -5600", B + " -5800");
        // With RSSI included, A's -5600 is reported as "A;5600"; the filter 5700 keeps A (5600)
        // and drops B (5800), so a larger magnitude counts as weaker.
        inventory(reader(ReportMode.Normal, true, 5700, "/dev/null"));
        assertTrue(reports.contains(A + ";5600"));
        assertFalse(reports.stream().anyMatch(r -> r.startsWith(B)));

        // Without the flag the lines hold no RSSI to filter on.
        reports.clear();
        inventory(reader(ReportMode.Normal, false, 5700, "/dev/null"));
        assertTrue(reports.contains(A) && reports.contains(B));
    }

    @Test
    public void barcodeReportsEachEpcOnceInARound() throws Exception {
        field(A + " -4500", B + " -4000");
        Reader reader = reader(ReportMode.Barcode, false, 0, "/dev/null");
        // Two rounds on one Reader show that the once-per-round limit resets at each start;
        // Barcode mode appends the RSSI even though IncludeRssi is false.
        for (int round = 0; round < 2; round++) {
            reports.clear();
            inventory(reader);
            assertEquals(1, Collections.frequency(reports, A + ";4500"));
            assertEquals(1, Collections.frequency(reports, B + ";4000"));
        }
    }

    @Test
    public void posReportsTheTagsReadOnlyAtStop() throws Exception {
        field(A + " -5600", B + " -5000");
        Reader reader = reader(ReportMode.POS, false, 0, "/dev/null");
        reader.start();
        Thread.sleep(700);
        // In POS mode tag reports are held until stop, so mid-round only the start line is
        // present; the copy compares a snapshot of the list.
        assertEquals(Collections.singletonList("inventory started"), new ArrayList<>(reports));
        reader.stop();
        assertTrue(reports.contains(A) && reports.contains(B));
    }

    @Test
    public void timedInventoriesInARowBothReportTheTags() throws Exception {
        field(A + " -5600");
        Reader reader = reader();
        for (int round = 0; round < 2; round++) {
            reports.clear();
            // start(500) returns only after the timed round has ended, so isInventory is already
            // false and the stop line is already last when the asserts run.
            reader.start(500);
            assertFalse(reader.isInventory);
            assertTrue(reports.contains(A));
            assertEquals("inventory stopped", reports.get(reports.size() - 1));
        }
    }

    @Test
    public void writeEpcChangesTheFieldAndTheNextInventorySeesIt() throws Exception {
        field(A + " -5600", B + " -4500");
        Reader reader = reader();
        EpcWrite write = new EpcWrite(A, NEW);
        assertTrue(reader.writeEpc(write));
        assertTrue(write.IsWrite);
        // The write replaces only A's EPC, keeping its RSSI and the order of lines.
        assertEquals(Arrays.asList(NEW + " -5600", B + " -4500"), fieldNow());

        reports.clear();
        inventory(reader);
        assertTrue(reports.contains(NEW) && !reports.contains(A));
    }

    @Test
    public void writeEpcNeedsTheTagsAccessPassword() throws Exception {
        field(A + " -5600 1234ABCD");
        Reader reader = reader();
        // A tag with a password refuses a write with no password or a wrong one, and its line
        // keeps the password after a successful write.
        assertFalse(reader.writeEpc(new EpcWrite(A, NEW)));
        assertFalse(reader.writeEpc(new EpcWrite(A, NEW, "FFFFFFFF")));
        assertTrue(reader.writeEpc(new EpcWrite(A, NEW, "1234ABCD")));
        assertEquals(Collections.singletonList(NEW + " -5600 1234ABCD"), fieldNow());
    }

    @Test
    public void writeEpcIsRefusedDuringAnInventory() throws Exception {
        field(A + " -5600");
        Reader reader = reader();
        reader.start();
        Thread.sleep(300);
        // The 300 ms pause lets the round begin, so the write is refused and the file is left
        // unchanged.
        assertFalse(reader.writeEpc(new EpcWrite(A, NEW)));
        reader.stop();
        assertEquals(Collections.singletonList(A + " -5600"), fieldNow());
    }

    @Test
    public void writeEpcListSetsEachEntrysIsWrite() throws Exception {
        field(A + " -5600");
        EpcWrite present = new EpcWrite(A, NEW);
        EpcWrite absent = new EpcWrite(B, A);
        // The list overload returns true even though B is absent from the field; success for each
        // entry shows only in its IsWrite.
        assertTrue(reader().writeEpc(new ArrayList<>(Arrays.asList(present, absent))));
        assertTrue(present.IsWrite);
        assertFalse(absent.IsWrite);
    }

    @Test
    public void missingPortReportsNoTagAndWritesNothing() throws Exception {
        field(A + " -5600");
        Reader reader = reader(ReportMode.Normal, false, 0, "/dev/no-such-port");
        inventory(reader);
        // A port that does not exist yields only the two status lines, and writes fail.
        assertEquals(Arrays.asList("inventory started", "inventory stopped"), reports);
        assertFalse(reader.writeEpc(new EpcWrite(A, NEW)));
    }

    @Test
    public void aToolThatCannotLaunchIsReportedAndTheRoundStillStops() throws Exception {
        // The tool is loaded from the test classpath and its execute bits are cleared for
        // everyone; the finally block restores them so later tests can still run it.
        File tool = new File(Reader.class.getResource("/IRI_IdentixIriWrapper").toURI());
        Reader reader = reader();
        tool.setExecutable(false, false);
        try {
            inventory(reader);
        } finally {
            tool.setExecutable(true, false);
        }
        assertEquals(Arrays.asList("inventory started", "inventory error", "inventory stopped"),
                reports);
    }
}
