package com.pelviza.dimensions.enterprise.security;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import com.pelviza.dimensions.enterprise.callbacks.LogFacade;

/**
 * Asset for detecting if an application is running on a rooted device.
 */
public class RootedDeviceDetector {

    private final Context context;
    private final ResourceLookup resourceLookup;
    private EmulatorDetector emulatorDetector;


    /**
     * Protected Constructor to be used when extending this class.
     *
     * @param context       the Android content context
     * @param utils   the settings store utility class
     */
    protected RootedDeviceDetector(Context context, @NonNull WFDUtils utils) {
        this.context = context;
        this.resourceLookup = utils.createResourceLookup();
        this.emulatorDetector = new EmulatorDetector(context, utils);
    }

    /**
     * Checks if the build tags for the device contain the configured build tag key.
     *
     * @return  true if the device's build tags do contain the configured key; false otherwise
     */
    final boolean checkBuildTags() {
        String buildTags = getBuildTags();
        // The empty default disables this check when "rd_t_k" is missing or blank.
        String buildTagsKey = resourceLookup.getStringOrDefault(context,"rd_t_k", "");
        return null != buildTags && !buildTagsKey.isEmpty() && buildTags.contains(buildTagsKey);
    }

    /**
     * Return the build tags.
     *
     * @return      a string containing the build tags for this device
     */
    String getBuildTags() {
        return BuildInfo.TAGS;
    }

    /**
     * The "\\A" delimiter makes the whole stream a single token. An empty stream throws, and
     * runCommand turns that into null.
     */
    String readStream(InputStream is) {
        return new Scanner(is).useDelimiter("\\A").next();
    }


    Process executeCommand(String [] arguments) throws IOException {
        return Runtime.getRuntime().exec(arguments);
    }

    String readLine(@NonNull BufferedReader reader) throws IOException {
        return reader.readLine();
    }

    /**
     * Returns the output split into lines, or null on any failure. Callers treat null as no
     * evidence.
     */
    @Nullable
    private String[] runCommand(String[] commands) {
        String[] toReturn;
        try {
            toReturn = readStream(executeCommand(commands).getInputStream()).split("\n");
        } catch (Exception e) {
            LogFacade.errorWithException(resourceLookup.getStringOrDefault(context,"rd_c_r_e","rd_c_r_e")  + Arrays.toString(commands), e);
            toReturn = null;
        }
        return toReturn;
    }

    /**
     * Each check builds a new checker, so resource values are read again on every call.
     */
    final boolean checkBinaries() {
        return new BinaryChecker(this,context,resourceLookup).checkBinaries();
    }

    final boolean checkUnsafeProperties()
    {
        return new PropertyChecker(this,context,resourceLookup).checkSystemProperties();
    }

    final boolean checkSuPaths() {
        return new PathChecker(this,context,resourceLookup).checkPaths();
    }

    final boolean checkWritableMounts()  {
        return new MountChecker(this,context,resourceLookup).checkWritableMounts();
    }

    final boolean checkSuCommand() {
        return new SuCommandChecker(this,context,resourceLookup).checkSuCommand();
    }

    final boolean checkDangerousPackages() {
        return new PackageChecker(context,resourceLookup).checkDangerousPackages();
    }

    final boolean checkRootPackages() {
        return new PackageChecker(context,resourceLookup).checkRootPackages();
    }

    /**
     * Short-circuits in this order. The first true result skips the rest, including the ones that
     * run commands.
     */
    private boolean runAllChecks() {
        return  checkRootPackages()     ||
                checkDangerousPackages()||
                checkBinaries()         ||
                checkUnsafeProperties() ||
                checkBuildTags() ||
                checkSuCommand() ||
                checkWritableMounts() ||
                checkSuPaths();
    }

    /**
     * Overridable seam. The name is not used here.
     */
    boolean isFileFound(@NonNull File f, String binaryName) {
        return f.exists();
    }

    @Nullable
    String[] getMounts() {
        return runCommand(resourceLookup.getStringArray(context,"rd_m"));
    }

    boolean pathExists(String path)
    {
        File fPath = new File(path);
        return fPath.exists();
    }

    @Nullable
    String[] getPropertyLines() {
        return runCommand(resourceLookup.getStringArray(context,"rd_g_p"));
    }

    final void setEmulatorDetector(EmulatorDetector detector) {
        // Throws unless WFDUtils.isUnitTest() returns true.
        if (!WFDUtils.isUnitTest()) {
            throw new RuntimeException("Not meant to be called");
        }
        emulatorDetector = detector;
    }

    /**
     * Method for running the device rooting checks.
     * @return true if the device is rooted, false otherwise.
     */
    protected final boolean isRooted() {
        // The emulator check runs first. A device reported as an emulator is never reported as
        // rooted, and the root checks do not run.
        return !emulatorDetector.isEmulator() && runAllChecks();
    }
}
