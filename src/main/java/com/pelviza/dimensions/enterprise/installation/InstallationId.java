/*
 * Provides a per-installation identifier that is created once as a random UUID, stored in a file
 * in the app's files directory, and read back on later calls. getInstallationId() is synchronized
 * and caches the value in a static field, so the storage is used only while that cache is empty,
 * and setStorage() clears it again. All file access goes through the InstallationStorage
 * interface, with FileInstallationStorage as the default. Any failure is wrapped in the unchecked
 * InstallationException.
 */
package com.pelviza.dimensions.enterprise.installation;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Helper class used to manage a unique installation identifier for an Android
 * application.
 */

public class InstallationId {
    /*
     * the name of the file in which we store the installation id.
     */
    static final String FILE_NAME = "WFDInstallation";
    /**
     * Stays null until the first successful read; a call that throws leaves it null, so the next
     * call tries again.
     */
    static String cachedId;
    static InstallationStorage storage = new FileInstallationStorage();

    public static InstallationStorage getStorage() {
        return storage;
    }

    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            File installation = storage.getInstallationFile(context);

            try {
                // On first run a new UUID string is written and then read back rather than
                // returned directly, so the cached value always matches the file's contents.
                if (!storage.exists(installation)) {
                    writeId(installation, UUID.randomUUID().toString());
                }
                cachedId = readId(installation);
            } catch (Exception e) {
                throw new InstallationException(e);
            }
        }

        return cachedId;
    }

    private static String readId(File installation) throws IOException {
        return storage.readId(installation);
    }

    /**
     * Clearing the cache makes the next getInstallationId() read from the new storage.
     */
    public static void setStorage(InstallationStorage storage) {
        InstallationId.storage = storage;
        cachedId = null;
    }

    private static void writeId(File installation, String id)
            throws IOException {
        storage.writeId(installation, id);
    }

    public static class FileInstallationStorage implements InstallationStorage {

        @Override
        public File getInstallationFile(Context context) {
            return new File(context.getFilesDir(), FILE_NAME);
        }

        @Override
        public RandomAccessFile openForRead(File installation)
                throws FileNotFoundException {
            return new RandomAccessFile(installation, "r");
        }

        @Override
        public FileOutputStream openForWrite(File installation)
                throws FileNotFoundException {
            return new FileOutputStream(installation);
        }

        @Override
        public String readId(File installation) throws IOException {
            RandomAccessFile f = openForRead(installation);
            // The whole file is read into one buffer sized from its length. It is decoded with the
            // same default charset that writeId uses to encode, so UUID text comes back unchanged.
            byte[] bytes = new byte[(int) f.length()];
            readFully(f, bytes);
            f.close();
            return new String(bytes);
        }

        @Override
        public boolean writeId(File installation, String id) throws IOException {
            FileOutputStream out = openForWrite(installation);
            out.write(id.getBytes());
            out.close();
            return true;
        }

        @Override
        public boolean exists(File file) {
            return file.exists();
        }

        @Override
        public boolean readFully(RandomAccessFile file, byte[] bytes)
                throws IOException {
            // A null file is skipped, and the method still returns true.
            if (file != null) {
                file.readFully(bytes);
            }
            return true;
        }
    }

    public interface InstallationStorage {
        boolean writeId(File installation, String id) throws IOException;

        String readId(File installation) throws IOException;

        boolean readFully(RandomAccessFile file, byte[] bytes)
                throws IOException;

        RandomAccessFile openForRead(File installation)
                throws FileNotFoundException;

        FileOutputStream openForWrite(File installation)
                throws FileNotFoundException;

        boolean exists(File file);

        File getInstallationFile(Context context);
    }

}
