/*
 * Runs the install step end to end on Android projects written into a JUnit temporary folder, with
 * the SDK folder at ../stubs/android-sdk. Each test builds one or more projects with project() and
 * runs install(). install() fills a WizardInstallModel as the wizard pages would, passes it to
 * InstallUtil.install and formats each reported message into errors. The tests then read back the
 * files the step wrote, or, for a failure, check which files it never created.
 */
package com.newrelic.agent.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.io.FolderWrapper;
import com.android.sdklib.SdkManager;
import com.android.utils.NullLogger;
import com.newrelic.agent.install.wizard.WizardInstallModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install step, InstallUtil.install, on temporary projects and the stand-in SDK folder. */
class InstallTest {
    /**
     * The path is relative to the JVM's working directory, so these tests must run from the module
     * folder; making it absolute lets the sdk.dir check compare a full path.
     */
    static final File SDK = new File("../stubs/android-sdk").getAbsoluteFile();
    /**
     * Tests derive variants by String.replace on this exact text, so a removed line must match it
     * character for character, or replace changes nothing and the variant silently equals
     * MANIFEST.
     */
    static final String MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"p\">\n"
            + "    <uses-sdk android:minSdkVersion=\"8\" />\n    <application android:label=\"App\" />\n</manifest>\n";

    /**
     * JUnit gives each test its own empty folder, so the projects of one test never see another's
     * files.
     */
    @TempDir
    Path dir;
    /**
     * Holds every message the install step reported, already formatted; assertions print it when
     * install returns false.
     */
    final List<String> errors = new ArrayList<>();

    @BeforeAll
    static void home() {
        // Set once before all tests and never cleared, so later tests in the same JVM also see it.
        System.setProperty("newrelic.android.home", "/opt/installer");
    }

