/*
 * Drives each wizard page directly, calling its lifecycle in the wizard's order: beforeEnter,
 * validate, next or prev, then leave. RecordingUI logs every call a page makes on the wizard as a
 * short string, and each test compares the whole log. Together with the WizardInstallModel, this
 * shows what each page enables, reports and stores. The select-page tests reuse InstallTest's
 * project helper and SDK folder. The confirm-page test runs git, so git must be on the PATH.
 */
package com.newrelic.agent.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.io.FolderWrapper;
import com.android.utils.NullLogger;
import com.newrelic.agent.install.wizard.WizardEventListener;
import com.newrelic.agent.install.wizard.WizardInstallModel;
import com.newrelic.agent.install.wizard.WizardUI;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wizard pages: validation, navigation and what they put in the model, through the WizardUI they are given. */
class WizardPagesTest {
    /** Records what a page asks of the wizard. */
    static final class RecordingUI implements WizardUI<Page> {
        /**
         * Tests compare this list in full, so both the order and the count of calls matter.
         */
        final List<String> calls = new ArrayList<>();
        public void setNextAllowed(boolean b) { calls.add("next " + b); }
        public void setPrevAllowed(boolean b) { calls.add("prev " + b); }
        public void setLastPage(boolean b) { calls.add("last " + b); }
        public void setPage(Page key) { calls.add("page " + key); }
        /**
         * Always true, so every page a test navigates to counts as present.
         */
        public boolean hasPage(Page key) { return true; }
        public void showError(String format, Object... args) { calls.add("error " + String.format(format, args)); }
        /**
         * Keeps only the first line of a warning, so a test matches its opening sentence whatever
         * the rest of the text says.
         */
        public void showWarning(String format, Object... args) { calls.add("warning " + String.format(format, args).split("\n")[0]); }
        public void addWizardEventListener(WizardEventListener l) { }
        public void removeWizardEventListener(WizardEventListener l) { }
    }

    @TempDir
    Path dir;
    /**
     * JUnit makes a new instance for each test by default, so every test starts with an empty log
     * and a new model.
     */
    final RecordingUI ui = new RecordingUI();
    final WizardInstallModel model = new WizardInstallModel(NullLogger.getLogger());

    @Test
    void selectPageChecksTheProjectFolderAndFillsTheModel() throws Exception {
        SelectAppWizardPage page = new SelectAppWizardPage();
        page.beforeEnter(ui, model);
        // With no directory set, validate fails and shows the error for a missing path.
        assertFalse(page.validate(ui, model));
        model.setAppDirectory(dir.toFile());
        page.beforeEnter(ui, model);
        // An empty folder, with no manifest, is rejected as a project.
        assertFalse(page.validate(ui, model));
        assertEquals(List.of("prev false", "next true", "last false", "error Please specify the path to your Android project",
                "prev false", "next true", "last false", "error That does not appear to be a valid Android project directory"), ui.calls);

        InstallTest.project(dir, InstallTest.MANIFEST, "target=android-19\n");
        // Backslashes are doubled because a properties file treats a backslash as an escape, so a
        // Windows path loads intact.
        Files.writeString(dir.resolve("local.properties"), "sdk.dir=" + InstallTest.SDK.getPath().replace("\\", "\\\\") + "\n");
        // An existing custom_rules.xml is expected to raise a warning on next, while navigation
        // still goes ahead to the token page.
        Files.writeString(dir.resolve("custom_rules.xml"), "<project/>");
        ui.calls.clear();
        assertTrue(page.validate(ui, model));
        page.next(ui, model, false);
        assertEquals(List.of("warning It looks like you already have a custom_rules.xml file.", "page NEW_RELIC_APP_TOKEN"), ui.calls);

        // leave is expected to read the SDK folder from local.properties and the build target from
        // project.properties, and to point the app info at the folder's manifest.
        page.leave(ui, model);
        assertEquals(InstallTest.SDK, model.getAndroidHome());
        assertEquals("android-19", model.getBuildTargetHash());
        assertNotNull(model.getSdkManager().getTargetFromHashString("android-19"));
        assertEquals(dir.resolve("AndroidManifest.xml").toString(), model.getAppInfo().getManifestFile().getOsLocation());
    }

    @Test
    void selectPageTakesTheSdkFromThePropertyWithoutLocalProperties() throws Exception {
        InstallTest.project(dir, InstallTest.MANIFEST, "target=android-19\n");
        // With no local.properties, the SDK folder comes from this system property, which is
        // cleared in finally so no other test sees it.
        System.setProperty(Main.P_SDKDIR, InstallTest.SDK.getPath());
        try {
            SelectAppWizardPage page = new SelectAppWizardPage();
            model.setAppDirectory(dir.toFile());
            page.beforeEnter(ui, model);
            page.leave(ui, model);
        } finally {
            System.clearProperty(Main.P_SDKDIR);
        }
        assertEquals(InstallTest.SDK, model.getAndroidHome());
    }

    @Test
    void tokenPageRequiresTokenAndNavigates() {
        NewRelicAppTokenWizardPage page = new NewRelicAppTokenWizardPage();
        // A token of only spaces counts as missing.
        model.setNewRelicAppToken("  ");
        page.beforeEnter(ui, model);
        assertFalse(page.validate(ui, model));
        // prev goes back to the select page without validating.
        page.prev(ui, model);
        model.setNewRelicAppToken("abc");
        page.beforeEnter(ui, model);
        assertTrue(page.validate(ui, model));
        page.next(ui, model, false);
        // leave writes back the token the page has held since beforeEnter, so the null set just
        // before is replaced with abc.
        model.setNewRelicAppToken(null);
        page.leave(ui, model);
        assertEquals("abc", model.getNewRelicAppToken());
        assertEquals(List.of("prev true", "next true", "last false",
                "error Please enter your New Relic Application Token in the field provided!", "page SELECT_APPLICATION",
                "prev true", "next true", "last false", "page CONFIRM"), ui.calls);
    }

    @Test
    void confirmPageOffersGitIgnoreOnlyInGitWorkTree() throws Exception {
        ConfirmWizardPage page = new ConfirmWizardPage();
        // The checkbox is nested in the page's component tree and is found by type.
        JCheckBox box = find(page, JCheckBox.class);
        model.setAppInfo(new AndroidAppInfo(new FolderWrapper(dir.toFile())));
        // Outside a git work tree the box is hidden, and leave stores false even though the box is
        // selected.
        box.setSelected(true);
        page.beforeEnter(ui, model);
        assertFalse(box.isVisible());
        page.leave(ui, model);
        assertFalse(model.isGeneratingGitIgnore());

        // Turns the temporary folder into a git work tree; the exit code must be 0.
        assertEquals(0, new ProcessBuilder("git", "init", "-q").directory(dir.toFile()).inheritIO().start().waitFor());
        page.beforeEnter(ui, model);
        assertTrue(box.isVisible());
        page.leave(ui, model);
        assertTrue(model.isGeneratingGitIgnore());
        page.prev(ui, model);
        // The confirm page reports itself as the last page on each entry.
        assertEquals(List.of("prev true", "next true", "last true", "prev true", "next true", "last true",
                "page NEW_RELIC_APP_TOKEN"), ui.calls);
    }

    /**
     * Depth-first search in component order; returns the first match, or null if none is found.
     * Every child that is a Container is searched, which includes all Swing components.
     */
    static <C> C find(Container container, Class<C> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            C found = c instanceof Container ? find((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
