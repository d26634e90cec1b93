/*
 * Integration test that fills the dvrsite and axisdvr_health tables with 300 recorder entries and
 * launches one child JVM per reachable address running stubs/Recorder.java. It waits until each of
 * those addresses accepts connections on port 80, then constructs Axis_dvr in this same JVM. Each
 * test polls the health table through waitForRow until a column it watches becomes non-null, then
 * checks the values written. The static recorders list links the setup to stopRecorders, which
 * ends the child processes.
 */
package torbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the program as main does against the local MariaDB, with stand-in recorders on loopback
 * addresses and names that do not resolve, and waits for the health rows it writes.
 */
public class Axis_dvrTest
{
    static final String DB = "jdbc:mysql://127.0.0.1/esurv?user=esurv&password=CHANGE_ME";
    static final String DOWN = "down.invalid";
    static final String REFUSED = "127.0.1.2";
    // accepting recorders: LOST among rows 1 to 100, SECOND among 101 to 200, THIRD among 201 to 300
    static final String LOST = "127.0.1.3", SECOND = "127.0.1.4", THIRD = "127.0.1.5";
    // an accepting recorder with three channels
    static final String FEWER = "127.0.1.6";
    /**
     * Static so the class-level hooks can share it; stopRecorders destroys every process added
     * here.
     */
    static final List<Process> recorders = new ArrayList<>();

