/*
 * Scans the mount table lines supplied by RootedDeviceDetector.getMounts for listed mount points
 * that carry the rw option. A null table, which comes from a failed command, gives false.
 * Malformed lines are logged and skipped.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

final class MountChecker {
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceLookup resourceLookup;

    MountChecker (RootedDeviceDetector rootedDeviceDetector, Context context, ResourceLookup resourceLookup) {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceLookup = resourceLookup;
    }

    boolean checkWritableMounts() {
        boolean result = false;
        String [] tmpMountLines= rootedDeviceDetector.getMounts();
        if (tmpMountLines == null)
        {
            return false;
        }

        // Each line is split on single spaces: the second field is taken as the mount point and
        // the fourth as the comma-separated options. Example: the line 'dev /system ext4
        // rw,relatime 0 0' counts if /system is in the rd_p_n_w array.
        for (String line : tmpMountLines) {
            String[] args = line.split(" ");

            if (args.length < 4) {
                LogFacade.error(resourceLookup.getStringOrDefault(context,"rd_e_f_m_l","rd_e_f_m_l")  + line);
                continue;
            }

            String mountPoint = args[1];
            String mountOptions = args[3];
            // Re-read for every line, and compared case-insensitively.
            String [] mountsToCheck =  resourceLookup.getStringArray(context, "rd_p_n_w");
            for (String pathToCheck : mountsToCheck) {
                if (mountPoint.equalsIgnoreCase(pathToCheck)) {
                    for (String option : mountOptions.split(",")) {
                        if (option.equalsIgnoreCase("rw")) {
                            LogFacade.verbose(pathToCheck +resourceLookup.getStringOrDefault(context,"rd_m_w_r_w_p","rd_m_w_r_w_p") + line);
                            result = true;
                            // Leaves only the option loop, so scanning continues over the other
                            // paths and lines and every writable match is logged.
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
