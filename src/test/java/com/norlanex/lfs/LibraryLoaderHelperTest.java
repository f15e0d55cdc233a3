/*
 * Builds a fake APK zip in a temporary folder, holding the host build of the game library under a
 * chosen entry path. It points the application's sourceDir at that zip and calls
 * tryLoadLibraryUsingWorkaround. The tests check extraction to the workaround directory,
 * re-extraction of a stale copy, and that the loaded library handles a native call. They also
 * check reuse of the copy once the APK is gone, and a NullPointerException when the entry for the
 * current ABI is missing.
 */
package com.norlanex.lfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.norlanex.lfs.intent.NativeIntent;

import game.NativeGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J7: the native library fallback copies lib/<abi>/libgame.so out of the APK and loads it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private File apk(String entry) throws Exception {
        File apk = folder.newFile();
        // The library built for the host, taken from java.library.path, supplies the bytes, so the
        // extracted copy can actually be loaded.
        File built = new File(System.getProperty("java.library.path"), System.mapLibraryName("game"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(Files.readAllBytes(built.toPath()));
        }
        return apk;
    }

    @Test
    public void loadsTheLibraryCopiedOutOfTheApkAndReusesTheCopy() throws Exception {
        // The entry path is built from Build.CPU_ABI, the ABI the loader is expected to look for.
        app.getApplicationInfo().sourceDir = apk("lib/" + Build.CPU_ABI + "/libgame.so").getPath();
        assertTrue(LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(app, "game"));
        File copy = new File(LibraryLoaderHelper.getWorkaroundLibDir(app), "libgame.so");
        // The extracted copy must be left executable.
        assertTrue(copy.canExecute());

        // A copy older than the installed APK, as after an update, is extracted again. The loaded
        // file is replaced, not overwritten, as the mapped library must stay intact.
        assertTrue(copy.delete());
        // A one-byte file dated 60 seconds before the APK stands for a copy left over from an
        // earlier install.
        Files.write(copy.toPath(), new byte[] {1});
        assertTrue(copy.setLastModified(new File(app.getApplicationInfo().sourceDir).lastModified() - 60000));
        assertTrue(LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(app, "game"));
        // A length above one byte shows the library was extracted again over the old copy.
        assertTrue(copy.length() > 1);

        NativeGame.clear();
        // This native call is handled through the library just loaded.
        NativeIntent.onOpenURI(new Intent(Intent.ACTION_VIEW, Uri.parse("lfs://loaded")));
        assertEquals(Arrays.asList("nativeOnOpenURI(lfs://loaded)"), NativeGame.calls());

        // With the APK gone, the existing copy is reused and loading still succeeds.
        app.getApplicationInfo().sourceDir = new File(folder.getRoot(), "gone.apk").getPath();
        assertTrue(LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(app, "game"));
    }

    @Test
    public void anApkWithoutTheLibraryCrashes() throws Exception {
        // Only another ABI's entry exists, so there is nothing for the current ABI to extract.
        app.getApplicationInfo().sourceDir = apk("lib/other-abi/libgame.so").getPath();
        try {
            LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(app, "game");
            fail();
        } catch (NullPointerException expected) {
            // crash() ends the app with a NullPointerException.
        }
    }
}
