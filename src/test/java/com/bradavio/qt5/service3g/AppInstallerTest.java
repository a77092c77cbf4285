/*
 * Robolectric tests for the AppInstaller activity, which copies an APK file into a
 * PackageInstaller session, commits it with a status intent addressed back to itself, and then
 * reacts to the installer's status by toasting or starting a confirm screen. KeptSession records
 * every byte streamed into a session so tests can compare it with APK. install() clears that
 * shared record before each run, and the tests read started activities in order, so the committed
 * status intent is always the first one taken.
 */
package com.bradavio.qt5.service3g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppInstallerTest.KeptSession.class)
public class AppInstallerTest
{
    /**
     * Used only for a byte-for-byte comparison with what the session receives.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 42};

    /** Keeps what is written to a session, which Robolectric's stream drops. */
    @Implements(PackageInstaller.Session.class)
    public static class KeptSession extends ShadowPackageInstaller.ShadowSession
    {
        /**
         * Static and shared by every session and test, so it must be reset before each install.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException
        {
            // The wrapped stream still reaches the session; FilterOutputStream routes array writes
            // through write(int), so each byte is recorded exactly once.
            return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
                @Override
                public void write(int b) throws IOException
                {
                    written.write(b);
                    super.write(b);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static AppInstaller start(Intent intent)
    {
        // setup() runs create, start and resume, so onCreate's work is done before the activity is
        // returned.
        return Robolectric.buildActivity(AppInstaller.class, intent).setup().get();
    }

    private static AppInstaller install() throws IOException
    {
        KeptSession.written.reset();
        // The temporary file's path is what the activity reads from the apk_file extra.
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), APK);
        return start(new Intent().putExtra("apk_file", apk.getPath()));
    }

    /**
     * Mimics an installer reply; "no space" is the message the failure toast must echo.
     */
    private static Intent answer(int status)
    {
        return new Intent(AppInstaller.PACKAGE_INSTALLED_ACTION)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space");
    }

    @Test
    public void installsApkThroughCommittedSession() throws IOException
    {
        AppInstaller activity = install();

        assertTrue(activity.findViewById(R.id.relativeLayout) instanceof RelativeLayout);
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The first started activity is the status intent the activity aims back at itself.
        Intent status = shadowOf(app).getNextStartedActivity();
        assertEquals(AppInstaller.class.getName(), status.getComponent().getClassName());
        assertEquals(AppInstaller.PACKAGE_INSTALLED_ACTION, status.getAction());
        assertTrue(activity.isFinishing());
        assertArrayEquals(APK, KeptSession.written.toByteArray());
    }

    @Test
    public void toastsInstallerAnswer() throws Exception
    {
        install();
        Intent committed = shadowOf(app).getNextStartedActivity();
        // FLAG_NO_CREATE returns only a pending intent the activity already made, so a missing one
        // fails here; the fill-in adds STATUS_SUCCESS.
        PendingIntent.getActivity(app, 0, committed, PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        AppInstaller activity = start(shadowOf(app).getNextStartedActivity());
        assertEquals("Installazione riuscita!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        start(answer(PackageInstaller.STATUS_FAILURE_STORAGE));
        // The toast shows the status number, 6 for STATUS_FAILURE_STORAGE, then the message.
        assertEquals("Installazione fallita! 6, no space", ShadowToast.getTextOfLatestToast());

        // 42 matches no status, so the fallback toast is expected.
        start(answer(42));
        assertEquals("Unrecognized status received from installer: 42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsOnlyAnotherPackagesConfirmScreen()
    {
        ComponentName confirm = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.Confirm");
        // Registering the component lets the started intent resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(confirm);

        start(answer(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT,
                new Intent().setComponent(confirm).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm, started.getComponent());
        // The read-URI grant flag must be stripped before the confirm screen starts.
        assertEquals(0, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A confirm intent aimed at this app's own AppInstaller must not be started.
        start(answer(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT,
                new Intent(app, AppInstaller.class)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingApkAbandonsSession()
    {
        // Robolectric wraps the exception thrown during setup, so the FileNotFoundException is its
        // cause.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> start(new Intent().putExtra("apk_file", "/no/such.apk")));
        assertTrue(e.getCause() instanceof FileNotFoundException);
        // No session may remain once the copy fails.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
