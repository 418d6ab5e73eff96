/*
 * Searches a list of directories read from resources for each of a list of binary names, and
 * reports whether any name exists in any of those directories. checkBinaries loops over the names
 * and hands each one to checkBinaryInPaths. The existence test goes through
 * RootedDeviceDetector.isFileFound, so a subclass or test can replace it.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import java.io.File;

final class BinaryChecker {
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceLookup resourceLookup;

    BinaryChecker (RootedDeviceDetector rootedDeviceDetector, Context context, ResourceLookup resourceLookup) {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceLookup = resourceLookup;
    }

    /**
     * Checks every directory without stopping at the first hit, so each match gets its own verbose
     * log line. The result is true if at least one directory held the binary.
     */
    private boolean checkBinaryInPaths(String binaryName) {
        boolean binaryFound = false;
        String [] suPaths =  resourceLookup.getStringArray(context,"rd_s_p");
        for (String suPath : suPaths) {
            String resolvedPath = suPath + binaryName;
            File file= new File(suPath, binaryName);
            if (rootedDeviceDetector.isFileFound(file, binaryName)) {
                LogFacade.verbose(resolvedPath + resourceLookup.getStringOrDefault(context,"rd_b_d","rd_b_d"));
                binaryFound = true;
            }
        }
        return binaryFound;
    }

    boolean checkBinaries() {
        String [] su_binaries =  resourceLookup.getStringArray(context,"rd_b");
        for (String su_binary : su_binaries) {
            // Returns on the first name found in any directory; an empty names array gives false.
            if (checkBinaryInPaths(su_binary)) return true;
        }
        return false;
    }
}
