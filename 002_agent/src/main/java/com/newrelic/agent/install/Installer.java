/*
 * Applies the agent to an Android project in a fixed sequence. It updates the project and library
 * build files, patches AndroidManifest.xml, writes or updates assets/newrelic.properties,
 * optionally appends .gitignore entries, and then logs usage instructions. The constructor reads
 * the logger, SDK manager, SDK directory and app info from the model once. The token and
 * .gitignore choice are read from the model each time they are needed. Most failures are shown
 * through ErrorUI. The manifest and properties helpers log their details to the logger or standard
 * error and return only a boolean.
 */
package com.newrelic.agent.install;

import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.SdkManager;
import com.android.sdklib.internal.project.ProjectCreator;
import com.android.sdklib.internal.project.ProjectProperties;
import com.android.utils.ILogger;
import com.newrelic.agent.util.Streams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class Installer {
    private final ILogger logger;
    private final InstallModel model;
    private final ErrorUI errorUI;
    private final SdkManager sdkManager;
    private final File sdkDir;
    private final AndroidAppInfo appInfo;
    
    public Installer(InstallModel model, ErrorUI errorUI) {
        this.logger = model.getLogger();
        this.sdkManager = model.getSdkManager();
        this.sdkDir = model.getAndroidHome();
        this.appInfo = model.getAppInfo();
        
        this.model = model;
        this.errorUI = errorUI;
    }
    
    /**
     * Steps run in order and stop at the first failure, leaving earlier changes in place.
     */
    public boolean install() {
        logger.info("Updating your Android projects ...");
        File projectDir = new File(appInfo.getProjectDir().getOsLocation());
        // One ProjectCreator, built with the SDK's absolute path and the shared logger, is reused
        // for the project and every library it references.
        ProjectCreator creator = new ProjectCreator(sdkManager, sdkDir.getAbsolutePath(),
                ProjectCreator.OutputLevel.VERBOSE, logger);
        // A failed project update has reported its error; the manifest and config steps are skipped.
        if (!updateProjectAndDependencies(creator, projectDir)) {
            return false;
        }
        
        logger.info("Updating your AndroidManifest.xml ...");
        File manifestFile = new File(appInfo.getManifestFile().getOsLocation());
        if (!installNewRelicAppClass(logger, manifestFile)) {
            errorUI.show("Failed to update the <application> element in AndroidManifest.xml");
            return false;
        }
        
        File configFile = new File(projectDir, "assets" + File.separator + "newrelic.properties");

        // An existing file keeps its other settings and only gets a new token; otherwise the
        // bundled template is copied in with the token substituted.
        if (configFile.exists()) {
            logger.info("Updating assets/newrelic.properties ...");
            if (!updateAppToken(logger, configFile, model)) {           
                errorUI.show("Failed to configure the New Relic Application Token");
                return false;
            }
        } else {
            logger.info("Creating assets/newrelic.properties ...");
            // mkdirs is tried only when assets is missing; false from it means the directory could
            // not be created.
            if (!configFile.getParentFile().exists() && !configFile.getParentFile().mkdirs()) {
                errorUI.show("Failed to create assets directory");
                return false;
            }
            if (!installNewRelicProperties(configFile)) {
                errorUI.show("Failed to install configuration file to assets/newrelic.properties");
                return false;
            }
        }
        
        // The manifest backup made by installNewRelicAppClass is ignored in the top project only;
        // each project's local.properties entry is added in updateProjectAndDependencies.
        if (model.isGeneratingGitIgnore()) {
            updateGitIgnore(projectDir, "/AndroidManifest.xml.bak");
        }
        
        // Windows is detected when the lowercased os.name contains "win"; this picks which PATH
        // advice is printed below.
        boolean windows = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0;
        String sdkPath;
        // The canonical form resolves relative parts of the path; if that fails, the raw property
        // value is used as is.
        try {
            sdkPath = new File(System.getProperty("newrelic.android.home")).getCanonicalPath();
        } catch (IOException e) {
            sdkPath = System.getProperty("newrelic.android.home");
        }
        // Format arguments: %1$s is the agent home, %2$s the user's home and %3$s the file
        // separator, while %% prints a literal percent sign. E.g. home /opt/nr with "/" gives
        // "/opt/nr/bin/nrandroid-ant" clean debug install.
        logger.info("New Relic Agent for Android has been configured!\n\n******************** IMPORTANT! ***************************\n\n"
                        + "  Run the following command to build & install your application on an Android device:\n\n"
                        + "    \"%1$s%3$sbin%3$snrandroid-ant\" clean debug install\n\n"
                        + (windows ? "You may want to add nrandroid-ant to your %%PATH%% too, so you can run it easily:\n\n    set PATH=%%PATH%%;%1$s%3$sbin\n\n(You can set PATH permanently via the Environment Variables tool built in to Windows.)\n\n"
                                   : "  You may want to add nrandroid-ant to your $PATH by adding the following to %2$s/.bashrc:\n\n    export PATH=\"$PATH:%1$s%3$sbin\"\n    alias ant='nrandroid-ant '\n\n")
                        + "  Thanks for using New Relic! :)\n\n"
                        + "**********************************************************", sdkPath, System.getProperty("user.home"), File.separator);
        return true;
    }

    /**
     * Append entries for the given list of glob-style path patterns to the .gitignore file
     */
    private void updateGitIgnore(File dir, String... paths) {
        logger.info("Updating .gitignore file in %s", dir.getAbsolutePath());
        File file = new File(dir, ".gitignore");
        try {
            // Opened in append mode so existing entries are kept; a missing file is created.
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                PrintWriter writer = new PrintWriter(out);
                try {
                    // A leading line break keeps the first new pattern off a last line that lacks
                    // a newline, e.g. "bin/" then "/local.properties" stay on separate lines.
                    writer.println();
                    for (String path : paths) {
                        writer.println(path);
                    }
                    writer.flush();
                } finally {
                    writer.close();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // This failure is only a warning; the caller carries on and install can still return
            // true.
            logger.warning("Failed to update .gitignore: %s", file);
        }
    }
    
    /**
     * Recursively update the given project with its dependencies
     */
    private boolean updateProjectAndDependencies(ProjectCreator creator, File location) {
        // location is either the top project or a library path resolved relative to the project
        // that references it.
        ProjectProperties props = ProjectProperties.load(location.getAbsolutePath(), ProjectProperties.PropertyType.PROJECT);
        if (props == null) {
            errorUI.show("No project.properties found for project: %s", location.getAbsolutePath());
            return false;
        }
        
        String buildTargetHash = props.getProperty("target");
        if (buildTargetHash == null) {
            errorUI.show("%s not found in project configuration", "target");
            return false;
        }
        
        // An unknown hash gives null from the SDK manager and is reported with the hash shown.
        IAndroidTarget target = sdkManager.getTargetFromHashString(buildTargetHash);
        if (target == null) {
            errorUI.show("Unknown or invalid Android build target: %s", buildTargetHash);
            return false;
        }
        
        // A false result from updateProject returns without any ErrorUI message from this method.
        if (!creator.updateProject(location.getAbsolutePath(), target, location.getName(), null)) {
            return false;
        }
        
        // Library references are numbered from 1 and read until the first missing number. E.g.
        // with .1 and .2 set but .3 absent, two libraries are visited, and a .4 after the gap is
        // never read.
        int i = 1;
        while (true) {
            String relativeDepPath = props.getProperty(String.format("android.library.reference.%1$d", i));
            if (relativeDepPath == null) {
                break;
            }
            // Reference paths use forward slashes and are relative to this project, e.g. ../lib
            // becomes location/../lib with the platform separator.
            File relativeDepFile = new File(location, relativeDepPath.replace("/", File.separator));
            // Depth first: each library and its own libraries are updated before the next
            // reference is read, and the first failure aborts the whole chain.
            if (!updateProjectAndDependencies(creator, relativeDepFile)) {
                return false;
            }
            ++i;
        }
        
        // Added only after the project and all its libraries succeed, so a failure deeper down
        // leaves this project's .gitignore untouched.
        if (model.isGeneratingGitIgnore()) {
            updateGitIgnore(location, "/local.properties");
        }
        return true;
    }
    
    /**
     * Extract the newrelic.properties template installed with the agent, and write it
     * to the path given.
     */
    private boolean installNewRelicProperties(File configFile) {
        try {
            // A relative resource name, so the template is looked up in Main's package next to its
            // class.
            InputStream in = Main.class.getResourceAsStream("newrelic.properties");
            if (in == null) {
                logger.error(null, "newrelic.properties template not found");
                return false;
            }
            
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                Streams.copy(in, buf);

                // Decoded as UTF-8 so the placeholder can be replaced as text, then encoded back
                // as UTF-8.
                String raw = buf.toString("utf-8");
            
                FileOutputStream out = new FileOutputStream(configFile);
                try {
                    // Every @APPTOKEN@ occurrence is replaced by the model's current token.
                    out.write(raw.replace("@APPTOKEN@", model.getNewRelicAppToken()).getBytes("utf-8"));
                    return true;
                } finally {
                    out.close();
                }
                
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // I/O failures go to standard error rather than the logger; the caller shows its own
            // message.
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Updates an existing newrelic.properties configuration file, replacing the existing application token with the
     * token provided via the UI 
     */
    private static boolean updateAppToken(ILogger logger, File configFile, InstallModel model) {
        AndroidAppInfo appInfo = model.getAppInfo();
        
        try {
            // Reads through the app info rather than configFile; both name
            // assets/newrelic.properties under the same project directory.
            Properties properties = appInfo.getNewRelicConfig();
            // Only new_relic_application_token is set; other keys loaded from the file are written
            // back unchanged.
            properties.setProperty("new_relic_application_token", model.getNewRelicAppToken());            
            FileOutputStream out = new FileOutputStream(configFile);
            try {
                // store rewrites the whole file from the table, so the file's original comments
                // and key order are not kept.
                properties.store(out, "");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            logger.error(e, "Unable to update application token");
            return false;
        }
        
        return true;                
    }

    /**
     * Add a <uses-permission android:name="perm"/> element right after the uses-sdk element,
     * repeating the indentation that precedes uses-sdk.
     */
    @SuppressWarnings("null")
    private static void addPermission(Element usesSdk, String permission) {
        // The new element goes straight after the anchor (uses-sdk or application). The indent
        // text is inserted after it at the same point, so it ends up between the two.
        Document doc = usesSdk.getOwnerDocument();
        final Element permissionElement = doc.createElement("uses-permission");
        permissionElement.setAttribute("android:name", permission);
        // Inserted into the document element, so the anchor must be its direct child; a null next
        // sibling makes insertBefore append at the end.
        doc.getDocumentElement().insertBefore(permissionElement, usesSdk.getNextSibling());
        Node prev = usesSdk.getPreviousSibling();
        // Copies the indentation from the last line of the whitespace before the anchor, e.g. "\n
        // " gives "    ".
        if (prev != null && (prev.getNodeType() == Node.TEXT_NODE || prev.getNodeType() == Node.CDATA_SECTION_NODE)) {
            String value = prev.getNodeValue();
            // split drops trailing empty strings, so whitespace made only of newlines gives an
            // empty array and no indent node is added, while "\n    \n" still yields "    ".
            String[] parts = value.split("\n");
            if (parts.length > 0) {
                String indent = parts[parts.length - 1];
                doc.getDocumentElement().insertBefore(doc.createTextNode("\n" + indent), usesSdk.getNextSibling());
            }
        }
    }
    
    /**
     * Install the New Relic application class into the AndroidManifest.xml and enable network
     * permissions as needed.
     */
    private static boolean installNewRelicAppClass(ILogger logger, File manifestFile) {
        // doc is non-null past the catch blocks, because every parse failure returns first.
        Document doc = null;
        boolean modified = false;
        
        try {
            FileInputStream in = new FileInputStream(manifestFile);
            try {
                // The factory is not namespace aware by default, so "android:name" is matched as a
                // plain attribute name, prefix included.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Never resolve external entities or DTDs from the manifest
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse(in);
                
                NodeList appElements = doc.getElementsByTagName("application");
                if (appElements.getLength() == 0) {
                    // A manifest without <application> counts as failure; the finally block still
                    // closes the input stream.
                    return false;
                }
                
                // Only the first application element is examined.
                Element app = (Element) appElements.item(0);
                
                String appClassName = app.getAttribute("android:name");
                // getAttribute returns an empty string for an absent attribute, so an existing
                // custom Application class is left as is and only a missing one is set.
                if (appClassName == null || "".equals(appClassName)) {
                    logger.info("Installing the bootstrapper Application class");
                    app.setAttribute("android:name", "com.newrelic.agent.android.NewRelicApplication");
                    modified = true;
                }
                
                NodeList usesElements = doc.getElementsByTagName("uses-permission");
                boolean foundInternetPermission = false;
                boolean foundAccessNetworkStatePermission = false;
                // Scans every uses-permission in the document; a duplicate just sets the same flag
                // again.
                for (int i = 0; i < usesElements.getLength(); i++) {
                    Element usesElement = (Element) usesElements.item(i);
                    if ("android.permission.INTERNET".equals(usesElement.getAttribute("android:name"))) {
                        foundInternetPermission = true;
                    } else if ("android.permission.ACCESS_NETWORK_STATE".equals(usesElement.getAttribute("android:name"))) {
                        foundAccessNetworkStatePermission = true;
                    }
                }
                
                // The new permissions are anchored to uses-sdk, or to the application element when
                // the manifest has no uses-sdk.
                Element usesSdkElement = (Element) doc.getElementsByTagName("uses-sdk").item(0);
                if (usesSdkElement == null) {
                    usesSdkElement = app;
                }
                
                // Each permission is added at most once. Each insert goes directly after the anchor,
                // so INTERNET ends up above ACCESS_NETWORK_STATE.
                if (!foundAccessNetworkStatePermission) {
                    logger.info("Enabling android.permission.ACCESS_NETWORK_STATE");
                    addPermission(usesSdkElement, "android.permission.ACCESS_NETWORK_STATE");
                    modified = true;
                }
                
                if (!foundInternetPermission) {
                    logger.info("Enabling android.permission.INTERNET");
                    addPermission(usesSdkElement, "android.permission.INTERNET");
                    modified = true;
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        }
        
        // An unchanged manifest is not rewritten, and no backup is made.
        if (!modified) {
            return true;
        }

        logger.info("Writing out updated AndroidManifest.xml");

        try {
            DOMImplementationRegistry reg = DOMImplementationRegistry.newInstance();
            // The registry lookup can throw ClassNotFoundException, InstantiationException or
            // IllegalAccessException, and each is logged below.
            DOMImplementationLS ls = (DOMImplementationLS) reg.getDOMImplementation("LS");
            LSSerializer serializer = ls.createLSSerializer();
            // Writing to a temp file first means a failed serialization leaves the manifest file
            // itself untouched.
            File tempFile = new File(manifestFile.getAbsolutePath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tempFile);
            try {
                LSOutput lsout = ls.createLSOutput();
                lsout.setByteStream(out);
                serializer.write(doc, lsout);
            } finally {
                out.close();
            }
            
            // The original becomes .bak before the temp file takes its name; a .bak from an earlier
            // run is removed first, as rename does not replace a file on every platform.
            new File(manifestFile.getAbsolutePath() + ".bak").delete();
            if (manifestFile.renameTo(new File(manifestFile.getAbsolutePath() + ".bak"))
                    && tempFile.renameTo(manifestFile)) {
                // OK, successfully changed manifest file
                return true;
            }
            
            // Thrown and caught at once, so a rename failure is logged with an exception and the
            // method falls through to return false.
            try {
                throw new IOException("Failed to write modified AndroidManifest.xml");
            } catch (IOException e) {
                logger.error(e, "%s", e.getMessage());
            }
        } catch (IOException e) {
            logger.error(e, "%s", e.getMessage());
        } catch (ClassNotFoundException e) {
            logger.error(e, "%s", e.getMessage());
        } catch (InstantiationException e) {
            logger.error(e, "%s", e.getMessage());
        } catch (IllegalAccessException e) {
            logger.error(e, "%s", e.getMessage());
        }
        
        return false;
    }
}
