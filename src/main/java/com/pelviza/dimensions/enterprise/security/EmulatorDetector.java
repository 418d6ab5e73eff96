/*
 * Decides whether the app is running on an emulator by comparing the device's build values against
 * marker strings read from resources. The Build getters are package-private, so tests can override
 * them. checkEmulatorProperties combines the values in eleven short-circuit conditions, and
 * isEmulator exposes the result. Any lookup or comparison failure counts as an emulator, which
 * makes RootedDeviceDetector.isRooted skip its root checks.
 */
package com.pelviza.dimensions.enterprise.security;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

public class EmulatorDetector {
    private final Context context;
    private final ResourceLookup resourceLookup;

    /**
     * The ResourceLookup is created once here and reused for every marker string.
     */
    protected EmulatorDetector(Context context, @NonNull WFDUtils utils) {
        this.context = context;
        this.resourceLookup = utils.createResourceLookup();
    }

    String getFingerprint() {
        return BuildInfo.FINGERPRINT;
    }

    String getModel() {
        return BuildInfo.MODEL;
    }

    String getManufacturer() {
        return BuildInfo.MANUFACTURER;
    }

    String getBrand() {
        return BuildInfo.BRAND;
    }

    String getDevice() {
        return BuildInfo.DEVICE;
    }

    String getProduct() {
        return BuildInfo.PRODUCT;
    }

    private boolean checkEmulatorProperties() {
        try {
            String fingerprint = getFingerprint();
            String model = getModel();
            String manufacturer = getManufacturer();
            String brand = getBrand();
            String device = getDevice();
            String product = getProduct();
            // All markers are fetched before any comparison, so a missing resource throws
            // NotFoundException even when an earlier condition would have matched.
            String gc = resourceLookup.getString(context, "ed_gc");
            String un = resourceLookup.getString(context, "ed_un");
            String ge_sk = resourceLookup.getString(context, "ed_ge_sk");
            String ge_sn = resourceLookup.getString(context, "ed_ge_sn");
            String ge_s64 = resourceLookup.getString(context, "ed_ge_s64");
            String er = resourceLookup.getString(context, "ed_er");
            String ad_sk_bt = resourceLookup.getString(context, "ed_ad_sk_bt");
            String gn = resourceLookup.getString(context, "ed_gn");
            String sk_ge = resourceLookup.getString(context, "ed_sk_ge");
            String erl = resourceLookup.getString(context, "ed_erl");

            // Conditions are ORed left to right. The last term binds as (fingerprint contains erl
            // && device contains erl) because && has higher precedence than ||. The product test
            // is written as ge_sk.equals(product), so a null product gives false. The other fields
            // are dereferenced directly, and a null one lands in the generic catch below.
            return
                    fingerprint.startsWith(gc) ||
                    fingerprint.startsWith(un) ||
                    model.contains(ge_sk) ||
                    (fingerprint.contains(ge_sn) && device.equals(ge_s64)) ||
                    model.contains(er) ||
                    model.contains(ad_sk_bt) ||
                    manufacturer.contains(gn) ||
                    (brand.startsWith(gc) && device.startsWith(gc)) ||
                    ge_sk.equals(product) ||
                    (model.contains(sk_ge) && device.startsWith(gc)) ||
                    fingerprint.contains(erl) && device.contains(erl);

        } catch(Resources.NotFoundException ex) {
            // Both catch blocks return true, so a missing marker resource or any other failure
            // makes the device count as an emulator.
            LogFacade.errorWithException(resourceLookup.getStringOrDefault(context,"ed_c_f_s_r","ed_c_f_s_r"), ex);
            return true;
        } catch(Exception ex) {
            LogFacade.errorWithException(resourceLookup.getStringOrDefault(context,"ed_r_e","ed_r_e"), ex);
            return true;
        }
    }

    protected final boolean isEmulator() {
        return checkEmulatorProperties();
    }
}
