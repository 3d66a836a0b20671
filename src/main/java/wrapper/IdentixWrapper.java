/*
 * Runs an external executable that drives the reader and turns its output lines into listener
 * reports. setConfigurations builds the inventory command, and start launches it on a background
 * thread whose run loop reads lines until stop clears processStarted and ends the process.
 * writeEpc runs a separate, blocking command for a single rewrite. Lines from both paths go
 * through processLine, which parses EPC and RSSI, filters them, then reports by mode: Normal as
 * is, Barcode once per EPC per round, and POS through detection state that stop reports. The
 * process, the flag and the tag lists are shared between the caller's thread and the reader
 * thread.
 */
package wrapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import reader.EpcWrite;
import reader.OnTagReport;
import reader.PosTag;
import reader.ReaderSettings;
import reader.ReportMode;
import reader.Util;

public class IdentixWrapper implements Runnable {

    private String commandsArgs = "";
    /**
     * Holds the inventory command that run launches, so setConfigurations must have run before
     * start.
     */
    private ProcessBuilder processBuilder = new ProcessBuilder();
    private OnTagReport onCompleteListener;
    /**
     * Volatile because run assigns it on the reader thread while stop reads it on the caller's
     * thread; writeEpc also assigns it.
     */
    private volatile Process process;
    private Thread thread;
    /**
     * start launches nothing until setConfigurations has set this.
     */
    private boolean configurationsIsSet = false;
    /**
     * Run flag for the reader thread: start sets it, stop or a failure clears it, and run's loop
     * checks it before each read.
     */
    private volatile boolean processStarted;
    private ReaderSettings settings;
    /**
     * Compared with one exact OS name to choose how stop ends the process.
     */
    private String osName = System.getProperty("os.name");
    /**
     * EPCs already reported this round in Barcode mode; each start clears it.
     */
    private List<String> listTagBarcode = new ArrayList<>();
    /**
     * Tag states for POS mode, locked by synchronizing on the list itself, since the reader thread
     * adds tags while stop walks the list.
     */
    private List<PosTag> listTagPOS = new ArrayList<>();

    /**
     * Filesystem path of the executable, resolved once when the wrapper is built.
     */
    private final String binPath;
    /**
     * Streams of the reader thread, closed by run when its loop ends normally.
     */
    private InputStream stream;
    private InputStreamReader inputStreamReader;
    private BufferedReader reader;

    /**
     * Throws if the executable cannot be located or extracted, which also makes Reader
     * construction fail.
     */
    public IdentixWrapper() throws Exception {
        binPath = ExtractExeBin.start();
    }

