package com.drarovex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.drarovex.activity.VerdeActivity;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LibraryManagerTest extends AppTest {
    private static boolean logged(String start) {
        return ShadowLog.getLogsForTag("LibraryManager").stream().anyMatch(item -> item.msg.startsWith(start));
    }

    @Test
    public void otherVersionsArePurgedAndOnlyAChangedLibraryIsExtractedAgain() throws Exception {
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "usr/lib/0/libv.so");
        old.getParentFile().mkdirs();
        old.createNewFile();
        VerdeActivity activity = launch();
        assertFalse(old.getParentFile().exists());
        File lib = new File(activity.getFilesDir(), "usr/lib/1/libv.so");
        byte[] extracted = Files.readAllBytes(lib.toPath());

        ShadowLog.clear();
        LibraryManager.loadLibraries(activity);
        assertFalse(logged("Extracting"));

        // a new file, not the one that is loaded
        lib.delete();
        Files.write(lib.toPath(), new byte[] {1, 2, 3});
        LibraryManager.loadLibraries(activity);
        assertTrue(logged("Extracting"));
        assertArrayEquals(extracted, Files.readAllBytes(lib.toPath()));
    }

    @Test
    public void aDebuggableAppLoadsPatchedLibraries() throws Exception {
        VerdeActivity activity = launch();
        File lib = new File(activity.getFilesDir(), "usr/lib/1/libv.so");
        File patch = new File(activity.getDir("external_patch", Context.MODE_PRIVATE), "current/lib/armeabi-v7a/libv.so");
        patch.getParentFile().mkdirs();
        Files.copy(lib.toPath(), patch.toPath());

        ShadowLog.clear();
        LibraryManager.loadLibraries(activity);
        assertFalse(logged("Loading patched"));

        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        LibraryManager.loadLibraries(activity);
        assertTrue(logged("Loading patched library '" + patch.getAbsolutePath() + "'"));
    }

    @Test
    public void aCompressedLibraryIsUnpacked() throws Exception {
        VerdeActivity activity = launch();
        File lib = new File(activity.getFilesDir(), "usr/lib/1/libv.so");
        byte[] plain = Files.readAllBytes(lib.toPath());
        SeekableInMemoryByteChannel archive = new SeekableInMemoryByteChannel();
        try (SevenZOutputFile sevenZ = new SevenZOutputFile(archive)) {
            sevenZ.putArchiveEntry(sevenZ.createArchiveEntry(lib, "libv.so"));
            sevenZ.write(plain);
            sevenZ.closeArchiveEntry();
        }
        File apk = new File(activity.getCacheDir(), "packed.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi-v7a/libv.so.7z"));
            zip.write(archive.array(), 0, (int) archive.size());
        }
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.sourceDir = apk.getPath();
        lib.delete();
        LibraryManager.loadLibraries(activity);
        assertArrayEquals(plain, Files.readAllBytes(lib.toPath()));
    }

    @Test
    public void theDefaultLanguageLeadsTheLanguages() throws Exception {
        Locale.setDefault(new Locale("es", "ES"));
        launch();
        assertTrue(told().stream().anyMatch(message -> message.startsWith("setenv(LANGUAGES, es, ")));
    }
}
