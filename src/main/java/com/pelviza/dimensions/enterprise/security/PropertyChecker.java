/*
 * Compares system property lines from RootedDeviceDetector.getPropertyLines against name;value
 * pairs read from resources. It reports whether any listed property holds its listed value. The
 * pairs are parsed first, then every line is tested against every pair.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import java.util.HashMap;
import java.util.Map;

final class PropertyChecker {
    private final RootedDeviceDetector rootedDeviceDetector;
    private final Context context;
    private final ResourceLookup resourceLookup;

    PropertyChecker (RootedDeviceDetector rootedDeviceDetector, Context context, ResourceLookup resourceLookup) {
        this.rootedDeviceDetector = rootedDeviceDetector;
        this.context = context;
        this.resourceLookup = resourceLookup;
    }

    boolean checkSystemProperties() {
        boolean result = false;
        Map<String, String> known_props = new HashMap<>();
        String [] unsafeProperties =  resourceLookup.getStringArray(context,"rd_d_p_s");
        for (String prop : unsafeProperties)
        {
            // Entries without a semicolon are logged and skipped. Fields after the second are
            // ignored, and a repeated name keeps its last value.
            String [] property = prop.split(";");
            if (property.length < 2)
            {
                LogFacade.error(prop+ " wasn't able to be split into a key:value pair");
                continue;
            }

            known_props.put(property[0], property[1]);
        }

        String [] tmpPropLines= rootedDeviceDetector.getPropertyLines();
        // Returns false when the property command failed, even if pairs were parsed.
        if (tmpPropLines == null)
        {
            return false;
        }

        for (String line : tmpPropLines)
        {
            for (Map.Entry<String, String> entry : known_props.entrySet())
            {
                // Matching is by substring: a line counts when it contains the name anywhere and
                // also contains the value wrapped in square brackets. Example: the pair 'a.b;1'
                // matches the line '[a.b]: [1]'.
                if (line.contains(entry.getKey()))
                {
                    String[] keyValuePair = {"[" + entry.getValue() + "]"};

                    if (line.contains(keyValuePair[0]))
                    {
                        String msg = resourceLookup.getStringOrDefault(context,"rd_d","rd_d");
                        LogFacade.verbose(entry.getKey() + " = " + keyValuePair[0] + msg);
                        // All lines and pairs are still scanned, so every match is logged.
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
