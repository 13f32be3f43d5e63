/*
 * Exercises the update flow against a release channel whose announcement is written to a setting
 * file before each check. The Before method gives the installed package and the downloaded archive
 * the same signer, taken from the APK. It also stamps the last automatic check, so only tests that
 * clear the stamp trigger one. check drives the settings row and returns the resulting dialog,
 * offer accepts an optional release and returns the download dialog, and failure waits out a
 * download and reads the error dialog. The After method deletes the setting file.
 */
package com.tellanex.english;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** App update against the stub's release channel (stubs/start running; the setting file is read per check). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Working files of the release channel: the announcement setting each test writes, and the APK
     * served for download.
     */
    static final Path RUN = Path.of("stubs/target/run"), SETTING = RUN.resolve("app-update.json"), APK = RUN.resolve("update.apk");
    Context c = RuntimeEnvironment.getApplication();
    ShadowPackageManager pm = shadowOf(c.getPackageManager());

    /**
     * The host's part: Robolectric gives the installed app no signer and cannot read an APK's signature, so the
     * JDK's jar verifier reads the stub's signer, given to the installed app and, with the manifest Robolectric
     * parses from the APK, to the archive the download verifies. Automatic checks wait unless a test clears this.
     */
    @Before public void signer() throws Exception {
        Signature signer;
        try (JarFile jar = new JarFile(APK.toFile())) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // A jar entry's code signers are known only after its data has been read to the end,
            // so the manifest is read fully before asking for them.
            jar.getInputStream(entry).readAllBytes();
            // Takes the first certificate in the path of the first signer.
            signer = new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded());
        }
        pm.getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[] { signer };
        PackageInfo archive = c.getPackageManager().getPackageArchiveInfo(APK.toString(), 0);
        archive.signatures = new Signature[] { signer };
        String sha = AppUpdates.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK)));
        // Registers the signed archive info under the download's cache name, update-<SHA-256 hex
        // of the APK>.apk.part, which is the path the package manager is asked about for the
        // downloaded file.
        pm.setPackageArchiveInfo(new File(c.getCacheDir(), "app-updates/update-" + sha + ".apk.part").getAbsolutePath(), archive);
        c.getSharedPreferences("app_updates_public", 0).edit().putLong("checked", System.currentTimeMillis()).commit();
    }

    /**
     * Each test starts with no announcement setting left over from the previous one.
     */
    @After public void reset() throws Exception { Files.deleteIfExists(SETTING); }

    /** The settings row 版本更新 with the stub announcing the setting's changes; returns the dialog it leaves. */
    static AlertDialog check(MainActivity a, String setting) throws Exception {
        Files.writeString(SETTING, setting);
        Robo.click(a, "设置");
        Robo.click(a, "版本更新");
        // Waits for the check to finish before reading the latest dialog.
        Robo.until(() -> !a.app.updates.checking);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Accepts the optional release the check offers; returns the download dialog. */
    static AlertDialog offer(MainActivity a, String setting) throws Exception {
        AlertDialog offer = check(a, setting);
        assertEquals("发现新版本", shadowOf(offer).getTitle());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs one pending main-looper task so that the download dialog posted by the accept click
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return a.app.updates.dialog;
    }

    static String failure(MainActivity a) {
        // The download has ended by this point, so the latest dialog holds the failure message.
        Robo.until(() -> !a.app.updates.downloading);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void serverCodeNotHigherIsTheLatest() throws Exception {
        // A channel code of 140 is reported as no newer release, by toast rather than by dialog.
        check(Robo.start(), "{\"code\":140}");
        assertEquals("当前已是此渠道的最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test public void optionalReleaseDownloadsVerifiesAndInstallsAfterUnknownSources() throws Exception {
        Robo.consent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // An empty setting offers an optional release. The progress view is found by its initial
        // connecting label and is then followed through to 100%.
        TextView progress = (TextView) Robo.find(offer(a, "{}").getWindow().getDecorView(), "正在连接下载服务…");
        Robo.until(() -> !a.app.updates.downloading);
        assertEquals("正在下载… 100%", progress.getText().toString());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("允许安装更新", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robo.idle();
        // Install permission is missing at first, so confirming opens the system page for unknown
        // app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        pm.setCanRequestPackageInstalls(true);
        // Granting the permission and cycling pause and resume lets the activity continue into the
        // install intent on resume.
        controller.pause().resume();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must grant read access to its content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Registers the update provider so that the content URI in the install intent resolves;
        // the bytes read from it must equal the APK exactly.
        Robolectric.setupContentProvider(UpdateProvider.class);
        assertArrayEquals(Files.readAllBytes(APK), a.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test public void mandatoryReleaseShowsItsDialogOnTheAutomaticCheck() throws Exception {
        Files.writeString(SETTING, "{\"minimum\":141}");
        // Clearing the stored check time lets the automatic check run when the activity starts.
        c.getSharedPreferences("app_updates_public", 0).edit().clear().commit();
        MainActivity a = Robo.start();
        Robo.until(() -> a.app.updates.dialog != null);
        // A minimum of 141 makes the release mandatory, and its dialog title starts with the
        // required-update wording.
        assertEquals("需要更新 易扣每日英语", shadowOf(a.app.updates.dialog).getTitle());
    }

    @Test public void wrongSizeOrHashStopsAndASecondDownloadCanStart() throws Exception {
        MainActivity a = Robo.start();
        // A declared size of 100 bytes disagrees with the archive, which stops the download.
        offer(a, "{\"size\":100}");
        assertEquals("安装包类型或大小不符，已停止下载。", failure(a));
        // A second offer after the failure must still start a new download. A well-formed digest
        // that does not match the archive then fails verification.
        offer(a, "{\"sha256\":\"" + "0".repeat(64) + "\"}");
        assertEquals("安装包校验失败，请重新下载。", failure(a));
    }
}
