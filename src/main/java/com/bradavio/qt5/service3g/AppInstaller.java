/*
 * Installs an APK whose path arrives in the "apk_file" extra, and handles the installer's reply
 * through the same activity. On first launch it either hands a file URI to the system install
 * screen (before Lollipop) or streams the file into a PackageInstaller session and commits it,
 * then finishes. The commit's status target is a PendingIntent back to this class with
 * PACKAGE_INSTALLED_ACTION, so the installer relaunches it with a status. That second launch
 * forwards a confirmation intent or shows a toast, then finishes; should_finish lets onResume
 * close it too.
 */
package com.bradavio.qt5.service3g;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppInstaller extends Activity
{
    public static final String TAG = "MyApkInstaller";

    private String apk_file = "";
    /**
     * Set once a status is handled in onCreate; onResume reads it.
     */
    private boolean should_finish = false;
    private Context my_context = null;

    /**
     * Marks a relaunch by the installer's status callback, checked in onCreate, as opposed to an
     * install request.
     */
    public static final String PACKAGE_INSTALLED_ACTION =
            "com.bradavio.qt5.service3g.SESSION_API_PACKAGE_INSTALLED";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "ApkAnstallerActivity onCreate this=" + this);
        super.onCreate(savedInstanceState);

        my_context = getApplicationContext();
        setContentView(R.layout.app_installer);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Log.i(TAG, "ApkAnstallerActivity onCreate intent extras = " + extras + ", action = " + intent.getAction());
        // The status intent built in InstallApk has no "apk_file", so apk_file keeps its empty
        // default on that path.
        if (extras.containsKey("apk_file"))
        {
            apk_file = intent.getStringExtra("apk_file");
            Log.i(TAG, "ApkAnstallerActivity will install " + apk_file);    
        }
        if (PACKAGE_INSTALLED_ACTION.equals(intent.getAction())) {
            // Extract the package install status and the status message
            int status = extras.getInt(
                    PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(
                    PackageInstaller.EXTRA_STATUS_MESSAGE);
            switch (status) {
                // The install waits until the user accepts the screen carried in EXTRA_INTENT.
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm the install.
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    if (confirmIntent != null) {
                        // The forwarded intent carries no URI grants from this activity.
                        confirmIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        ComponentName target = confirmIntent.resolveActivity(getPackageManager());
                        // Only an intent that resolves to an activity in another package is
                        // started; one resolving to this app or to nothing is logged and dropped.
                        if (target != null && !getPackageName().equals(target.getPackageName())) {
                            confirmIntent.setComponent(target);
                            startActivity(confirmIntent);
                        } else {
                            Log.i(TAG, "ApkAnstallerActivity ignoring confirm intent " + confirmIntent);
                        }
                    }
                    break;
                // Every terminal status, success or any failure, sets should_finish; failures also
                // show the numeric status and the installer's message.
                case PackageInstaller.STATUS_SUCCESS:
                    Toast.makeText(this, "Installazione riuscita!", Toast.LENGTH_SHORT).show();
                    should_finish = true;
                    break;
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    Toast.makeText(this, "Installazione fallita! " + status + ", " + message,
                            Toast.LENGTH_SHORT).show();
                    should_finish = true;
                    break;
                default:
                    Toast.makeText(this, "Unrecognized status received from installer: " + status,
                            Toast.LENGTH_SHORT).show();
                    should_finish = true;
            }
            // Runs for every status, including pending user action after the confirmation screen
            // was started.
            finish();
        }
        else
        {
            // A launch without the status action is taken as an install request for apk_file.
            InstallApk(my_context, apk_file);
        }
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume() called");
        super.onResume();
        if (should_finish)
            finish();
    }

    /**
     * The context parameter is not used; my_context, set in onCreate, is, so onCreate must have
     * run first.
     */
    public void InstallApk(final Context context, final String path) {
        PackageInstaller.Session session = null;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri intentUri = Uri.parse("file://" + path);
                ApplicationInfo installerAppInfo = my_context.getApplicationInfo();
                i.setData(intentUri);
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false);
                i.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                i.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, installerAppInfo.packageName);
                my_context.startActivity(i);
            } else {
                // From Lollipop on, the session API is used: create, open, write, commit.
                final PackageInstaller packageInstaller = my_context.getPackageManager().getPackageInstaller();
                Log.i(TAG, "JIntentActionInstallApk - got packageInstaller");
                final PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                Log.i(TAG, "JIntentActionInstallApk - set SessionParams");
                int sessionId = packageInstaller.createSession(params);
                session = packageInstaller.openSession(sessionId);
                Log.i(TAG, "JIntentActionInstallApk - session opened");
                addApkToInstallSession(my_context, path, session);
                Log.i(TAG, "JIntentActionInstallApk - apk added to session");
                // The installer fires this with EXTRA_STATUS and related extras, which start a new
                // AppInstaller that takes the status branch of onCreate.
                final PendingIntent pendingIntent = PendingIntent.getActivity(my_context,
                        0,
                        new Intent(my_context, AppInstaller.class).setAction(PACKAGE_INSTALLED_ACTION),
                        0);
                final IntentSender statusReceiver = pendingIntent.getIntentSender();
                // Commit hands the session to the system and returns; the result comes later
                // through statusReceiver. Close then releases this handle, and finish ends this
                // instance.
                session.commit(statusReceiver);
                session.close();
                Log.i(TAG, "JIntentActionInstallApk - commited - statusReceiver=" + statusReceiver);
                finish();
            }
        } catch (IOException e) {
            throw new RuntimeException("Couldn't install package", e);
        } catch (RuntimeException e) {
            // A session that was opened is abandoned before the error is rethrown, so no
            // half-written session is left behind.
            if (session != null) {
                session.abandon();
            }
            throw e;
        }
    }

    private static void addApkToInstallSession(Context context, String path, PackageInstaller.Session session) {
        Log.i(TAG, "addApkToInstallSession " + path);
        Uri uri = Uri.parse("file://" + path);
        // Name "package", offset 0, and length -1, which leaves the size unknown; both streams
        // close when the block exits.
        try (OutputStream packageInSession = session.openWrite("package", 0, -1);
             InputStream input = context.getContentResolver().openInputStream(uri)) {
            // openInputStream may give null; the IOException thrown here is caught below and
            // wrapped like any other failure.
            if (input == null) {
                Log.i(TAG, "addApkToInstallSession failed");
                throw new IOException("addApkToInstallSession");
            }
            Log.i(TAG, "input.available: " + input.available());
            byte[] buffer = new byte[16384];
            int n;
            // Copies in 16 KiB chunks until read returns -1 at end of stream.
            while ((n = input.read(buffer)) >= 0) {
                packageInSession.write(buffer, 0, n);
            }
        }
        catch (Exception e) {
            // Every failure becomes a RuntimeException, which InstallApk catches to abandon the
            // session.
            Log.i(TAG, "addApkToInstallSession failed2 " + e.toString());
            throw new RuntimeException("Couldn't add apk to install session", e);
        }
    }
}
