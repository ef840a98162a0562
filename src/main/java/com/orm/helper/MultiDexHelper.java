/*
 * Collects the names of every class packaged with the running app by listing the entries of each
 * dex source it can find. getSourcePaths builds the list of sources in a fixed order: the base
 * APK, any files in the instant-run dex folder, the extracted secondary dex zips counted by a
 * stored preference, and then any split APKs. getAllClasses opens each of those paths as a DexFile
 * and gathers the entry names into one list. Both rely on ContextUtil having been initialised,
 * because the package manager, package name and preferences all come from its stored Context.
 */
package com.orm.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.orm.util.ContextUtil;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

public final class MultiDexHelper {

    private static final String EXTRACTED_NAME_EXT = ".classes";
    private static final String EXTRACTED_SUFFIX = ".zip";
    private static final String INSTANT_RUN_DEX_DIR_PATH = "files/instant-run/dex/";
    private static final String KEY_DEX_NUMBER = "dex.number";
    private static final String PREFS_FILE = "multidex.version";
    private static final String SECONDARY_FOLDER_NAME = "code_cache" + File.separator + "secondary-dexes";

    // Avoid instantiation
    private MultiDexHelper() {
    }

    public static List<String> getAllClasses()
            throws PackageManager.NameNotFoundException {
        // Names are appended in source-path order, so one class present in two sources would
        // appear twice.
        List<String> classNames = new ArrayList<>();
        List<String> sourcePaths = MultiDexHelper.getSourcePaths();
        for (String path : sourcePaths) {
            DexFile dexFile;
            try {
                // Only paths ending in .zip, such as the extracted secondary dexes, go through
                // loadDex. The APK, the instant-run files and the split APKs are opened directly.
                if (path.endsWith(EXTRACTED_SUFFIX)) {
                    dexFile = DexFile.loadDex(path, path + ".tmp", 0); // zip archives are loaded with a temporary output file
                } else {
                    dexFile = new DexFile(path);
                }

                Enumeration<String> dexEntries = dexFile.entries();
                while (dexEntries.hasMoreElements()) {
                    classNames.add(dexEntries.nextElement());
                }
                dexFile.close();
            } catch (IOException ioe) {
                // A source that fails to open is logged and skipped, and the loop goes on, so the
                // result can be partial instead of the call failing.
                Log.e("MultiDexHelper", "Error at loading dex file '" + path + "'");
                Log.e("MultiDexHelper", ioe.getMessage());
            }
        }
        return classNames;
    }

    private static SharedPreferences getMultiDexPreferences() {
        // The dex count is reread from preferences on every call, in multi-process mode so that a
        // value written by another process is picked up.
        return ContextUtil.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS);
    }

    public static List<String> getSourcePaths()
            throws PackageManager.NameNotFoundException {
        PackageManager packageManager = ContextUtil.getPackageManager();
        String packageName = ContextUtil.getPackageName();
        ApplicationInfo applicationInfo = packageManager
                .getApplicationInfo(packageName, 0);
        File sourceApk = new File(applicationInfo.sourceDir);
        File secondaryDexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);
        File instantRunFilePath = new File(applicationInfo.dataDir,
                INSTANT_RUN_DEX_DIR_PATH);
        List<String> sourcePaths = new ArrayList<>();
        // The base APK always comes first, so the list is never empty.
        sourcePaths.add(applicationInfo.sourceDir);
        if (instantRunFilePath.exists()) {
            for (File extractedFile : instantRunFilePath.listFiles()) {
                sourcePaths.add(extractedFile.getAbsolutePath());
            }
        }

        // Example: with sourceDir ".../base.apk" and a stored count of 3, the loop checks
        // "base.apk.classes2.zip" and "base.apk.classes3.zip" in the secondary folder. With the
        // default count of 1, no secondary file is checked.
        String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;
        int totalDexNumber = getMultiDexPreferences().getInt(KEY_DEX_NUMBER,
                1);
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
            String fileName = extractedFilePrefix + secondaryNumber
                    + EXTRACTED_SUFFIX;
            File extractedFile = new File(secondaryDexDir, fileName);
            // A name that the count expects but that is not present as a file is skipped silently.
            if (extractedFile.isFile()) {
                sourcePaths.add(extractedFile.getAbsolutePath());
            }

        }

        // Add split APK source paths
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs != null && splitSourceDirs.length > 0) {
            sourcePaths.addAll(Arrays.asList(splitSourceDirs));
        }
        return sourcePaths;
    }
}
