/*
 * Starts the library's HTTP server on a free port over the example device before each test, stops
 * it after, and checks each route with real HTTP requests. The call helper checks both the HTTP
 * status and the JSON code field, which must agree. The expected names, sizes, pids and icon
 * colours are the ones installDevice sets up.
 */
package com.teltelix.adbserverlibs.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.teltelix.adbserverlibs.ServerExample;
import com.teltelix.adbserverlibs.utils.AppContextHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The routes through HTTP, on the example's device (stubs/device) with the library started as its
 * callers start it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsApiTest {

    private AsyncHttpServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ServerExample.installDevice(context);
        AppContextHolder.instance.setContext(context);
        server = new AsyncHttpServer();
        ApplicationsApi.registerRoutes(server);
        // listen(0) takes any free port and getLocalPort reports which one, so the tests do not
        // depend on a fixed port being free.
        port = server.listen(0).getLocalPort();
    }

    @After
    public void stopServer() {
        // Each test starts a fresh server in @Before, so stopping here releases its port before
        // the next test.
        server.stop();
    }

    private HttpURLConnection open(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Setting the method only configures the connection. The request is sent when the response
        // code or a stream is first read.
        connection.setRequestMethod(method);
        return connection;
    }

    /** Requests path, checks the HTTP status and returns the JSON reply. */
    private JSONObject call(String method, String path, int status) throws Exception {
        HttpURLConnection connection = open(method, path);
        assertEquals(status, connection.getResponseCode());
        // HttpURLConnection throws from getInputStream for a status of 400 or above, so error
        // replies are read from getErrorStream.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes next() return the whole body as one token. An empty body would
        // throw NoSuchElementException instead.
        JSONObject reply = new JSONObject(new Scanner(body, "UTF-8").useDelimiter("\\A").next());
        // The reply's code is a string, so the status is compared as text; for example, a 501 must
        // arrive with code "501".
        assertEquals(String.valueOf(status), reply.getString("code"));
        return reply;
    }

    @Test
    public void listsInstalledAppsSortedByLabelIgnoringCase() throws Exception {
        JSONArray apps = call("GET", "/api/packages/applications", 200).getJSONArray("data");
        String names = "";
        for (int i = 0; i < apps.length(); i++) {
            names += apps.getJSONObject(i).getString("appName") + ",";
        }
        // The regex checks order only. Lowercase "calculator" must come right before "Notes",
        // which holds only if case is ignored, because a case-sensitive sort would put the capital
        // N first.
        assertTrue(names, names.matches(".*calculator,Notes,.*PlayStore,.*"));
    }

    @Test
    public void iconIsThePngOfTheAppsIcon() throws Exception {
        HttpURLConnection connection = open("GET", "/api/package/icon/x?packageName=com.example.notes");
        assertEquals(200, connection.getResponseCode());
        // The pixel is read at the centre of the 48 by 48 single-colour icon that installDevice
        // draws.
        int pixel = BitmapFactory.decodeStream(connection.getInputStream()).getPixel(24, 24);
        assertEquals(ServerExample.iconColour("com.example.notes"), pixel);
        // An unknown package is expected to answer 404 here, not the 501 of a thrown error.
        assertEquals(404, open("GET", "/api/package/icon/x?packageName=no.such.app").getResponseCode());
    }

    @Test
    public void appInfoCarriesDetailsAndSummedSizes() throws Exception {
        JSONObject app = call("GET", "/api/package/appInfo?packageName=com.example.notes", 200).getJSONObject("data");
        assertEquals("Notes", app.getString("appName"));
        assertEquals("2.4.1", app.getString("versionName"));
        assertEquals("com.example.notes.MainActivity", app.getString("launcherActivity"));
        assertEquals("com.android.vending", app.getString("installSource"));
        assertEquals(8388608, app.getLong("appSize"));
        // allAppSize is expected to equal the app, data and cache bytes of this package added
        // together.
        assertEquals(8388608 + 1048576 + 262144, app.getLong("allAppSize"));
    }

    @Test
    public void uninstalledPackageAnswersFails() throws Exception {
        String msg = call("GET", "/api/package/appInfo?packageName=no.such.app", 501).getString("msg");
        // msg is the exception's toString from CommonApi, so it names the exception class.
        assertTrue(msg, msg.contains("NameNotFoundException"));
        call("GET", "/api/package/appSize?packageName=no.such.app", 501);
        call("POST", "/api/package/launchPackage?packageName=no.such.app", 501);
    }

    @Test
    public void appSizeReadsStorageStats() throws Exception {
        JSONObject size = call("GET", "/api/package/appSize?packageName=org.example.calculator", 200).getJSONObject("data");
        assertEquals(2097152, size.getLong("appSize"));
        assertEquals(65536, size.getLong("dataSize"));
        assertEquals(4096, size.getLong("cacheSize"));
        assertEquals(2097152 + 65536 + 4096, size.getLong("allAppSize"));
    }

    @Test
    public void runningPackagesAndProcessesListWhatRuns() throws Exception {
        JSONArray packages = call("GET", "/api/package/runningPackages", 200).getJSONArray("data");
        // installDevice gives each of the three apps one running process. calculator is expected
        // first.
        assertEquals(3, packages.length());
        assertEquals("calculator", packages.getJSONObject(0).getString("appName"));
        JSONArray processes = call("GET", "/api/package/runningPackageProcess", 200).getJSONArray("data");
        assertEquals(3, processes.length());
        // Index 1 is the second app of the device file, which installDevice gave pid 2000 + 1.
        assertEquals("com.example.notes", processes.getJSONObject(1).getString("processName"));
        assertEquals(2001, processes.getJSONObject(1).getInt("pid"));
        assertEquals("2.4.1", processes.getJSONObject(1).getString("versionName"));
    }

    @Test
    public void dumpsysPackageNamesTheVersion() throws Exception {
        String dump = call("GET", "/api/package/dumpsysPackage?packageName=org.example.calculator", 200).getString("data");
        assertTrue(dump, dump.contains("Package [org.example.calculator]") && dump.contains("versionName=1.0"));
    }

    @Test
    public void pmAndAmCommandsAnswerTheToolsLine() throws Exception {
        // The data field is expected to carry the tool's printed line word for word.
        assertEquals("Package com.example.notes new state: disabled-user",
                call("POST", "/api/package/disable?packageName=com.example.notes", 200).getString("data"));
        assertEquals("Starting: Intent { act=android.intent.action.VIEW pkg=com.android.vending dat=market://details?id=com.example.notes }",
                call("POST", "/api/package/remoteGooglePlay?packageName=com.example.notes", 200).getString("data"));
    }

    @Test
    public void commandOnUnknownPackageAnswers501WithTheToolsError() throws Exception {
        String msg = call("POST", "/api/package/uninstallUser0?packageName=no.such.app", 501).getString("msg");
        // The expected msg starts with a newline, so the comparison is exact, leading line break
        // included.
        assertEquals("\nError: Unknown package: no.such.app", msg);
    }

    @Test
    public void launchPackageStartsTheLauncherComponent() throws Exception {
        // The cmp= part shows the launch goes to the resolved launcher component, not to a bare
        // package intent.
        assertEquals("Starting: Intent { cmp=org.example.calculator/org.example.calculator.MainActivity }",
                call("POST", "/api/package/launchPackage?packageName=org.example.calculator", 200).getString("data"));
    }

    @Test
    public void cleanCacheSucceedsForAnInstalledPackageOnly() throws Exception {
        call("POST", "/api/package/cleanCache?packageName=com.example.notes", 200);
        // The same route must fail with 501 when the package is not installed.
        call("POST", "/api/package/cleanCache?packageName=no.such.app", 501);
    }
}
