/*
 * Tests UpgradeManager's check against APK files placed in the backend folder. An older version
 * leaves nothing downloaded, while a higher one is fetched to getNewVersionFilePath and compared
 * byte for byte. The dialog that a later check shows either starts the package installer through
 * the FileProvider or sets the app's mCancelUpgrade. The second test puts a folder where the APK
 * is saved and requires only that the download ends. Each test deletes the files it wrote, because
 * the backend folder outlives the test.
 */
package ai.ixtetix.hyk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixtetix.hyk.ui.LoginActivity;
import ai.ixtetix.hyk.ui.MainActivity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest extends TestSupport {
    private static boolean downloading(UpgradeManager upgrade) {
        try {
            // mDownloading is private and is read by reflection; a failed read becomes an
            // AssertionError so this method can be used in waitUntil's BooleanSupplier, which
            // cannot throw checked exceptions.
            return (Boolean) field(upgrade, "mDownloading");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the check as the app's timer does, and lets the dialog's delay pass. */
    private static Dialog offeredUpgrade(UpgradeManager upgrade) {
        upgrade.checkUpgrade();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void downloadsANewerVersionAndOffersToInstallIt() throws Exception {
        // The install intent's FileProvider authority is checked below, so roots cached with an
        // earlier test's folders are dropped first.
        forgetFileProviderRoots();
        IxteTixApp app = (IxteTixApp) RuntimeEnvironment.getApplication();
        UpgradeManager upgrade = (UpgradeManager) field(app, "mUpgradeManager");
        File apk = new File(upgrade.getNewVersionFilePath());
        File older = new File(backend.getFolder(), "HYK_1.0.7.apk");
        File newer = new File(backend.getFolder(), "HYK_1.0.10.apk");
        try {
            Files.write(older.toPath(), new byte[]{1, 2, 3});
            upgrade.checkUpgrade();
            // The test expects 1.0.7 not to be above the running app's version, so no file is
            // written.
            assertFalse(apk.exists());

            // 50 000 seeded random bytes make a distinct file, and the backend reports that file's
            // MD5 along with the version.
            byte[] content = new byte[50_000];
            new java.util.Random(7).nextBytes(content);
            Files.write(newer.toPath(), content);
            upgrade.checkUpgrade();
            waitUntil(() -> apk.length() == content.length);
            // Waiting on the length alone could compare while the manager is still busy with the
            // file, so the cleared mDownloading flag is also awaited.
            waitUntil(() -> !downloading(upgrade));
            assertArrayEquals(content, Files.readAllBytes(apk.toPath()));

            // Each offer is made over a resumed screen: Login here, then Main after Login has been
            // paused.
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            offeredUpgrade(upgrade).findViewById(R.id.tv_upgrade_yes).performClick();
            // The yes button hands the APK to the system installer as a content URI from the app's
            // FileProvider, and closes the dialog.
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(app.getString(R.string.file_provider), install.getData().getAuthority());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            login.pause();

            open(MainActivity.class, null);
            offeredUpgrade(upgrade).findViewById(R.id.tv_upgrade_no).performClick();
            assertTrue((Boolean) field(app, "mCancelUpgrade"));
        } finally {
            older.delete();
            newer.delete();
        }
    }

    @Test
    public void aDownloadThatCannotBeSavedEndsSoALaterCheckTriesAgain() throws Exception {
        UpgradeManager upgrade = (UpgradeManager) field(RuntimeEnvironment.getApplication(), "mUpgradeManager");
        File apk = new File(upgrade.getNewVersionFilePath());
        File newer = new File(backend.getFolder(), "HYK_1.0.10.apk");
        try {
            Files.write(newer.toPath(), new byte[]{1, 2, 3});
            // With a folder at the APK's path the download cannot be saved, so the test passes
            // only if mDownloading still returns to false.
            assertTrue(apk.mkdirs()); // a folder stands where the download is saved
            upgrade.checkUpgrade();
            waitUntil(() -> !downloading(upgrade));
        } finally {
            newer.delete();
            apk.delete();
        }
    }
}