    /**
     * A null properties writes no project.properties, which gives the invalid project used by the
     * failure test; the folder is returned so calls can nest.
     */
    static Path project(Path dir, String manifest, String properties) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("AndroidManifest.xml"), manifest);
        if (properties != null) {
            Files.writeString(dir.resolve("project.properties"), properties);
        }
        return dir;
    }

    /**
     * Returns what InstallUtil.install returns; the reporter formats with String.format, so each
     * reported format string must match its arguments or the call throws.
     */
    boolean install(Path app, boolean gitIgnore) {
        WizardInstallModel model = new WizardInstallModel(NullLogger.getLogger());
        model.setAndroidHome(SDK);
        model.setSdkManager(SdkManager.createManager(SDK.getPath(), model.getLogger()));
        model.setAppInfo(new AndroidAppInfo(new FolderWrapper(app.toFile())));
        model.setNewRelicAppToken("TOKEN-1");
        model.setGenerateGitIgnore(gitIgnore);
        return InstallUtil.install(model, (format, args) -> errors.add(String.format(format, args)));
    }

    @Test
    void installsIntoProjectAndLibrary() throws IOException {
        // The app and the library are sibling folders, so the app reaches the library through
        // ../lib.
        Path lib = project(dir.resolve("lib"), MANIFEST, "target=android-19\nandroid.library=true\n");
        Path app = project(dir.resolve("app"), MANIFEST, "target=android-19\nandroid.library.reference.1=../lib\n");

        assertTrue(install(app, true), errors.toString());

        String manifest = Files.readString(app.resolve("AndroidManifest.xml"));
        assertTrue(manifest.contains("android:name=\"com.newrelic.agent.android.NewRelicApplication\""), manifest);
        // INTERNET is expected before ACCESS_NETWORK_STATE, the order in which the step writes
        // them.
        assertTrue(manifest.indexOf("android.permission.INTERNET") < manifest.indexOf("android.permission.ACCESS_NETWORK_STATE"), manifest);
        // The backup must hold the manifest exactly as it was before the step changed it.
        assertEquals(MANIFEST, Files.readString(app.resolve("AndroidManifest.xml.bak")));
        assertEquals("new_relic_application_token=TOKEN-1\n", Files.readString(app.resolve("assets/newrelic.properties")));
        // The referenced library also gets build.xml and local.properties, with its folder name as
        // the Ant project name.
        for (Path p : List.of(app, lib)) {
            assertTrue(Files.readString(p.resolve("build.xml")).contains("<project name=\"" + p.getFileName() + "\""));
            assertTrue(Files.readString(p.resolve("local.properties")).contains("sdk.dir=" + SDK.getPath()));
        }
        assertEquals("\n/local.properties\n\n/AndroidManifest.xml.bak\n", Files.readString(app.resolve(".gitignore")));
        // The library's .gitignore has no backup entry, matching that its manifest gets no backup.
        assertEquals("\n/local.properties\n", Files.readString(lib.resolve(".gitignore")));
        assertEquals(List.of(), errors);
    }

    @Test
    void replacesTokenOfExistingPropertiesAndKeepsDeclaredParts() throws IOException {
        // The manifest already asks for INTERNET and names its own application class, and the step
        // must keep both.
        String manifest = MANIFEST.replace("<application ", "<uses-permission android:name=\"android.permission.INTERNET\" />\n"
                + "    <application android:name=\"my.App\" ");
        Path app = project(dir, manifest, "target=android-19\n");
        Files.createDirectories(app.resolve("assets"));
        Files.writeString(app.resolve("assets/newrelic.properties"), "new_relic_application_token=OLD\nother=kept\n");

        assertTrue(install(app, false), errors.toString());

        String written = Files.readString(app.resolve("AndroidManifest.xml"));
        assertTrue(written.contains("android:name=\"my.App\"") && !written.contains("NewRelicApplication"), written);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
        // exactly one means the declared permission was not added twice.
        assertEquals(1, written.split("android.permission.INTERNET", -1).length - 1, written);
        assertTrue(written.contains("android.permission.ACCESS_NETWORK_STATE"), written);
        String props = Files.readString(app.resolve("assets/newrelic.properties"));
        // An existing properties file gets the new token while its other keys stay.
        assertTrue(props.contains("new_relic_application_token=TOKEN-1") && props.contains("other=kept"), props);
        assertFalse(Files.exists(app.resolve(".gitignore")));
    }

    @Test
    void addsPermissionsAfterTheApplicationWithoutUsesSdk() throws IOException {
        // With uses-sdk removed, the permissions are expected after the application element.
        Path app = project(dir, MANIFEST.replace("    <uses-sdk android:minSdkVersion=\"8\" />\n", ""), "target=android-19\n");

        assertTrue(install(app, false), errors.toString());

        String written = Files.readString(app.resolve("AndroidManifest.xml"));
        assertTrue(written.indexOf("<application") < written.indexOf("android.permission.INTERNET")
                && written.indexOf("android.permission.INTERNET") < written.indexOf("android.permission.ACCESS_NETWORK_STATE"), written);
    }

    @Test
    void failedStepsShowTheirMessage() throws IOException {
        Path none = project(dir.resolve("none"), MANIFEST, null);
        assertFalse(install(none, false));
        // A project without project.properties fails first, and no backup exists, so nothing was
        // touched.
        assertEquals(List.of("No project.properties found for project: " + none.toAbsolutePath()), errors);
        assertFalse(Files.exists(none.resolve("AndroidManifest.xml.bak")));

        errors.clear();
        // The library names a target the SDK folder lacks, so the error comes from the library,
        // before its build.xml is written.
        Path lib = project(dir.resolve("lib"), MANIFEST, "target=android-99\n");
        assertFalse(install(project(dir.resolve("app"), MANIFEST, "target=android-19\nandroid.library.reference.1=../lib\n"), false));
        assertEquals(List.of("Unknown or invalid Android build target: android-99"), errors);
        assertFalse(Files.exists(lib.resolve("build.xml")));

        errors.clear();
        Path noApp = project(dir.resolve("noapp"), MANIFEST.replace("    <application android:label=\"App\" />\n", ""), "target=android-19\n");
        assertFalse(install(noApp, false));
        assertEquals(List.of("Failed to update the <application> element in AndroidManifest.xml"), errors);
        // A manifest without an application element fails before the assets folder is made, so the
        // properties file is never written.
        assertFalse(Files.exists(noApp.resolve("assets")));
    }
}
