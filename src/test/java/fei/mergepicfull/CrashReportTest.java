/*
 * Checks that an exception handed to ACRA's error reporter goes through the crash report dialog
 * and reaches a local ReportServer as one report that carries the user's typed comment. Before the
 * test, ACRA's statics are cleared and the application's onCreate is run again, and then the
 * report form URI is pointed at the server. After it, the server is stopped, ACRA is cleared again
 * and the earlier default uncaught exception handler is put back. The test fills in the dialog,
 * presses send and polls until the server holds the report.
 */
package fei.mergepicfull;

import static fei.mergepicfull.TestSupport.nextStarted;
import static fei.mergepicfull.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default handler as it was before onCreate started ACRA; putting it back in stop keeps a
     * handler installed during this test from staying for later tests in the same JVM.
     */
    private Thread.UncaughtExceptionHandler previous;
    private ReportServer server;

    /** ACRA keeps the first Application it is given in statics: this test's app starts it anew. */
    private static void forgetAcra() {
        // setStaticField throws when a named field is absent, so these names must match the ACRA
        // version in use.
        for (String field : new String[]{"mApplication", "errorReporterSingleton", "configProxy", "mPrefListener"}) {
            ReflectionHelpers.setStaticField(ACRA.class, field, null);
        }
    }

    @Before
    public void startAcraAndTheReportServer() throws Exception {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // This must come before onCreate, or ACRA would keep the Application left over from an
        // earlier test.
        forgetAcra();
        app.onCreate();
        server = new ReportServer(0);
        // The form URI joins the server's own port with ReportServer.PATH, so reports are posted
        // to this test's server.
        ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.getPort() + ReportServer.PATH);
    }

    @After
    public void stop() {
        server.stop();
        forgetAcra();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void aCrashIsReportedWithTheUsersComment() throws Exception {
        ACRA.getErrorReporter().handleException(new IllegalStateException("merge went wrong"));
        // nextStarted keeps idling the main looper until the application records a started
        // activity, so the dialog's intent is picked up even if it is started after
        // handleException returns.
        Intent dialogIntent = nextStarted(shadowOf(app));
        // Robolectric only records a started activity, so the dialog activity is built here from
        // that intent; setup runs it through create, start and resume, which shows the AlertDialog
        // read next.
        CrashReportDialog activity = Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.acra_dialog_title), shadowOf(dialog).getTitle().toString());
        ((EditText) ReflectionHelpers.getField(activity, "userCommentView")).setText("I pressed merge");
        // Sending happens off the test thread, so the server's list is polled rather than read at
        // once.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The condition asks for exactly one report: if a second send had already arrived
                // when polled, the size would be 2 and the wait would time out.
                return server.reports.size() == 1;
            }
        });
        Map<String, String> report = server.reports.get(0);
        // The report is a map of form fields, so each value is looked up by its ACRA field name.
        assertTrue(report.get("STACK_TRACE").contains("IllegalStateException: merge went wrong"));
        assertEquals("I pressed merge", report.get("USER_COMMENT"));
        assertEquals("fei.mergepicfull", report.get("PACKAGE_NAME"));
    }
}
