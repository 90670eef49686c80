/*
 * Finds the native libraries packed in the installed APK that match this device's ABIs, writes
 * them into a per-version folder when needed, and loads them in the order given by the app's
 * "android.app.libs" metadata. The static entry point opens the APK as a zip and always closes it.
 * In between, the old version folders are purged, the libraries are collected into a map keyed by
 * lowercased file name, extraction and free space are planned for all of them, and each listed
 * library is then extracted and loaded in turn. LibraryInfo records are the state shared by these
 * steps, and each step changes their fields. Failures are reported as IOException subclasses that
 * carry the reason.
 */
package com.drarovex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.drarovex.utils.MetaData;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryManager {
    private static final String TAG = "LibraryManager";

    /**
     * Paths inside the APK zip rather than on disk; %s is an ABI directory name. They are compared
     * with File.equals against each entry's parent path.
     */
    private static final String ASSETS_LIB_PATH_FMT = "assets/.drarovex/lib/%s";
    private static final String STANDARD_LIB_PATH_FMT = "lib/%s";
    /**
     * Relative to getFilesDir(); each version code gets its own subfolder, for example
     * files/usr/lib/42.
     */
    private static final String OUT_LIB_PATH_BASE = "usr/lib";
    private static final String OUT_LIB_PATH_FMT = OUT_LIB_PATH_BASE + "/%s";
    /**
     * Turns a metadata name such as "foo" into "libfoo.so".
     */
    private static final String LIBRARY_FILE_FMT = "lib%s.so";
    private static final String SO_EXT = ".so";
    /**
     * An entry named "libfoo.so.7z" holds a 7z archive and is keyed as "libfoo.so".
     */
    private static final String COMPRESSED_EXT = ".7z";

    private static final String PATCH_LIBS_PATH_FMT = "libs/%s";

    /**
     * Subfolder of the private "external_patch" directory, which is scanned only in debuggable
     * builds.
     */
    private static final String UNPACKED_PATCH_DIRECTORY_NAME = "current";

    /**
     * Thrown when no library is found at all, or when a name listed in the metadata has no
     * matching library.
     */
    public static class CorruptedAPKException extends IOException {
        public CorruptedAPKException(String msg) {
            super(msg);
        }
    }

    /**
     * getAPKLibraries passes the device's ABI list as the first argument and the build's ABI list
     * as the second, so getSupportedABIs returns the device list.
     */
    public static class InvalidArchitectureException extends IOException {
        private ArrayList<String> mSupportedABIs;
        private ArrayList<String> mPackagedABIs;

        public InvalidArchitectureException(ArrayList<String> supportedABIs, ArrayList<String> packagedABIs) {
            mSupportedABIs = supportedABIs;
            mPackagedABIs = packagedABIs;
        }

        public ArrayList<String> getSupportedABIs() {
            return mSupportedABIs;
        }

        public ArrayList<String> getPackagedABIs() {
            return mPackagedABIs;
        }
    }

    /**
     * Thrown when the output folder cannot be created or the temporary file cannot be renamed.
     */
    public static class PermissionException extends IOException {
        public PermissionException(String msg) {
            super(msg);
        }
    }

    /**
     * The required size is the estimate made in realizeLibraries, and the available size is the
     * free space on the output filesystem.
     */
    public static class NotEnoughSpaceException extends IOException {
        private long mRequiredSize;
        private long mAvailableSize;

        public NotEnoughSpaceException(long requiredSize, long availableSize) {
            mRequiredSize = requiredSize;
            mAvailableSize = availableSize;
        }

        public long getRequiredSize() {
            return mRequiredSize;
        }

        public long getAvailableSize() {
            return mAvailableSize;
        }
    }

    /**
     * The constructor may throw before anything is opened; once the zip is open, the finally block
     * closes it whether loading succeeds or fails.
     */
    public static void loadLibraries(Activity activity) throws IOException {
        LibraryManager loader = new LibraryManager(activity);
        try {
            loader.loadLibraries();
        } finally {
            loader.close();
        }
    }

    private Activity mActivity;
    /**
     * Kept open for the whole load because extractLibrary reads entries from it; only close()
     * releases it.
     */
    private ZipFile mAPK;

    private LibraryManager(Activity activity) throws IOException {
        mActivity = activity;
        mAPK = new ZipFile(getApplicationInfo(mActivity, 0).sourceDir);
    }

    private void close() {
        try {
            mAPK.close();
        } catch (IOException err) {
            // there's not really anything we can do about this, it seems unlikely to fail anyway
        }
    }

    private void loadLibraries() throws IOException {
        // The version code names the output subfolder, so after an upgrade the libraries are
        // written into a new, empty folder.
        String versionCodeStr = Integer.toString(getPackageInfo(mActivity, 0).versionCode);
        // Runs before scanning so that only the current version's folder is left behind.
        purgeOldVersions(versionCodeStr);

        Map<String, LibraryInfo> librariesByName = getAPKLibraries();

        // An empty map means that no chosen ABI directory and no patch directory held a .so file.
        if (librariesByName.size() == 0) {
            throw new CorruptedAPKException("no libraries found in the APK");
        }

        // For example, version code 42 gives filesDir/usr/lib/42. The folder must exist before
        // realizeLibraries queries StatFs on it.
        File libFolder = new File(mActivity.getFilesDir(), String.format(OUT_LIB_PATH_FMT, versionCodeStr));
        if (!libFolder.exists()) {
            if (!libFolder.mkdirs()) {
                throw new PermissionException(String.format("failed to create '%s'", libFolder));
            }
        }

        // Decides which libraries need extracting and checks free space for all of them before any
        // file is written.
        realizeLibraries(librariesByName, libFolder);

        String loadLibs = getApplicationInfo(mActivity, PackageManager.GET_META_DATA).metaData.getString("android.app.libs");
        // Names are separated by whitespace and loaded in list order. The lookup is lowercased, so
        // "Foo" becomes "libFoo.so", which finds the key "libfoo.so".
        for (String libName : loadLibs.split("\\s+")) {
            String libFileName = String.format(LIBRARY_FILE_FMT, libName);
            LibraryInfo libInfo = librariesByName.get(libFileName.toLowerCase());
            if (libInfo == null) {
                throw new CorruptedAPKException(String.format("%s not found in the APK", libFileName));
            }
            // Only libraries named in the list are extracted here, even though every library in
            // the map was counted when space was checked.
            if (libInfo.needsExtraction) {
                extractLibrary(libInfo);
            }
            loadLibrary(libName, libInfo);
        }
    }

    /**
     * The source is the patch file when there is one, and otherwise the APK entry. Writing to a
     * ".tmp" file and then renaming means a half-written file never sits at outPath, where a later
     * run would accept it by existence or size.
     */
    private void extractLibrary(LibraryInfo libInfo) throws IOException {
        if (libInfo.patchPath != null) {
            Log.d(TAG, String.format("Copying '%s' -> '%s'...", libInfo.patchPath, libInfo.outPath));
        } else {
        Log.d(TAG, String.format("Extracting '%s' -> '%s'...", libInfo.apkEntry.getName(), libInfo.outPath));
        }

        long startTime = SystemClock.elapsedRealtime();

        InputStream input = null;
        try {
            if (libInfo.patchPath != null)
                input = new FileInputStream(libInfo.patchPath);
            else
                input = mAPK.getInputStream(libInfo.apkEntry);

            // The whole archive is read into memory, and its first entry is taken as the library.
            if (libInfo.isCompressed) {
                // a 7z archive that holds the library
                byte[] archive = IOUtils.toByteArray(input);
                // The raw stream is closed before input is reassigned, so the finally block closes
                // the 7z entry stream instead.
                close(input);
                SevenZFile sevenZ = SevenZFile.builder().setByteArray(archive).get();
                input = sevenZ.getInputStream(sevenZ.getNextEntry());
            }

            File tempFile = new File(libInfo.outPath.getAbsolutePath() + ".tmp");

            FileOutputStream output = new FileOutputStream(tempFile);
            try {
                byte[] buf = new byte[64 * 1024];
                int bytes;
                while ((bytes = input.read(buf)) != -1) {
                    output.write(buf, 0, bytes);
                }
            } finally {
                close(output);
            }

            // Any earlier copy is removed so that only the newly written file ends up at outPath.
            libInfo.outPath.delete();
            if (!tempFile.renameTo(libInfo.outPath)) {
                throw new PermissionException("failed to rename " + tempFile);
            }
            // Cleared so that a second request in the same run does not extract the library again.
            libInfo.needsExtraction = false;
        } catch (IOException error) {
            // A failed extraction removes outPath, so the next run does not mistake a stale copy
            // for a finished one.
            libInfo.outPath.delete();
            throw error;
        } finally {
            close(input);
        }

        long ms = SystemClock.elapsedRealtime() - startTime;
        if (libInfo.patchPath != null) {
            Log.d(TAG, String.format("Copied in %d ms", ms));
        } else {
            Log.d(TAG, String.format("Extracted in %d ms", ms));
        }
    }

    private void loadLibrary(String libName, LibraryInfo libInfo) {
        long startTime = SystemClock.elapsedRealtime();

        // isStandard is still true only when realizeLibraries found Android's own extracted copy
        // with the matching size, so the system loader can resolve it by name. Patch files are
        // loaded in place, and all other libraries are loaded from outPath.
        if (libInfo.isStandard) {
            Log.d(TAG, String.format("Loading library '%s'...", libName));
            System.loadLibrary(libName);
        } else if (libInfo.patchPath != null) {
            Log.d(TAG, String.format("Loading patched library '%s'", libInfo.patchPath.getAbsolutePath()));
            System.load(libInfo.patchPath.getAbsolutePath());
        } else {
            Log.d(TAG, String.format("Loading '%s'...", libInfo.outPath));
            System.load(libInfo.outPath.getAbsolutePath());
        }

        // Environment setup runs right after libv.so loads, case-insensitively matched, and so
        // before any library listed after it.
        if (libInfo.fileName.equalsIgnoreCase("libv.so")) {
            initializeLibv();
        }

        long ms = SystemClock.elapsedRealtime() - startTime;
        Log.d(TAG, String.format("Loaded in %d ms", ms));
    }

    private void realizeLibraries(Map<String, LibraryInfo> librariesByName, File libFolder) throws IOException {
        long bytesNeeded = 0;
        File nativeLibDir = getNativeLibraryPath(mActivity);

        for (LibraryInfo libInfo : librariesByName.values()) {
            // Patch libraries are loaded from their own path and need no output file or space.
            if (libInfo.patchPath != null) {
                continue;
            }
            // By default a library is extracted into the version folder.
            libInfo.outPath = new File(libFolder, libInfo.fileName);
            libInfo.needsExtraction = true;

            if (libInfo.isStandard) {
                // a standard library, look to see if it has been extracted by Android already!
                File path = new File(nativeLibDir, libInfo.fileName);
                // Equal length is the only freshness check. For example, an entry of 1,048,576
                // bytes is reused if the file in the native library folder has the same length.
                if (path.exists() && (path.length() == libInfo.apkEntry.getSize())) {
                    libInfo.outPath = path;
                    libInfo.needsExtraction = false;
                } else {
                    // there's no previously extracted library part of the standard distribution,
                    // we need to extract it ourselves.
                    libInfo.isStandard = false;
                }
            }

            // A file left from an earlier run in the same version folder.
            if (libInfo.needsExtraction && libInfo.outPath.exists()) {
                // For compressed entries the APK size is the size of the 7z archive, which cannot
                // be compared with the extracted file, so an existing compressed copy is kept
                // based on its existence alone.
                if (!libInfo.isCompressed && (libInfo.outPath.length() != libInfo.apkEntry.getSize())) {
                    // we extracted this lib before but it is a different size now, which means
                    // we need to update it
                    libInfo.outPath.delete();
                    /*
                     * We will extract this lib into the directory below. Calculate how
                     * much space we need to extract the library.
                     */
                } else {
                    // we extracted this lib before and it appears to still be the same
                    libInfo.needsExtraction = false;
                }
            }
        }
        // A second pass, run only after every needsExtraction flag is final.
        for (LibraryInfo libInfo : librariesByName.values()) {
            if (libInfo.needsExtraction) {
                if (libInfo.isCompressed) {
                    // A compressed library is assumed to expand up to eight times, so a 2 MB .7z
                    // entry reserves 16 MB; an uncompressed entry reserves its own size.
                    bytesNeeded += libInfo.apkEntry.getSize() * 8L;
                } else {
                    bytesNeeded += libInfo.apkEntry.getSize();
                }
            }
        }
        StatFs stat = new StatFs(libFolder.getAbsolutePath());
        // The cast to long happens before multiplying, so large counts do not overflow int; for
        // example, 1000 blocks of 4096 bytes gives 4,096,000 bytes.
        long bytesAvailable = ((long) stat.getAvailableBlocks()) * stat.getBlockSize();

        if (bytesNeeded > bytesAvailable) {
            throw new NotEnoughSpaceException(bytesNeeded, bytesAvailable);
        }
    }

    /**
     * Order matters because getAPKLibraries replaces entries of the same name with ones from later
     * directories, so the last ABI here wins. On an x86 device the list is armeabi, armeabi-v7a,
     * CPU_ABI2 and then x86; elsewhere it is CPU_ABI2 and then CPU_ABI.
     */
    private ArrayList<String> getABIs() {
        ArrayList<String> abis = new ArrayList<String>();

        if (Build.CPU_ABI.equals("x86")) {
            abis.add("armeabi");
            abis.add("armeabi-v7a");
            // CPU_ABI is "x86" in this branch, so the test always passes and CPU_ABI2 is always
            // added.
            if(!Build.CPU_ABI.startsWith("armeabi")) {
                // check CPU_ABI2 as well
                abis.add(Build.CPU_ABI2);
            }
            // then the device's primary ABI
            abis.add(Build.CPU_ABI);
        } else {
            abis.add(Build.CPU_ABI2);
            abis.add(Build.CPU_ABI);
        }

        return abis;
    }

    private Map<String, LibraryInfo> getAPKLibraries() throws IOException {
        HashMap<String, LibraryInfo> librariesByName = new HashMap<String, LibraryInfo>();

        ArrayList<File> libDirsFromABIs = new ArrayList<File>();
        Set<File> standardLibDirsFromABIs = new HashSet<File>();
        // The build's ABI names, such as "armv7a", "armv7a-neon" or plain Android ABI names,
        // separated by whitespace.
        Set<String> abiListFromBuild = new HashSet<String>(Arrays.asList(MetaData.getMetaData().getString("drarovex.abi_list").split("\\s+")));
        ArrayList<String> abisFromDevice = getABIs();

        boolean hasNeon = neonSupported();
        // Set when the build ships a NEON variant but /proc/cpuinfo does not mention neon.
        boolean disableNEON = !hasNeon && abiListFromBuild.contains("armv7a-neon");

        String[] abis = MetaData.getMetaData().getString("drarovex.abi_list").split("\\s+");

        // Cleared again when the build lists plain armv7a first. For example, "armv7a-neon x86" on
        // a device without NEON skips lib/armeabi-v7a, while "armv7a armv7a-neon" keeps it.
        disableNEON = disableNEON && !abis[0].equals("armv7a");

        for (String androidABI : abisFromDevice) {
            Log.d(TAG, String.format("Scanning ABI %s", androidABI));

            // On ARMv7 the directories are added in this order: the assets folder, then the
            // standard lib folder, then the NEON folders. NEON builds therefore override the plain
            // ones when the CPU supports NEON.
            if(androidABI.startsWith("armeabi-v7")) {
                if (abiListFromBuild.contains("armv7a")) {
                    File assetsLibDir = new File(String.format(ASSETS_LIB_PATH_FMT, "armeabi-v7a"));
                    libDirsFromABIs.add(assetsLibDir);
                }

                if (!disableNEON) {
                    if (abiListFromBuild.contains("armv7a") || abiListFromBuild.contains("armv7a-neon")) {
                        File standardLibDir= new File(String.format(STANDARD_LIB_PATH_FMT, "armeabi-v7a"));
                        libDirsFromABIs.add(standardLibDir);
                        standardLibDirsFromABIs.add(standardLibDir);
                    }
                }

                if (abiListFromBuild.contains("armv7a-neon") && hasNeon) {
                    File assetsLibDir = new File(String.format(ASSETS_LIB_PATH_FMT, "armeabi-v7a-neon"));
                    libDirsFromABIs.add(assetsLibDir);

                    File standardLibDir = new File(String.format(STANDARD_LIB_PATH_FMT, "armeabi-v7a-neon"));
                    libDirsFromABIs.add(standardLibDir);
                    standardLibDirsFromABIs.add(standardLibDir);
                }
            } else if (abiListFromBuild.contains(androidABI)) {
                File assetsLibDir = new File(String.format(ASSETS_LIB_PATH_FMT, androidABI));
                libDirsFromABIs.add(assetsLibDir);

                File standardLibDir = new File(String.format(STANDARD_LIB_PATH_FMT, androidABI));
                libDirsFromABIs.add(standardLibDir);
                standardLibDirsFromABIs.add(standardLibDir);
            }
        }

        // No directory matched, so the exception reports the device ABIs alongside the build's
        // ABIs.
        if (libDirsFromABIs.size() == 0) {
            ArrayList<String> supportedABIs = new ArrayList<String>(Arrays.asList(abis));
            throw new InvalidArchitectureException(abisFromDevice, supportedABIs);
        }

        // Keeps only files whose parent path equals a chosen directory; "lib/x86/libfoo.so" has
        // the parent "lib/x86".
        ArrayList<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
        Enumeration<? extends ZipEntry> enumeration = mAPK.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry entry = enumeration.nextElement();
            if (!entry.isDirectory()) {
                File entryFile = new File(entry.getName());
                for (File abiLibDir : libDirsFromABIs) {
                    if (abiLibDir.equals(entryFile.getParentFile())) {
                        zipEntries.add(entry);
                    }
                }
            }
        }

        // The outer loop follows the directory order, so a put from a later directory replaces a
        // same-named entry from an earlier one. If libfoo.so sits in both the armeabi-v7a assets
        // folder and lib/armeabi-v7a, the lib one is kept.
        for (File libDir : libDirsFromABIs) {
            for (ZipEntry zipEntry : zipEntries) {
                File entryFile = new File(zipEntry.getName());
                if (libDir.equals(entryFile.getParentFile())) {
                    LibraryInfo libInfo = new LibraryInfo();
                    libInfo.isStandard = standardLibDirsFromABIs.contains(libDir);

                    String fileName = entryFile.getName();
                    // "libfoo.so.7z" becomes "libfoo.so" and is marked compressed; files that do
                    // not end in .so are skipped.
                    if (fileName.endsWith(SO_EXT + COMPRESSED_EXT)) {
                        fileName = fileName.substring(0, fileName.length() - COMPRESSED_EXT.length());
                        libInfo.isCompressed = true;
                    } else if (fileName.endsWith(SO_EXT)) {
                        libInfo.isCompressed = false;
                    } else {
                        continue;
                    }
                    libInfo.fileName = fileName;
                    libInfo.apkEntry = zipEntry;
                    librariesByName.put(fileName.toLowerCase(), libInfo);
                }
            }
        }

        // Patch folders mirror the APK layout, for example
        // external_patch/current/lib/x86/libfoo.so.
        if (isApplicationDebuggable(mActivity)) {
            File base = mActivity.getDir("external_patch", Context.MODE_PRIVATE);
            base = new File(base, UNPACKED_PATCH_DIRECTORY_NAME);

            // libraries found in the patch directory override the ones from the APK
            for (File libDir : libDirsFromABIs) {
                File patchDir = new File(base, libDir.getPath());
                if (!patchDir.exists()) {
                    continue;
                }
                Log.d(TAG, "Probing " + patchDir.getAbsolutePath() + " for libs");
                // Every file found is taken without an extension check, and it replaces any APK
                // library with the same lowercased name.
                for (File patchFile : patchDir.listFiles()) {
                    Log.d(TAG, "Found " + patchFile.getAbsolutePath());
                    LibraryInfo libInfo = new LibraryInfo();
                    libInfo.isCompressed = false;
                    libInfo.fileName = patchFile.getName();
                    libInfo.patchPath = patchFile;
                    libInfo.needsExtraction = false;
                    libInfo.isStandard = false;

                    librariesByName.put(libInfo.fileName.toLowerCase(), libInfo);
                }
            }
        }
        return librariesByName;
    }

    /**
     * Deletes every version folder except the current one, along with three fixed folders.
     */
    private void purgeOldVersions(String currentVersionCode) {
        File filesDir = mActivity.getFilesDir();
        File cacheDir = mActivity.getCacheDir();

        purgeVersions(new File(filesDir, OUT_LIB_PATH_BASE), currentVersionCode);

        deletePath(new File(filesDir, "drarovex-lib"));
        deletePath(new File(cacheDir, "drarovex-lib"));
        deletePath(new File(filesDir, ".drarovex"));
    }

    private void purgeVersions(File base, String currentVersionCode) {
        // list() returns null when the base folder does not exist yet, as on a first run.
        String[] versions = base.list();
        if (versions != null) {
            for (String version : versions) {
                if (!version.equals(currentVersionCode)) {
                    deletePath(new File(base, version));
                }
            }
        }
    }

    /**
     * Null paths are skipped; getExternalCacheDir, for one, can return null.
     */
    private static void setPath(String envp, File path) {
        if (path != null) {
           LibraryLoader.setenv(envp, path.getAbsolutePath());
        }
    }

    /**
     * For example, "en_US" gives "en", "zh_CN" gives "zh-Hans", "zh_TW" gives "zh-Hant", and
     * "zh_HK" gives "zh".
     */
    private String localeName(String name) {
        name = name.toLowerCase();

        if (name.startsWith("zh_hans") || name.startsWith("zh-hans") || name.equals("zh_cn")) {
            return "zh-Hans";
        } else if (name.startsWith("zh_hant") || name.startsWith("zh-hant") || name.equals("zh_tw")) {
            return "zh-Hant";
        } else {
          String[] components = name.split("_");
          return components[0];
        }
    }

    private String languages() {
        final Locale defLoc = Locale.getDefault();
        String defaultLanguage = localeName(defLoc.toString());

        Locale[] locales = Locale.getAvailableLocales();

        // The default locale sorts first, then locales sharing its language, then the rest by
        // language code. Locales with the same language compare as equal.
        Arrays.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale left, Locale right) {
                if (left.equals(right)) {
                    return 0;
                }
                if (left.equals(defLoc)) {
                    return -1;
                }
                if (right.equals(defLoc)) {
                    return 1;
                }
                String defLang = defLoc.getLanguage();
                String leftLang = left.getLanguage();
                String rightLang = right.getLanguage();
                if (leftLang.equals(defLang) && !rightLang.equals(defLang)) {
                    return -1;
                }
                if (rightLang.equals(defLang) && !leftLang.equals(defLang)) {
                    return 1;
                }
                return leftLang.compareTo(rightLang);
            }
        });

        // Insertion order is kept and duplicates are dropped, so the default language appears once
        // and first; a default of en_US gives "en, ...".
        LinkedHashSet<String> langSet = new LinkedHashSet<String>();

        langSet.add(defaultLanguage);
        for (Locale l : locales)
            langSet.add(localeName(l.toString()));

        StringBuilder sb = new StringBuilder();
        Iterator<String> i = langSet.iterator();

        while (i.hasNext()) {
            sb.append(i.next());
            if (i.hasNext())
                sb.append(", ");
        }

        return sb.toString();
    }

    /**
     * Exports settings as environment variables and finally calls LibraryLoader.init, so every
     * value set here is already in place when init runs.
     */
    private void initializeLibv() {
        Bundle extras = mActivity.getIntent().getExtras();

        if ((mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            LibraryLoader.setenv("DEBUG_BUILD", "1");
        }

        // Both debug waits apply only to debuggable builds, and EARLY_LIFECYCLE_DEBUG takes
        // priority over WAIT_FOR_ATTACH.
        if (isApplicationDebuggable(mActivity) && extras != null && "1".equals(extras.getString("EARLY_LIFECYCLE_DEBUG"))) {
            LibraryLoader.debugWait();
        } else if (isApplicationDebuggable(mActivity) && extras != null && "1".equals(extras.getString("WAIT_FOR_ATTACH"))) {
            LibraryLoader.setenv("WAIT_FOR_ATTACH", "1");
        }

        if (extras != null) {
            String[] environmentToCopy = new String[] {
                "PROFILE",
                "NSZombieEnabled",
                "NSUnrecognizedForwardingDisabled",
                "MallocCorruptionAbort",
                "MallocGuardEdges",
                "MallocScribble",
            };
            // An extra equal to "1" is exported as "YES"; any other value is ignored.
            for (String envp : environmentToCopy) {
                if ("1".equals(extras.getString(envp))) {
                    LibraryLoader.setenv(envp, "YES");
                }
            }
            String[] otherEnvironmentToCopy = new String[] {
                "XCTestScope"
            };
            // Copied unchanged whenever it is present.
            for (String envp : otherEnvironmentToCopy) {
                String envVal = extras.getString(envp);
                if (envVal != null) {
                    LibraryLoader.setenv(envp, envVal);
                }
            }
        } else if (!isApplicationDebuggable(mActivity)) {
            LibraryLoader.setenv("NSUnrecognizedForwardingDisabled", "YES");
        }

        // Locale.toString gives forms such as "zh_CN". Any other "zh" locale falls back to
        // zh-Hans, and iw_IL becomes he_IL.
        String language = Locale.getDefault().toString();
        if (language.equals("zh_CN")) {
          language = "zh-Hans";
        } else if (language.equals("zh_TW")) {
          language = "zh-Hant";
        } else if (language.equals("zh_HK")) {
          language = "zh-Hant";
        } else if (language.charAt(0) == 'z' && language.charAt(1) == 'h') {
          language = "zh-Hans";
        } else if (language.equals("iw_IL")) {
          language = "he_IL";
        }

        Bundle md = getApplicationInfo(mActivity, PackageManager.GET_META_DATA).metaData;

        LibraryLoader.setenv("VERSION_CODE", getPackageInfo(mActivity, 0).versionCode + "");
        LibraryLoader.setenv("VERSION_NAME", getPackageInfo(mActivity, 0).versionName);

        if (md != null) {
            // Every metadata key is exported with its value's toString, including
            // android.app.libs.
            for (String key : md.keySet()) {
                LibraryLoader.setenv(key, md.get(key).toString());
            }
        }
        LibraryLoader.setenv("LOCALE", language);
        LibraryLoader.setenv("LANGUAGES", languages());
        LibraryLoader.setenv("TZ", TimeZone.getDefault().getID());

        setPath("HOME", mActivity.getFilesDir());

        setPath("TMP", mActivity.getCacheDir());
        setPath("TEMP", mActivity.getCacheDir());
        setPath("TMPDIR", mActivity.getCacheDir());
        setPath("TEMPDIR", mActivity.getCacheDir());
        setPath("CACHEDIR", mActivity.getCacheDir());

        setPath("EXTERNAL_CACHEDIR", mActivity.getExternalCacheDir());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setPath("OBBDIR", mActivity.getObbDir());
        } else {
            setPath("OBBDIR", new File(Environment.getExternalStorageDirectory(), "Android/obb/" + mActivity.getPackageName()));
        }

        LibraryLoader.setenv("PACKAGE_CODE_PATH", mActivity.getPackageCodePath());
        LibraryLoader.setenv("PACKAGE_RESOURCE_PATH", mActivity.getPackageResourcePath());

        LibraryLoader.setenv("PACKAGE_NAME", mActivity.getPackageName());

        setPath("ANDROID_DATA_DIRECTORY", Environment.getDataDirectory());
        setPath("ANDROID_DOWNLOAD_DIRECTORY", Environment.getDownloadCacheDirectory());
        setPath("ANDROID_EXTERNAL_STORAGE", Environment.getExternalStorageDirectory());

        setPath("CFFIXED_USER_HOME", mActivity.getFilesDir());
        // The package code path joined with the package name, so path P and name N give P/N.
        setPath("CFProcessPath", new File(mActivity.getPackageCodePath(), mActivity.getPackageName()));

        LibraryLoader.init();
    }

    /**
     * Before Gingerbread, the fixed /data/data/<package>/lib path is used.
     */
    private static File getNativeLibraryPath(Context context) {
        ApplicationInfo info = getApplicationInfo(context, 0);
        File path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            path = new File(info.nativeLibraryDir);
        } else {
            path = new File("/data/data/" + info.packageName + "/lib");
        }
        return path;
    }

    private static boolean isApplicationDebuggable(Context context) {
        ApplicationInfo info = getApplicationInfo(context, 0);
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The app's own package is expected to exist, so NameNotFoundException is rethrown unchecked.
     */
    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
          return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
      } catch (PackageManager.NameNotFoundException error) {
        throw new RuntimeException(error);
      }
    }

    private static ApplicationInfo getApplicationInfo(Context context, int flags) {
        try {
          return context.getPackageManager().getApplicationInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException error) {
          throw new RuntimeException(error);
        }
    }

    /**
     * Created by getAPKLibraries, completed by realizeLibraries, and updated by extractLibrary.
     */
    private static class LibraryInfo {
        public String fileName;                 // the library's file's name
        public boolean isCompressed;            // compressed in APK
        public boolean isStandard;              // standard library from Android residing under native_lib_dir

        public File patchPath;                  // patch path for library
        public ZipEntry apkEntry;               // zip entry for APK library
        public File outPath;                    // path that we extract the library to
        public boolean needsExtraction;         // the library still has to be extracted into the out directory
    }

    /**
     * Cached after the first successful read for the life of the process.
     */
    private static String cpuinfo = null;

    /**
     * Reads at most 4096 bytes. The loop ends at end of file or when the buffer is full, because a
     * read with zero length returns 0, so longer output is cut off.
     */
    public static String getCPUInfo() throws IOException {
        if (cpuinfo == null) {
            FileInputStream in = new FileInputStream("/proc/cpuinfo");
            byte[] buf = new byte[4096];
            int offset = 0;
            int bytes;
            // read until end of file or until the buffer is full
            while ((bytes = in.read(buf, offset, buf.length - offset)) > 0) {
                offset += bytes;
            }
            in.close();
            cpuinfo = new String(buf, 0, offset);
        }
        return cpuinfo;
    }

    /**
     * Any read failure counts as no NEON.
     */
    public static boolean neonSupported() {
        try {
            return getCPUInfo().indexOf("neon") != -1;
        } catch(IOException ignored) {}
        return false;
    }

    /**
     * Deletes depth-first and keeps going after failures; it returns false if any delete failed,
     * and true for a path that does not exist.
     */
    private static boolean deletePath(File path) {
        boolean ok = true;
        if (path.exists()) {
            String[] contents = path.isDirectory() ? path.list() : null;
            if (contents != null) {
                for (String name : contents) {
                    ok &= deletePath(new File(path, name));
                }
            }
            ok &= path.delete();
        }
        return ok;
    }

    /**
     * Ignores null and swallows any close failure.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException err) {}
        }
    }
}
