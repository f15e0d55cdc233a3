/*
 * Loads a native library when System.loadLibrary has failed. It copies lib/<ABI>/lib<name>.so out
 * of the installed APK into the app's private "lib" directory and loads it by absolute path.
 * tryLoadLibraryUsingWorkaround decides whether a fresh copy is needed, and unpackLibrary copies
 * the file and sets its permissions. Every failure path calls crash(), which throws, so callers
 * never actually get false back.
 */
package com.norlanex.lfs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryLoaderHelper {
  private static final String TAG = "LibraryLoaderHelper";

  private static final String LIB_DIR = "lib";

  /**
   * For example, "game" maps to "libgame.so" through System.mapLibraryName, giving a file inside
   * the directory returned by getDir("lib").
   */
  public static boolean tryLoadLibraryUsingWorkaround(Context _context, String librarybaseName) {
    File libFile = getWorkaroundLibFile(_context, librarybaseName);

    // An existing copy is reused unless the installed APK is newer, as after an app update.
    // Extraction happens when the file is missing or older than the APK.
    if (!libFile.exists()
        || libFile.lastModified() < new File(_context.getApplicationInfo().sourceDir).lastModified()) {
      // If extraction fails the process is crashed. A successful extraction leaves a file newer
      // than the APK, so the next launch reuses it.
      if (!unpackLibrary(_context, librarybaseName)) {
        crash();
        return false;
      }
    }

    try {
      // System.load needs an absolute path, unlike loadLibrary, which takes a base name.
      System.load(libFile.getAbsolutePath());
      return true;
    } catch(UnsatisfiedLinkError e) {
      Log.e(TAG, e.getMessage());
      Log.e(TAG, libFile.getAbsolutePath());
    }

    crash();
    return false;
  }

  public static File getWorkaroundLibDir(Context _context) {
    // Context.getDir creates the directory when it is missing, which is why unpackLibrary calls
    // this only for that side effect.
    return _context.getDir(LIB_DIR, Context.MODE_PRIVATE);
  }

  private static File getWorkaroundLibFile(Context _context, String librarybaseName) {
    String fileName = System.mapLibraryName(librarybaseName);

    return new File(getWorkaroundLibDir(_context), fileName);
  }

  /**
   * Writing through a null array throws an uncaught NullPointerException, so the "return false"
   * statements after each crash() call are never reached.
   */
  private static void crash() {
    int[] array = null;
    array[0] = 0;
  }

  private static boolean unpackLibrary(Context _context, String librarybaseName) {
    // Makes sure the library directory exists
    getWorkaroundLibDir(_context);

    ApplicationInfo appInfo = _context.getApplicationInfo();
    File sourceApkFile = new File(appInfo.sourceDir);

    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(sourceApkFile, ZipFile.OPEN_READ);
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }

    if (zipFile == null) {
      crash();
      return false;
    }

    // The primary ABI is tried first and the secondary ABI second, for example
    // lib/arm64-v8a/libgame.so before lib/armeabi-v7a/libgame.so.
    ZipEntry zipEntry = zipFile.getEntry("lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(librarybaseName));

    if(zipEntry == null){
      zipEntry = zipFile.getEntry("lib/" + Build.CPU_ABI2 + "/" + System.mapLibraryName(librarybaseName));
    }

    if (zipEntry == null) {
      crash();
      return false;
    }

    File sourceZipLibFile = getWorkaroundLibFile(_context, librarybaseName);

    // Any existing copy, which may come from an older APK, is deleted before writing. If the
    // delete fails, the process crashes rather than loading a stale file.
    if (sourceZipLibFile.exists()) {
      if(!sourceZipLibFile.delete()) {
        crash();
        return false;
      }
    }

    try {
      sourceZipLibFile.createNewFile();
    } catch(IOException e) {
      Log.e(TAG, e.getMessage());
      crash();
      return false;
    }

    try {
      InputStream inputStream = zipFile.getInputStream(zipEntry);
      FileOutputStream fileOutputStream = new FileOutputStream(sourceZipLibFile);

      byte[] buffer = new byte[16 * 1024];
      int read;
      // Copies in 16 KB chunks until read returns -1 at the end of the entry.
      while ((read = inputStream.read(buffer)) > 0) {
        fileOutputStream.write(buffer, 0, read);
      }
      zipFile.close();
      inputStream.close();
      fileOutputStream.close();
    }
    catch(IOException e) {
      // The partial file is removed on an I/O error. Otherwise its modification time would be
      // newer than the APK, and the next launch would skip extraction and load a truncated
      // library.
      if (sourceZipLibFile.exists()) {
        sourceZipLibFile.delete();
      }
      Log.e(TAG, e.getMessage());
      Log.e(TAG, zipEntry.toString());
      crash();
      return false;
    }

    // The file is made readable and executable by everyone and writable by the owner. If any of
    // these steps fails, the file is deleted and the process crashes.
    if(!sourceZipLibFile.setReadable(true, false)
      || !sourceZipLibFile.setExecutable(true, false)
      || !sourceZipLibFile.setWritable(true)) {
      if (sourceZipLibFile.exists()) {
        sourceZipLibFile.delete();
      }
      crash();
      return false;
    }

    return true;
  }
}