    @BeforeClass
    public static void startProgram() throws Exception
    {
        Path tessdata = Paths.get(".\\tessdata");
        // With NOFOLLOW_LINKS an existing link counts as present even if its target is missing, so
        // createSymbolicLink is not called on a name that already exists.
        if (!Files.exists(tessdata, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(tessdata, Paths.get("/usr/share/tesseract-ocr/5/tessdata"));
        }
        try (Connection con = DriverManager.getConnection(DB)) {
            // Emptying both tables first keeps leftover rows from satisfying a waitForRow
            // predicate before the program has written anything.
            con.createStatement().executeUpdate("delete from dvrsite");
            con.createStatement().executeUpdate("delete from axisdvr_health");
            addRecorder(con, DOWN, password(DOWN));
            // The recorder for REFUSED is started with password(REFUSED), so this mismatched
            // password makes its login fail with 401.
            addRecorder(con, REFUSED, "wrong");
            addRecorder(con, LOST, password(LOST));
            addRecorder(con, FEWER, password(FEWER));
            // Together with the four rows above, these give 300 entries: the 150th inserted row is
            // SECOND, the 250th is THIRD, and the rest are names like pad7.invalid.
            for (int row = 5; row <= 300; row++) {
                String ip = row == 150 ? SECOND : row == 250 ? THIRD : "pad" + row + ".invalid";
                addRecorder(con, ip, password(ip));
            }
        }
        startRecorder(REFUSED);
        // 201 and 401 make channels 2 and 4 draw the NO VIDEO frame.
        startRecorder(LOST, "201,401");
        startRecorder(SECOND);
        startRecorder(THIRD);
        // An empty lost list and 3 channels, so the picture path for channel 4 gets a 404.
        startRecorder(FEWER, "", "3");
        // DOWN is left out because nothing listens there.
        for (String address : new String[] { REFUSED, LOST, SECOND, THIRD, FEWER }) {
            waitForPort80(address);
        }
        System.setProperty("esurv.db", DB);
        new Axis_dvr();
    }

    @AfterClass
    public static void stopRecorders()
    {
        for (Process recorder : recorders) {
            recorder.destroy();
        }
    }

    @Test
    public void recorderThatIsDownGetsStatus0() throws Exception
    {
        // A non-null cdate shows that a pass has written this row.
        Map<String, String> row = waitForRow(DOWN, r -> r.get("cdate") != null);
        assertEquals("0", row.get("status"));
        assertEquals("", row.get("latency"));
        assertNull(row.get("login_status"));
    }

    @Test
    public void refusedLoginLeavesCamerasAndDiskUntouched() throws Exception
    {
        Map<String, String> row = waitForRow(REFUSED, r -> r.get("cdate") != null);
        assertEquals("1", row.get("status"));
        assertEquals("1", row.get("login_status"));
        // The latency is passed as the message so a failure shows it; a matching value looks like
        // 12ms.
        assertTrue(row.get("latency"), row.get("latency").matches("\\d+ms"));
        // After a rejected login none of these columns are filled.
        for (String column : new String[] { "cam1", "cam2", "cam3", "cam4", "hdd", "capacity", "freespace", "recording_from", "last_communication" }) {
            assertNull(column, row.get(column));
        }
    }

    @Test
    public void fullHealthInEverySlice() throws Exception
    {
        // One recorder from each block of 100 rows, so every block is checked.
        for (String recorder : new String[] { LOST, SECOND, THIRD }) {
            Map<String, String> row = waitForRow(recorder, r -> r.get("last_communication") != null);
            assertEquals("1", row.get("status"));
            assertEquals("0", row.get("login_status"));
            assertTrue(row.get("latency"), row.get("latency").matches("\\d+ms"));
            // Expected values are read from the recorder itself, since it reports its own host's
            // disk sizes and the time it started.
            String disk = ask(recorder, "/ISAPI/ContentMgmt/Storage/hdd", null);
            assertEquals(tag(disk, "status"), row.get("hdd"));
            assertEquals(tag(disk, "capacity"), row.get("capacity"));
            assertEquals(tag(disk, "freeSpace"), row.get("freespace"));
            // A search start this early precedes any recording start, so the recorder answers with
            // the time its recording began.
            String search = ask(recorder, "/ISAPI/ContentMgmt/search", "<startTime>2000-01-01T00:00:00Z</startTime>");
            assertEquals(tag(search, "startTime"), row.get("recording_from"));
        }
    }

    @Test
    public void camerasShowingNoVideoAreNotWorking() throws Exception
    {
        Map<String, String> row = waitForRow(LOST, r -> r.get("cam1") != null);
        assertEquals("working", row.get("cam1"));
        assertEquals("not working", row.get("cam2"));
        assertEquals("working", row.get("cam3"));
        assertEquals("not working", row.get("cam4"));
    }

    @Test
    public void recorderWithFewerChannelsStillGetsItsRow() throws Exception
    {
        // Only status and login are checked, since channel 4 of this recorder returns 404.
        Map<String, String> row = waitForRow(FEWER, r -> r.get("cdate") != null);
        assertEquals("1", row.get("status"));
        assertEquals("0", row.get("login_status"));
    }

    @Test
    public void responseFilesAreClosedAfterEachRecorder() throws Exception
    {
        // Waiting first ensures passes have run and response files have been used before sampling.
        waitForRow(REFUSED, r -> r.get("cdate") != null);
        for (String recorder : new String[] { LOST, SECOND, THIRD }) {
            waitForRow(recorder, r -> r.get("last_communication") != null);
        }
        // each thread has at most its own response file open at a time, pass after pass
        for (int sample = 0; sample < 20; sample++) {
            int open = 0;
            // Each entry is a symbolic link to a file this JVM holds open, which includes the
            // program's files because it runs in-process.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).getFileName().toString().matches("axdvr\\d?\\.txt")) {
                        open++;
                    }
                } catch (java.io.IOException closedMeanwhile) {
                }
            }
            // Twenty samples half a second apart cover about ten seconds of passes.
            assertTrue(open + " open", open <= 3);
            Thread.sleep(500);
        }
    }

    static void addRecorder(Connection con, String ip, String password) throws Exception
    {
        PreparedStatement site = con.prepareStatement("insert into dvrsite (dvrip, atmid, username, password, dvrname, live) values (?, ?, 'admin', ?, 'hikvision', 'Y')");
        site.setString(1, ip);
        site.setString(2, "ATM-" + ip);
        site.setString(3, password);
        site.executeUpdate();
        // Only ip is set, so the other health columns start null until the program writes them.
        PreparedStatement health = con.prepareStatement("insert into axisdvr_health (ip) values (?)");
        health.setString(1, ip);
        health.executeUpdate();
    }

    // each recorder's own password; the refused one has another in dvrsite
    static String password(String ip)
    {
        return "pw-" + ip;
    }

    static void startRecorder(String ip, String... lostAndChannels) throws Exception
    {
        // The child runs the recorder source with the test's own java binary; the basedir system
        // property locates the stubs directory.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                System.getProperty("basedir") + "/stubs/Recorder.java", ip, "admin", password(ip)));
        command.addAll(List.of(lostAndChannels));
        // The output of each recorder goes to its own log, named after its address.
        recorders.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("recorder-" + ip + ".log")).start());
    }

    static void waitForPort80(String address) throws Exception
    {
        // 120 tries 250 ms apart give each recorder about 30 seconds to start listening.
        for (int i = 0; i < 120; i++) {
            // A completed connect means the port listens; the socket closes at once.
            try (Socket socket = new Socket(address, 80)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(250);
            }
        }
        throw new AssertionError("recorder " + address + " does not listen");
    }

    // waits, at most three minutes, until the health row of ip meets done, and returns it
    static Map<String, String> waitForRow(String ip, Predicate<Map<String, String>> done) throws Exception
    {
        for (int i = 0; i < 360; i++) {
            // A new connection for each poll.
            try (Connection con = DriverManager.getConnection(DB)) {
                PreparedStatement ps = con.prepareStatement("select * from axisdvr_health where ip=?");
                ps.setString(1, ip);
                ResultSet rs = ps.executeQuery();
                // The row exists from setup, so its absence fails at once instead of waiting.
                assertTrue(rs.next());
                ResultSetMetaData meta = rs.getMetaData();
                Map<String, String> row = new HashMap<>();
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    // SQL NULL becomes a null value, which is what the predicates test for.
                    row.put(meta.getColumnName(c), rs.getString(c));
                }
                if (done.test(row)) {
                    return row;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no health row written for " + ip);
    }

    // what a recorder serves at path, asked with its own user and password
    static String ask(String ip, String path, String post) throws Exception
    {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + ip + path).openConnection();
        // The recorder's own credentials, so each request passes its Authorization check.
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password(ip)).getBytes()));
        if (post != null) {
            // Enabling output makes HttpURLConnection send a POST with this body.
            http.setDoOutput(true);
            try (OutputStream os = http.getOutputStream()) {
                os.write(post.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status such as 401 or 404 makes getInputStream throw, failing the test.
        try (InputStream is = http.getInputStream()) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String tag(String xml, String name)
    {
        // The lazy group returns the first element's text, for example ok from
        // <status>ok</status>.
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        // The tag name is the failure message when the element is missing.
        assertTrue(name, m.find());
        return m.group(1);
    }
}
