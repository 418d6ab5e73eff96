/*
 * Checks whether any package from a resource-supplied list is installed, by asking PackageManager
 * about each name. checkRootPackages reads its list directly. checkDangerousPackages goes through
 * checkPackages, which can append extra names to its list.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PackageChecker {
    private final Context context;
    private final ResourceLookup resourceLookup;

    PackageChecker (Context context, ResourceLookup resourceLookup) {
        this.context = context;
        this.resourceLookup = resourceLookup;
    }

    /**
     * Builds a new list so the array from resources is not altered. Extra names are appended only
     * when the argument is non-null and non-empty, and checkDangerousPackages passes null.
     */
    private boolean checkPackages(String[] twaPackages) {
        List<String> packages = new ArrayList<>();

        String[] knownDangerousAppPackages =  resourceLookup.getStringArray(context, "rd_k_d_a_p");
        packages.addAll(Arrays.asList(knownDangerousAppPackages));

        if (twaPackages != null && twaPackages.length > 0) {
            packages.addAll(Arrays.asList(twaPackages));
        }

        return isAnyInstalled(packages);
    }

    /**
     * Queries every name rather than stopping at the first installed one, so each installed
     * package is logged. NameNotFoundException is the normal not-installed case and is ignored. An
     * empty list gives false.
     */
    private boolean isAnyInstalled(@NonNull List<String> packages) {

        PackageManager pm = context.getPackageManager();

        boolean result = false;
        for (String packageName : packages) {
            try {
                pm.getPackageInfo(packageName, 0);
                LogFacade.error(packageName+ resourceLookup.getStringOrDefault(context,"rd_r_m_a_d","rd_r_m_a_d"));
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                //nothing to do here
            }
        }
        return result;
    }

    boolean checkDangerousPackages() {
        return checkPackages(null);
    }

    boolean checkRootPackages() {
        String [] knownRootAppPackages =  resourceLookup.getStringArray(context,"rd_k_r_a_p");
        List<String> packages = new ArrayList<>(
                Arrays.asList(knownRootAppPackages));
        return isAnyInstalled(packages);
    }
}
