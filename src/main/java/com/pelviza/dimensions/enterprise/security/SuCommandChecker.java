/*
 * Reports whether a command read from resources prints any output. It starts the command through
 * RootedDeviceDetector.executeCommand and reads one line with readLine. Any error counts as no
 * output, and a started process is destroyed afterwards.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class SuCommandChecker {
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceLookup resourceLookup;

    SuCommandChecker (RootedDeviceDetector rootedDeviceDetector, Context context, ResourceLookup resourceLookup) {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceLookup = resourceLookup;
    }

    boolean checkSuCommand() {
        Process process=null;
        boolean result;
        try {
            String [] suCmdArray = resourceLookup.getStringArray(context,"rd_w_s");

            // When the first element starts with 's', the first two elements are swapped before
            // execution. An array with fewer than two elements ends in the catch, with false.
            if (suCmdArray[0].startsWith("s")) {
                String first = suCmdArray[0];
                suCmdArray[0] = suCmdArray[1];
                suCmdArray[1] = first;
            }

            process = rootedDeviceDetector.executeCommand(suCmdArray);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line matters: any line, even an empty one, gives true, while an
            // immediate end of stream gives false.
            result = rootedDeviceDetector.readLine(in) != null;
        } catch (Throwable t) {
            result = false;
        } finally {
            // Destroyed in finally so the child process ends whether or not reading succeeded.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
