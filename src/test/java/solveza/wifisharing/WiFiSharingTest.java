/*
 * Drives the real activity under Robolectric: each test writes the "setting" preferences, grants
 * storage, taps the play button and then talks HTTP to the server on 127.0.0.1. A fresh activity
 * and its info view are built before every test, and any server left running is stopped afterwards
 * so its port is released. Expected page text is the app's English resources.
 */
package solveza.wifisharing;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiSharingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    WiFiSharing a;
    TextView info;

    @Before
    public void setUp() {
        a = Robolectric.buildActivity(WiFiSharing.class).setup().get();
        info = a.findViewById(R.id.main_info);
    }

    @After
    public void tearDown() {
        // The server is null when a test never tapped play or the start was refused.
        if (a.mHttpd != null) {
            a.mHttpd.stop();
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is closed again so the server can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Points the "setting" file at the temporary root and port, grants storage, taps play. */
    void start(boolean listFile, int port) {
        // The port is stored as a string because the port preference keeps text; commit() writes
        // synchronously, so the values are in place before the click reads them.
        a.getSharedPreferences("setting", 0).edit().putBoolean("file_list", listFile)
                .putString("local_port", "" + port)
                .putString("root_path", tmp.getRoot().getPath()).commit();
        // Only write access is granted; the tests show that is enough for the server to start.
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.fab).performClick();
    }

    static HttpURLConnection open(int port, String path) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    static String body(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws from getInputStream for 4xx and 5xx codes, whose body is on the
        // error stream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), UTF_8);
    }

    static HttpURLConnection upload(int port, String name, String text) throws IOException {
        HttpURLConnection c = open(port, "/");
        // Turning output on makes the request a POST, which the server treats as an upload into
        // the root folder.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // One part named "file", the field the server reads, closed by the "--XyZ--" boundary;
        // multipart requires the CRLF line ends.
        c.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; "
                + "filename=\"" + name + "\"\r\nContent-Type: text/plain\r\n\r\n" + text
                + "\r\n--XyZ--\r\n").getBytes(UTF_8));
        return c;
    }

    @Test
    public void startsWithMenuAndNotStartedText() {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_scan_media));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_about));
        assertEquals(a.getString(R.string.main_not_started), info.getText().toString());
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        // getNextStartedActivity consumes a started intent, so each check sees the one its own
        // click produced.
        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The TextView set as the content view is the first child of the content frame.
        ViewGroup content = about.findViewById(android.R.id.content);
        assertTrue(((TextView) content.getChildAt(0)).getText().toString()
                .contains(about.getString(R.string.about_text)));
    }

    @Test
    public void settingsSetThePortOfTheNextStart() throws Exception {
        PreferenceActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(s.findPreference("file_list"));
        int port = freePort();
        ((EditTextPreference) s.findPreference("local_port")).setText("" + port);
        ((EditTextPreference) s.findPreference("root_path")).setText(tmp.getRoot().getPath());
        shadowOf(a.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.fab).performClick();
        assertEquals(200, open(port, "/").getResponseCode());
    }

    @Test
    public void listsDownloadsAndReportsMissingFiles() throws Exception {
        // Byte 200 is above 127, checking that binary content arrives unchanged.
        byte[] data = {0, 1, (byte) 200, 'x'};
        Files.write(tmp.newFile("a.txt").toPath(), data);
        tmp.newFolder("sub");
        int port = freePort();
        start(true, port);
        String page = body(open(port, "/"));
        for (String s : new String[] {"WiFi Sharing", "Back", "Upload", "Abort", "Name", "Date",
                "Size", "href=\"/a.txt\"", "href=\"/sub/\""}) {
            assertTrue(s, page.contains(s));
        }
        HttpURLConnection c = open(port, "/a.txt");
        // The type comes from the .txt extension.
        assertEquals("text/plain", c.getContentType());
        assertArrayEquals(data, c.getInputStream().readAllBytes());

        c = open(port, "/sub/none");
        assertEquals(404, c.getResponseCode());
        assertTrue(body(c).contains("File not found"));
    }

    @Test
    public void uploadLandsOnceThenTheNameIsRefused() throws Exception {
        int port = freePort();
        start(true, port);
        HttpURLConnection c = upload(port, "up.txt", "first");
        assertEquals(200, c.getResponseCode());
        assertTrue(body(c).contains("up.txt"));
        c = upload(port, "up.txt", "second");
        // The 409 comes from the server's existence check, so the first upload's content is left
        // as it was.
        assertEquals(409, c.getResponseCode());
        assertTrue(body(c).contains("The file already exists"));
        assertEquals("first", new String(Files.readAllBytes(new File(tmp.getRoot(), "up.txt")
                .toPath()), UTF_8));
    }

    @Test
    public void foldersAreRefusedWithoutFileList() throws Exception {
        int port = freePort();
        start(false, port);
        HttpURLConnection c = open(port, "/");
        assertEquals(403, c.getResponseCode());
        assertTrue(body(c).contains("Permission denied"));
    }

    @Test
    public void secondTapClosesThePort() throws Exception {
        int port = freePort();
        start(true, port);
        assertEquals(200, open(port, "/").getResponseCode());
        // A second tap stops the server, so connecting is refused outright rather than answered.
        a.findViewById(R.id.fab).performClick();
        assertEquals(a.getString(R.string.main_not_started), info.getText().toString());
        assertThrows(ConnectException.class, () -> open(port, "/").getResponseCode());
    }

    @Test
    public void tapStartsNothingWithoutPermissionOrWithThePortInUse() throws Exception {
        // With nothing granted, the tap asks for both storage permissions and creates no server.
        a.findViewById(R.id.fab).performClick();
        assertArrayEquals(new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNull(a.mHttpd);

        // Holding busy open keeps the port taken while play is tapped, so binding fails with a
        // BindException that the activity shows in its info text.
        try (ServerSocket busy = new ServerSocket(0)) {
            start(true, busy.getLocalPort());
            assertFalse(a.mStarted);
            assertTrue(info.getText().toString().contains("BindException"));
        }
    }
}
