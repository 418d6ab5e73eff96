/*
 * Extracts a zip archive entry by entry into a destination directory, creating folders as needed.
 * unzip drives the loop, while opening, writing, directory creation, logging and the error
 * callback are protected hooks a subclass can override. Entries whose resolved path falls outside
 * the destination are logged and skipped. An exception stops extraction at that point, calls
 * onUnzipError and then logs; nothing is thrown to the caller.
 */
package com.pelviza.dimensions.enterprise.security;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Asset class for unzipping archive files.
 */
public class Unzipper {

    protected ZipInputStream openZipStream(String pathToZipFile)
            throws FileNotFoundException {
        return new ZipInputStream(new FileInputStream(
                pathToZipFile));
    }

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so this copies exactly one
     * entry's bytes, 2048 at a time. An existing file at entryPath is overwritten.
     */
    protected void writeEntry(ZipInputStream zipStream, String entryPath)
            throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(entryPath))) {
            byte[] buffer = new byte[2048];
            int size;
            while ((size = zipStream.read(buffer)) != -1) {
                bos.write(buffer, 0, size);
            }
        }
    }

    protected void logInfo(String message) {
        LogFacade.warn("Unzipper::" + message);
    }

    protected void logError(String message, Throwable e) {
        LogFacade.errorWithException("Unzipper::" + message, e);
    }

    protected void makeDirectory(String dir) {
        File newDir = new File(dir);
        if (!newDir.exists()) {
            // Creates every missing level, so a file entry's parent folders need no entries of
            // their own.
            newDir.mkdirs();
        }
    }

    /**
     * Called before the error is logged, so a subclass can react to a failed extraction.
     */
    protected void onUnzipError() {
        // no op
    }

    // Guards against entries whose names resolve outside the destination directory.
    private boolean isWithinDirectory(String dir, String path) throws IOException {
        String canonicalDir = new File(dir).getCanonicalPath();
        String canonicalPath = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside from passing as inside
        // /data/out. Example: entry '../x' under /data/out gives /data/out/../x, whose canonical
        // form is /data/x. That matches neither test, so the entry is rejected.
        String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
        return canonicalPath.equals(canonicalDir) || canonicalPath.startsWith(prefix);
    }

    /**
     * Unzip the file into the destination directory.
     * @param pathToZipFile path for the archive being opened
     * @param destRootDir destination directory path
     */
    public void unzip(String pathToZipFile, String destRootDir) {
        try {
            logInfo("Will unzip: " + pathToZipFile + " to " + destRootDir);

            // Created up front, so the destination exists even for an archive with no entries.
            makeDirectory(destRootDir);

            ZipInputStream zipStream = openZipStream(pathToZipFile);

            ZipEntry zipEntry = zipStream.getNextEntry();
            while (zipEntry != null) {
                logInfo("zip entry: " + zipEntry.getName());
                String entryPath = destRootDir + File.separator
                        + zipEntry.getName();
                if (!isWithinDirectory(destRootDir, entryPath)) {
                    logInfo("Skipping zip entry outside destination: " + zipEntry.getName());
                } else if (zipEntry.isDirectory()) {
                    makeDirectory(entryPath);
                } else {
                    // The parent is never null here, because entryPath always contains a
                    // separator.
                    makeDirectory(new File(entryPath).getParent());
                    writeEntry(zipStream, entryPath);
                }
                // Closing each entry before getNextEntry moves the stream past any unread bytes,
                // which matters for skipped entries.
                zipStream.closeEntry();
                zipEntry = zipStream.getNextEntry();
            }

            zipStream.close();

        } catch (Exception e) {
            onUnzipError();
            logError("Error extracting zip file: " + pathToZipFile, e);
        }
    }
}
