/*
 * Robolectric tests of whole scans. Each test starts the search stub as a separate Java process on
 * a free port, serving either stubs/web or pages written to a temporary folder, and points
 * SEARCH_API at it. It then types into Main's inputs, presses its buttons and polls view texts and
 * preferences while idling the main looper. A scan counts as ended when the keyword field is
 * enabled again, and tearDown kills the stub process.
 */
package com.galnotor;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    private Process searchService;
    private String site;
    private Main main;

    @Before
    public void setUp() {
        // Robolectric keeps static fields between tests
        PhoneScanTask.minPhoneLength = 0;
        PhoneScanTask.maxPhoneLength = 1000;
        main = Robolectric.setupActivity(Main.class);
    }

    @After
    public void tearDown() {
        // Only a test that called serve has a process to kill.
        if (searchService != null) searchService.destroy();
    }

    // ---- jobs

    @Test
    public void keywordScanEndsByItselfWithNumbersShownCountedAndSaved() throws Exception {
        serve("stubs/web");
        type(R.id.keywordInput, "dentist");
        press(R.id.startButton);
        // Checked before any idling: the click handler changes the button text and disables the
        // inputs at once.
        assertEquals("Stop", text(R.id.startButton));
        assertFalse(main.findViewById(R.id.keywordInput).isEnabled());
        assertTrue((main.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);

        waitForEnd(150);
        // (212) 555-0134 stands on two pages; (123) 456-7890 is no valid US number
        List<String> lines = List.of("+12125550134,\"" + site + "/a.html\"", "+16465550123,\"" + site + "/b.html\"",
                "+14155550199,\"" + site + "/c.html\"");
        assertEquals("3", text(R.id.countView));
        for (String line : lines) {
            // Cuts the page URL out of a CSV line. The 12-character number "+12125550134", its
            // comma and the opening quote fill the first 14 characters, and the last character is
            // the closing quote.
            String page = line.substring(14, line.length() - 1);
            // The log shows each CSV line followed by its page URL between asterisks.
            assertTrue(text(R.id.logView).contains(line + "\n*" + page + "*"));
        }
        assertFalse(text(R.id.logView).contains("+11234567890"));
        // Comparing whole lists checks the order and that the number found on two pages is saved
        // only once.
        assertEquals(lines, Files.readAllLines(new File(main.getExternalFilesDir(null), "dentist.csv").toPath()));
        assertEquals("Run", text(R.id.startButton));
        assertTrue(main.findViewById(R.id.keywordInput).isEnabled() && main.findViewById(R.id.urlInput).isEnabled());
        assertEquals("Stopped!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        // The key name must be spelled as the task writes it. A user stop leaves false here, while
        // lostConnectionStopsTheScanAndKeepsItsQueue expects true after a lost connection.
        assertFalse(AppUtils.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", true));
    }

    @Test
    public void startUrlScanFollowsTheLinksOfThatPage() throws Exception {
        serve("stubs/web");
        type(R.id.urlInput, site + "/c.html");
        press(R.id.startButton);
        // A start URL needs no keyword, and the scan goes on to pages that this page links to.
        waitFor(60, () -> text(R.id.logView).contains(site + "/b.html*"));
        assertEquals("3", text(R.id.countView));
        stop();
    }

    @Test
    public void stopThenRunResumesKeptQueueAndTotal() throws Exception {
        startChainScan();
        // Waits until the queue has also been saved to URL_CACHE, so that stopping has something
        // to keep.
        waitFor(60, () -> Integer.parseInt(text(R.id.countView)) >= 3 && setting("URL_CACHE").length() > 0);
        stop();
        int kept = AppUtils.getInt(main, "TOTAL_EMAILS", "TOTAL_EMAILS", 0);
        assertTrue(kept >= 3);

        // with no URL and no keywords a new search would find nothing
        type(R.id.urlInput, "");
        // Main sets no urlQueue here, so any new numbers must come from the kept queue.
        press(R.id.startButton);
        // Counting goes on from the kept total rather than from zero.
        waitFor(60, () -> !text(R.id.countView).equals("" + kept));
        assertTrue(Integer.parseInt(text(R.id.countView)) > kept);
        stop();
    }

    @Test
    public void pauseHoldsTheWorkersAndTheWatchdogRestartsABlockedOne() throws Exception {
        // The slow page is the first link, so one worker gets stuck on it while the others scan
        // the shop pages.
        StringBuilder links = new StringBuilder("<a href=\"" + slowPage() + "\">slow</a>");
        for (int i = 0; i < 24; i++) {
            // %02d gives 24 different numbers, (646) 555-0100 to 555-0123.
            page("w" + i + ".html", String.format("Watch shop: call (646) 555-01%02d now.", i));
            links.append(" <a href=\"/w").append(i).append(".html\">w</a>");
        }
        page("s.html", links.toString());
        serve(pages.getRoot().getPath());
        AppUtils.putInt(main, "PAUSE_URLS", "PAUSE_URLS", 1);
        type(R.id.urlInput, site + "/s.html");
        press(R.id.startButton);
        // Pressed before the main looper is idled, so the task is paused before any page is
        // counted.
        press(R.id.pauseButton);
        assertEquals("Resume", text(R.id.pauseButton));
        // Twenty paused seconds leave the count at zero and the buffer view never written.
        idle(20);
        assertEquals("0", text(R.id.countView));
        assertEquals("", text(R.id.bufferView));
        press(R.id.pauseButton);
        assertEquals("Pause", text(R.id.pauseButton));

        // the worker reads the slow page and no request has moved for 64 seconds
        waitFor(200, () -> text(R.id.logView).contains("Unexpected issue, restarting all scanning processes..."));
        // the blocked worker ends and only its replacement goes on
        waitFor(10, () -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("ScanWorker")).count() == 1);
        // After the restart, every one of the 24 shop numbers is counted.
        waitFor(60, () -> text(R.id.countView).equals("24"));
        stop();
    }

    @Test
    public void lostConnectionStopsTheScanAndKeepsItsQueue() throws Exception {
        startChainScan();
        // With no active network, AppUtils.isNetworkAvailable returns false for the scan.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        waitForEnd(120);
        assertTrue(text(R.id.logView).contains("*LOST internet connection*"));
        // After a lost connection, the running flag stays true and URL_CACHE still begins with a
        // chain page, so a later Run can resume.
        assertTrue(AppUtils.getBoolean(main, "IS_RUNNUNG", "IS_RUNNUNG", false));
        assertTrue(setting("URL_CACHE").startsWith(site + "/p"));
    }

    // ---- rules of the scan

    @Test
    public void blacklistedLinkIsNotFollowed() throws Exception {
        page("x.html", "Call (212) 555-0101 now. <a href=\"/y.html\">y</a> <a href=\"/z.html\">z</a>");
        page("y.html", "Call (212) 555-0102 now.");
        page("z.html", "Call (212) 555-0103 now.");
        serve(pages.getRoot().getPath());
        // Entries are separated by newlines. "Z.HTML" matches /z.html case-insensitively, and
        // example.org matches nothing here.
        setting("BLACK_MX_SERVER", "example.org\nZ.HTML");
        type(R.id.urlInput, site + "/x.html");
        press(R.id.startButton);
        waitFor(60, () -> text(R.id.logView).contains(site + "/y.html*"));
        // The buffer is empty once y.html has been scanned, because the z.html link was never
        // queued.
        assertEquals("Buffer: 0", text(R.id.bufferView));
        stop();
        // Only x.html and y.html give numbers.
        assertEquals("2", text(R.id.countView));
        assertFalse(text(R.id.logView).contains("z.html"));
    }

    @Test
    public void settingsChooseTheCountryTheLengthsAndThePages() throws Exception {
        page("p.html", "Praxis Berlin 030 12345678, Bonn 0228 123456, Munich 089 1234567890 and "
                + "<a href=\"/q.html\">Hamburg</a>");
        page("q.html", "Hamburg 040 87654321");
        serve(pages.getRoot().getPath());
        setting("COUNTRY_SCAN", "DE");
        setting("PAGE_CONTAINS", "PRAXIS");
        // The expected results fit lengths counted on the E.164 text. Berlin's "+493012345678" has
        // 13 characters and stays; Bonn's 12 and Munich's 15 fall outside 13 to 14.
        setting("PHONE_LENGTH_FROM", "13");
        setting("PHONE_LENGTH_TO", "14");
        type(R.id.urlInput, site + "/p.html");
        press(R.id.startButton);
        // q.html does not contain PRAXIS, so it is skipped and its Hamburg number is never taken.
        waitFor(60, () -> text(R.id.logView).contains("Skipped because page not contains: 'PRAXIS' *" + site + "/q.html*"));
        stop();
        assertEquals("1", text(R.id.countView));
        // The skip line must head the log although it comes after the Berlin number, so newer log
        // entries appear above older ones.
        assertTrue(text(R.id.logView).startsWith("Skipped") && text(R.id.logView).contains("+493012345678,"));
        assertFalse(text(R.id.logView).contains("+494087654321"));
    }

    // ---- helpers

    private void serve(String folder) throws Exception {
        int port;
        // Port 0 lets the system choose a free port. The socket is closed again so the stub
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the stub as a single-file source program with the test's own java binary, resolved
        // from the working directory, and discards its output.
        searchService = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SearchService.java",
                "" + port, folder).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        site = "http://127.0.0.1:" + port;
        setting("SEARCH_API", site + "/customsearch/v1");
        // Polls up to 150 times, 100 ms apart (about 15 seconds), until the stub accepts a
        // connection.
        for (int i = 0; i < 150; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("the search service did not start");
    }

    /** A scan from p0 of 100 pages, each with its own number and a link to the next one, a page a second. */
    private void startChainScan() throws Exception {
        for (int i = 0; i < 100; i++)
            page("p" + i + ".html", String.format("Call (212) 555-01%02d now. <a href=\"/p%d.html\">next</a>", i, i + 1));
        serve(pages.getRoot().getPath());
        AppUtils.putInt(main, "PAUSE_URLS", "PAUSE_URLS", 1);
        type(R.id.urlInput, site + "/p0.html");
        press(R.id.startButton);
    }

    /** A page that sends a byte a second and never ends. */
    private String slowPage() throws IOException {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Naming server in the resource list closes the listener when this block ends, so only
            // one connection is ever served.
            try (server; Socket socket = server.accept()) {
                // No Content-Length is sent and the body never finishes, so a reader blocks until
                // it lets go.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n<html>".getBytes());
                while (true) {
                    Thread.sleep(1000);
                    socket.getOutputStream().write(' ');
                }
            } catch (Exception e) {
                // the scan let the page go
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/slow.html";
    }

    private void page(String name, String body) throws IOException {
        // The search stub matches query words against this whole file text, markup included.
        Files.writeString(new File(pages.getRoot(), name).toPath(), "<html><body><p>" + body + "</p></body></html>");
    }

    private void setting(String name, String value) {
        AppUtils.putString(main, name, name, value);
    }

    private String setting(String name) {
        return AppUtils.getString(main, name, name, "");
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void press(int id) {
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void idle(int seconds) throws InterruptedException {
        // Waits the full time without checking any condition, keeping the main looper running
        // meanwhile.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 100 ms pause, so a condition that is already true
        // returns at once. Otherwise the test fails after seconds × 10 pauses.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == seconds * 10) fail("timed out");
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void stop() throws InterruptedException {
        // Start acts as Stop while the task is unfinished.
        press(R.id.startButton);
        waitForEnd(30);
    }

    private void waitForEnd(int seconds) throws InterruptedException {
        waitFor(seconds, () -> main.findViewById(R.id.keywordInput).isEnabled());
    }
}