    public void setOnCompleteListener(OnTagReport onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Builds the command as separate arguments; for example, power 15, session 0 and DualTarget
     * give --t=15 --s=0 --m=1 after the --p= port argument, with --r appended when RSSI is
     * included. The settings object is kept by reference, and processLine and stop read it later.
     */
    public void setConfigurations(ReaderSettings readerSettings) {

        settings = readerSettings;
        List<String> command = new ArrayList<>();
        command.add(binPath);
        command.add("--p=" + readerSettings.Port);
        command.add("--t=" + readerSettings.TxPower);
        command.add("--s=" + readerSettings.Session);
        command.add("--m=" + readerSettings.SearchMode.ordinal());

        if (readerSettings.ReportSettings.IncludeRssi) {
            command.add("--r");
        }

        this.commandsArgs = String.join(" ", command);
        processBuilder.command(command);

        this.configurationsIsSet = true;
    }

    /**
     * Clears both tag lists so that Barcode deduplication and POS detection start fresh, then runs
     * run on a new thread. Without configuration it does nothing and reports nothing.
     */
    public void start() throws Exception {
        listTagBarcode.clear();
        listTagPOS.clear();
        if (this.configurationsIsSet) {
            thread = new Thread(this);
            // Set before the thread starts, so that a failed launch can clear it.
            processStarted = true;
            thread.start();
            // Reported to the listener as a status line, since it has no EPC= and no Error or
            // Param.
            processLine("inventory started");
        }
    }

    /**
     * Same as start, except that it then blocks the caller for time milliseconds and stops the
     * round itself.
     */
    public void start(int time) throws Exception {
        listTagBarcode.clear();
        listTagPOS.clear();
        if (this.configurationsIsSet) {
            thread = new Thread(this);
            // Set before the thread starts, so that a failed launch can clear it.
            processStarted = true;
            thread.start();
            processLine("inventory started");
            Thread.sleep(time);
            stop();
        }
    }

    /**
     * In POS mode the detected tags are reported first, while their states are still in the list.
     * It reads settings, so it needs setConfigurations to have run, and it reports inventory
     * stopped even when no round was running.
     */
    public void stop() throws Exception {

        if (settings.ReportSettings.reportMode == ReportMode.POS) {
            reportPosTags();
        }

        if (processStarted) {
            // Cleared before the process is ended, which closes the stream the reader thread reads;
            // the thread's loop ends on its next pass.
            processStarted = false;
            if (process == null) {
                // Stopped before the first launch: the reader thread ends what it launches.
            } else if (osName.equals("Windows 10")) {
                // For this OS name the process is ended by image name through taskkill, which ends
                // every process with that image; waitFor then waits for this process to exit.
                new ProcessBuilder("cmd.exe", "/c", "taskkill /IM IRI_IdentixIriWrapper.exe /F").start();
                this.process.waitFor();
            } else {
                this.process.destroy();
                this.process.waitFor();
            }
            // The reader thread (if an inventory ran) ends before a next start sets the flag again.
            if (thread != null && thread != Thread.currentThread()) thread.join();
        }

        processLine("inventory stopped");
    }

    /**
     * Runs its own blocking command for one rewrite and reads the output to its end. It succeeds
     * when any EPC= line, with dashes removed, contains the new EPC. The port comes from the last
     * setConfigurations, so settings must be set.
     */
    public boolean writeEpc(EpcWrite epcWrite, Boolean havePassword) {
        String line = "";
        boolean response = false;
        List<String> command = new ArrayList<>();
        command.add(binPath);
        command.add("--p=" + settings.Port);
        command.add("--i=" + epcWrite.CurrentEpc);
        command.add("--o=" + epcWrite.NewEpc);
        command.add("--x=75");

        if (havePassword) {
            command.add("--w=" + epcWrite.AccessPassword);
        }

        this.commandsArgs = String.join(" ", command);

        try {
            // A builder of its own, so that processBuilder keeps the inventory command for start.
            process = new ProcessBuilder(command).start();
            // Sharing the flag lets a stop on another thread end this read loop at the next line
            // it receives.
            processStarted = true;
            InputStream stream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(stream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            while ((line = reader.readLine()) != null && processStarted) {
                if (line.contains("EPC=")) {
                    // Dashes are removed before matching, so an EPC printed with separators still
                    // matches a NewEpc given without them.
                    line = line.replace("-", "");
                    if (line.contains(epcWrite.NewEpc)) {
                        processLine("write success [" + epcWrite.CurrentEpc + "] => [" + epcWrite.NewEpc + "]");
                        response = true;
                    }
                }
            }

            // Reached once the output ends or the flag is cleared; the process is ended and waited
            // for before the result is returned.
            process.destroy();
            process.waitFor();
        }
        catch (Exception e) {
            // This reaches the listener, because processLine's filter checks for Error with a
            // capital E and this line has a lowercase error.
            processLine("write error [" + epcWrite.CurrentEpc + "] => [" + epcWrite.NewEpc + "]");
            if (process != null) process.destroy();
        }

        return response;
    }

    @Override
    public void run() {
        try {
            process = processBuilder.start();
            // start set processStarted; if stop came before the launch, this process is ended here.
            if (!processStarted) process.destroy();

            stream = process.getInputStream();
            inputStreamReader = new InputStreamReader(stream);
            reader = new BufferedReader(inputStreamReader);

            String line;
            while (processStarted) {
                if ((line = reader.readLine()) != null) {
                    processLine(line);
                }
            }

            // These are closed only when the loop exits normally; on an exception the process is
            // destroyed instead.
            stream.close();
            inputStreamReader.close();
            reader.close();

        } catch (Exception e) {
            if (process != null) process.destroy();
            // A failed launch or line, not stop, ended the round: the listener is told.
            if (processStarted) {
                processStarted = false;
                processLine("inventory error");
            }
        }
    }

    /**
     * Marks stale tags as removed first, then reports the EPC of each tag that is detected and not
     * removed.
     */
    private void reportPosTags() {
        removePosTags();
        synchronized (listTagPOS) {
            for (PosTag posTag : listTagPOS) {
                if (posTag.IsDetected && !posTag.IsRemoved) {
                    onCompleteListener.onReport(posTag.Epc);
                }
            }
        }
    }

    private void removePosTags() {
        synchronized (listTagPOS) {
            for (PosTag posTag : listTagPOS) {
                if (!posTag.IsRemoved) {
                    // A tag is marked removed if it has not been reported for more than 300 ms:
                    // one last read 500 ms before stop is left out of the report, while one read
                    // 200 ms before is kept.
                    double ts = Util.calcDiffTime(posTag.LastReport, new Date());
                    int timeout = 300;
                    if (ts > timeout) {
                        posTag.IsRemoved = true;
                    }
                }
            }
        }
    }

    /**
     * Handles every line, whether it is a status message from this class, inventory output from
     * the reader thread or a write message, so it can run on either thread. Lines without EPC= go
     * to the listener unless they contain Error or Param. Tag lines are parsed, filtered by RSSI
     * and by length, and then routed by report mode.
     */
    private void processLine(String line) {
        if (line.isEmpty()) {
            return;
        }

        if (!line.contains("EPC=")) {
            if (!line.contains("Error") && !line.contains("Param")) {
                onCompleteListener.onReport(line);
            }
            return;
        }

        // When RSSI is requested, a tag line without an RSSI is dropped before parsing.
        if (settings.ReportSettings.IncludeRssi && !line.contains("RSSI=")) {
            return;
        }

        line = formatLine(line);
        String epc = "";
        String rssi = "";

        // Splits at the semicolon that formatLine put in place of RSSI=; a line without an RSSI
        // leaves rssi empty.
        if (line.contains(";")) {
            epc = line.split(";")[0];
            rssi = line.split(";")[1];
        } else {
            epc = line;
        }

        // The RSSI has no minus sign here; with 5700, a reading of 5800 is dropped and 5600 kept.
        // Without the RSSI flag the lines hold no RSSI, and nothing is filtered.
        if (settings.FilterRSSIValue > 0 && !rssi.isEmpty()) {
            if (Short.valueOf(rssi) > settings.FilterRSSIValue) {
                return;
            }
        }

        // Measured on the whole formatted line, which includes the ;RSSI part when present; lines
        // shorter than 24 characters are dropped.
        if (line.length() < 24) {
            return;
        }

        if (settings.ReportSettings.reportMode == ReportMode.POS) {
            // POS mode reports nothing per line; stop reports the detected tags.
            detectTag(epc, rssi.replace("-", ""));
        } else if (settings.ReportSettings.reportMode == ReportMode.Barcode) {
            // Barcode mode reports the formatted line only on the first sighting of its EPC in the
            // round.
            if (addEpcBarcode(epc)) {
                onCompleteListener.onReport(line);
            }
        } else {
            // Normal mode reports the formatted line, EPC and RSSI joined by a semicolon, or just
            // the EPC.
            onCompleteListener.onReport(line);
        }
    }

    /**
     * For example, EPC=AB-CD RSSI=-5600 loses its EPC= prefix, gets a semicolon in place of RSSI=,
     * then loses its dashes and spaces, giving ABCD;5600.
     */
    private String formatLine(String line) {
        line = line.trim();
        line = line.replace("EPC=", "");
        line = line.replace("RSSI=", ";");
        line = line.replace("-", "").replace(" ", "");
        return line;
    }

    /**
     * Looks up the tag by exact EPC under the list lock, creates it with one read or updates its
     * reads and RSSI, then applies detection.
     */
    private boolean detectTag(String epc, String rssi) {
        PosTag tag = null;
        synchronized (listTagPOS) {
            for (PosTag posTag : listTagPOS) {
                if (posTag.Epc.equals(epc)) {
                    tag = posTag;
                    break;
                }
            }
        }

        if (tag == null) {
            tag = new PosTag(epc, rssi);
            synchronized (listTagPOS) {
                listTagPOS.add(tag);
            }
        } else {
            tag.update(rssi);
        }

        return processTagDetection(tag);
    }

    /**
     * Detection needs TotalReads above one. A new tag has 1, so a second read within 1000 ms
     * raises it to 2 and detects the tag, while a second read after a longer gap resets it to 0. A
     * tag already detected and not removed is left unchanged and returns false.
     */
    private boolean processTagDetection(PosTag tag) {
        if (tag.IsDetected && !tag.IsRemoved) {
            return false;
        }
        boolean detect = false;
        if (tag.TotalReads > 1) {
            detect = true;
            tag.IsDetected = detect;
            tag.IsRemoved = false;
            tag.TotalReads = -1;
        }
        return detect;
    }

    /**
     * Returns true only when the EPC was absent. The check and the add happen under one lock,
     * because existsEpcBarcode re-enters the same monitor.
     */
    private boolean addEpcBarcode(String epc) {
        synchronized (listTagBarcode) {
            if (!existsEpcBarcode(epc)) {
                listTagBarcode.add(epc);
                return true;
            }
        }
        return false;
    }

    private boolean existsEpcBarcode(String epc) {
        synchronized (listTagBarcode) {
            for (String listedEpc : listTagBarcode) {
                if (listedEpc.equals(epc)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the executable next to the code. When classes load from a directory, the file name is
     * resolved against that directory's URI; from a jar, the entry is copied to a new temp file.
     */
    private static class ExtractExeBin {
        private static String start() throws URISyntaxException, ZipException, IOException {
            URI uri = getJarURI();
            URI exe = getFile(uri, "IRI_IdentixIriWrapper");
            return new File(exe).getPath();
        }

        private static URI getJarURI() throws URISyntaxException {
            final ProtectionDomain domain = ExtractExeBin.class.getProtectionDomain();
            final CodeSource source = domain.getCodeSource();
            final URL url = source.getLocation();
            return url.toURI();
        }

        private static URI getFile(final URI where, final String fileName) throws ZipException, IOException {
            final File location = new File(where);

            URI fileURI = null;

            if(location.isDirectory()) {
                fileURI = URI.create(where.toString() + fileName);
            } else {
                final ZipFile zipFile = new ZipFile(location);
                try {
                    fileURI = extract(zipFile, fileName);
                } finally {
                    zipFile.close();
                }
            }

            return fileURI;
        }

        private static URI extract(final ZipFile zipFile, final String fileName) throws IOException {
            // The current time becomes the temp file's suffix. The file is marked executable
            // before its content is written, and it is deleted when the JVM exits normally.
            File tempFile = File.createTempFile(fileName, Long.toString(System.currentTimeMillis()));
            tempFile.setExecutable(true);
            tempFile.deleteOnExit();

            final ZipEntry entry = zipFile.getEntry(fileName);

            if (entry == null) {
                throw new FileNotFoundException("cannot find file: " + fileName + " in archive: " + zipFile.getName());
            }
            final InputStream zipStream = zipFile.getInputStream(entry);
            OutputStream fileStream = null;

            try {
                fileStream = new FileOutputStream(tempFile);
                final byte[] buf = new byte[1024];
                int read = 0;
                while ((read = zipStream.read(buf)) != -1) {
                    fileStream.write(buf, 0, read);
                }
            } finally {
                close(zipStream);
                close(fileStream);
            }

            return tempFile.toURI();
        }

        /**
         * Prints an IOException instead of throwing it, so a failure closing the zip stream still
         * lets the file stream be closed.
         */
        private static void close(Closeable stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch(final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
