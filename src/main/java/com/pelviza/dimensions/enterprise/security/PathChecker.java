/*
 * Reports whether any path from a resource-supplied list exists, using
 * RootedDeviceDetector.pathExists so the existence test can be overridden.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;

final class PathChecker {
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceLookup resourceLookup;

    PathChecker (RootedDeviceDetector rootedDeviceDetector, Context context, ResourceLookup resourceLookup) {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceLookup = resourceLookup;
    }

    boolean checkPaths() {
        boolean result = false;

        String [] paths = resourceLookup.getStringArray(context, "rd_p_c");

        // Stops at the first existing path; an empty list gives false.
        for (String path : paths) {
            boolean pathExists = rootedDeviceDetector.pathExists(path);
            if (pathExists)
            {
                result = true;
                break;
            }
        }

        return result;
    }
}
