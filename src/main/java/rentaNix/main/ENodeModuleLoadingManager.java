package rentaNix.main;

import enode.common.interfac.ENodeModuleID;
import enode.common.interfac.IENodeModule;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;

/**
 * Finds the module JARs in the modules folder and hands out references to their modules.
 * <p>
 * Each JAR names its module classes, separated by spaces, in the main manifest attribute
 * "ENode-Modules" and is opened with its own {@link ENodeClassLoader}. A class implementing
 * {@code IENodeDeviceModule} is a device, any other an ADH application. The save IDs of disabled
 * modules are kept, one a line, in "disabled.txt" in the modules folder.
 */
public class ENodeModuleLoadingManager {

    private static final String MANIFEST_ATTRIBUTE = "ENode-Modules";

    private final File modulesDirectory;
    private final File disabledFile;
    private final ResourceBundle bundle;
    /**
     * A LinkedHashSet drops duplicate IDs and keeps their order, which is the order "disabled.txt"
     * is rewritten in.
     */
    private final LinkedHashSet<String> disabledSaveIDs = new LinkedHashSet<>();
    private final ArrayList<ENodeModuleJARReference> deviceReferences = new ArrayList<>();
    private final ArrayList<ENodeModuleJARReference> adhApplicationReferences = new ArrayList<>();

    /**
     * Scans the modules folder.
     *
     * @param settings gives the modules folder
     * @param projectSettings the current project's settings (not used: the modules do not depend on the project)
     * @param bundle the bundle for the messages logged
     */
    public ENodeModuleLoadingManager(RentaNixSettings settings, ENodeProjectSettings projectSettings, ResourceBundle bundle) {
        this.modulesDirectory = settings.getModulesDirectory();
        this.disabledFile = new File(modulesDirectory, "disabled.txt");
        this.bundle = bundle;
        try {
            if (disabledFile.exists()) {
                // Lines are trimmed and blank lines skipped. A missing file means no module is
                // disabled.
                for (String line : Files.readAllLines(disabledFile.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) {
                        disabledSaveIDs.add(line.trim());
                    }
                }
            }
        } catch (IOException ex) {
            // readAllLines either returns every line or throws, so on failure no module is
            // disabled.
            ENodeLogger.log(Level.WARNING, "Failed to read " + disabledFile, ex);
        }
        // Runs last because scan needs modulesDirectory and bundle to be set.
        scan();
    }

    /**
     * Does nothing: the modules do not depend on the project.
     *
     * @param projectSettings the settings of the project now open
     */
    public void setENodeProjectSettings(ENodeProjectSettings projectSettings) {
    }

    /**
     * @return every device module, enabled or not
     */
    public ArrayList<ENodeModuleJARReference> getAllDeviceReferences() {
        // A copy, so callers cannot change the list, and a later scan does not change lists
        // already handed out.
        return new ArrayList<>(deviceReferences);
    }

    /**
     * @return every ADH application module, enabled or not
     */
    public ArrayList<ENodeModuleJARReference> getAllADHApplicationReferences() {
        return new ArrayList<>(adhApplicationReferences);
    }

    /**
     * @return the enabled device modules
     */
    public ArrayList<ENodeModuleJARReference> getEnabledDeviceReferences() {
        final ArrayList<ENodeModuleJARReference> enabled = new ArrayList<>(deviceReferences);
        enabled.removeIf(reference -> !isEnabled(reference));
        return enabled;
    }

    /**
     * @return the enabled ADH application modules
     */
    public ArrayList<ENodeModuleJARReference> getEnabledADHApplicationReferences() {
        final ArrayList<ENodeModuleJARReference> enabled = new ArrayList<>(adhApplicationReferences);
        enabled.removeIf(reference -> !isEnabled(reference));
        return enabled;
    }

    /**
     * @param reference a module
     * @return true when the module is offered for adding
     */
    public boolean isEnabled(ENodeModuleJARReference reference) {
        // Matched by save ID, so every reference sharing a save ID is enabled or disabled
        // together.
        return !disabledSaveIDs.contains(saveID(reference));
    }

    /**
     * Enables or disables a module (every module of that save ID) and saves the choice.
     *
     * @param reference the module
     * @param enabled true to enable it
     */
    public void setEnabled(ENodeModuleJARReference reference, boolean enabled) {
        if (enabled) {
            disabledSaveIDs.remove(saveID(reference));
        } else {
            disabledSaveIDs.add(saveID(reference));
        }
        try {
            // The whole set is rewritten each time. On failure the choice still holds in memory
            // until the program ends.
            Files.write(disabledFile.toPath(), disabledSaveIDs, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ENodeLogger.log(Level.WARNING, "Failed to write " + disabledFile, ex);
        }
    }

    /**
     * Copies a module JAR into the modules folder and scans again. A JAR of the same name, and any
     * JAR holding a module of the same save ID, is replaced.
     *
     * @param jar the JAR to install
     * @return the save IDs of the modules that were installed before and are now replaced
     * @throws IOException when the JAR cannot be read or copied
     */
    public ArrayList<ENodeModuleID> installModuleJAR(File jar) throws IOException {
        final File target = new File(modulesDirectory, jar.getName());
        final ArrayList<String> newSaveIDs = new ArrayList<>();
        // The new JAR is opened only to learn its save IDs, and the loader is closed right after.
        // Its classes are initialised here, and a JAR without the manifest attribute throws before
        // anything is copied.
        try (ENodeClassLoader loader = new ENodeClassLoader(jar)) {
            for (ENodeModuleJARReference reference : loadReferences(loader)) {
                newSaveIDs.add(saveID(reference));
            }
        }
        final ArrayList<ENodeModuleID> replaced = new ArrayList<>();
        final ArrayList<File> replacedJars = new ArrayList<>();
        // Matched against the current scan, before any file changes.
        for (ENodeModuleJARReference reference : allReferences()) {
            final File oldJar = reference.getJarFile();
            // Replaced when the file name matches, or when the new JAR holds a module with the
            // same save ID, even if it sits in a differently named JAR.
            if (oldJar.getName().equals(target.getName()) || newSaveIDs.contains(saveID(reference))) {
                final ENodeModuleID moduleID = reference.getENodeModuleInformation().getModuleID();
                if (!replaced.contains(moduleID)) {
                    replaced.add(moduleID);
                }
                if (!replacedJars.contains(oldJar)) {
                    replacedJars.add(oldJar);
                }
            }
        }
        // Copied next to the target and then moved over it, so a JAR still open by a loader keeps
        // its old content.
        final File copy = new File(modulesDirectory, jar.getName() + ".tmp");
        // Copied before anything is deleted, so a failed copy leaves the installed JARs untouched.
        Files.copy(jar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (File oldJar : replacedJars) {
            // The JAR with the target's name is not deleted. The move below overwrites it.
            if (!oldJar.getName().equals(target.getName())) {
                Files.deleteIfExists(oldJar.toPath());
            }
        }
        Files.move(copy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The rescan makes new loaders. References handed out earlier keep their old loaders.
        scan();
        return replaced;
    }

    /**
     * Gives new uninitialised instances of every module (enabled or not) with the save ID: first the
     * one with the given version, then the others by descending version, then null.
     *
     * @param saveID the module's save ID
     * @param version the saved version, may be null
     * @return the supplier of the candidates
     */
    public Supplier<IENodeModule> getModules(String saveID, Integer version) {
        final ArrayList<ENodeModuleJARReference> candidates = new ArrayList<>();
        for (ENodeModuleJARReference reference : allReferences()) {
            if (saveID(reference).equals(saveID)) {
                candidates.add(reference);
            }
        }
        // false sorts before true, so the candidate whose version equals the saved one comes
        // first. For example, versions 1, 3, 2 with saved version 2 give 2, 3, 1. With a null
        // version none match, giving 3, 2, 1.
        final Comparator<ENodeModuleJARReference> savedVersionFirst = Comparator.comparing(
                reference -> !Integer.valueOf(reference.getENodeModuleInformation().getModuleVersion()).equals(version));
        candidates.sort(savedVersionFirst.thenComparing(
                reference -> reference.getENodeModuleInformation().getModuleVersion(), Comparator.reverseOrder()));
        // The candidate list is fixed when getModules is called. Each get continues after the last
        // candidate tried, and once all are used it returns null every time.
        final Iterator<ENodeModuleJARReference> iterator = candidates.iterator();
        return () -> {
            while (iterator.hasNext()) {
                final ENodeModuleJARReference reference = iterator.next();
                try {
                    return reference.newUninitialisedInstance();
                } catch (ReflectiveOperationException | LinkageError ex) {
                    ENodeLogger.log(Level.WARNING, bundle.getString("errmsgInvalidModule") + " " + reference.getJarFile(), ex);
                }
            }
            return null;
        };
    }

    /** Rebuilds the reference lists from the JARs in the modules folder. */
    private void scan() {
        deviceReferences.clear();
        adhApplicationReferences.clear();
        // The ".jar" match ignores case, and the ".tmp" copies of installModuleJAR are left out.
        // Null when the folder is missing or unreadable.
        final File[] jars = modulesDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) {
            return;
        }
        // Sorted by path so the reference order does not depend on the file system's listing
        // order.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                // This loader is not closed. The references keep it to create instances later.
                for (ENodeModuleJARReference reference : loadReferences(new ENodeClassLoader(jar))) {
                    (reference.isDevice() ? deviceReferences : adhApplicationReferences).add(reference);
                }
            } catch (IOException ex) {
                ENodeLogger.log(Level.WARNING, bundle.getString("errmsgInvalidModule") + " " + jar, ex);
            }
        }
    }

    /** One reference per module class the loader's JAR names; a class that fails is logged and skipped. */
    private ArrayList<ENodeModuleJARReference> loadReferences(ENodeClassLoader loader) throws IOException {
        final ArrayList<ENodeModuleJARReference> references = new ArrayList<>();
        final String classNames;
        // The manifest is read through its own JarFile, which is closed before any class is
        // loaded.
        try (JarFile jarFile = new JarFile(loader.getJarFile())) {
            final Manifest manifest = jarFile.getManifest();
            classNames = manifest == null ? null : manifest.getMainAttributes().getValue(MANIFEST_ATTRIBUTE);
        }
        if (classNames == null) {
            // A JAR without the attribute yields no references at all.
            throw new IOException(MANIFEST_ATTRIBUTE + " missing in the manifest of " + loader.getJarFile());
        }
        // Trimmed first so leading whitespace does not produce an empty first class name.
        for (String className : classNames.trim().split("\\s+")) {
            try {
                // Static initialisers run here. asSubclass throws ClassCastException for a class
                // that does not implement IENodeModule.
                references.add(new ENodeModuleJARReference(loader, Class.forName(className, true, loader).asSubclass(IENodeModule.class)));
            } catch (ReflectiveOperationException | LinkageError | ClassCastException ex) {
                ENodeLogger.log(Level.WARNING, bundle.getString("errmsgInvalidModule") + " " + className + " (" + loader.getJarFile() + ")", ex);
            }
        }
        return references;
    }

    private ArrayList<ENodeModuleJARReference> allReferences() {
        final ArrayList<ENodeModuleJARReference> all = new ArrayList<>(deviceReferences);
        all.addAll(adhApplicationReferences);
        return all;
    }

    private static String saveID(ENodeModuleJARReference reference) {
        return reference.getENodeModuleInformation().getModuleID().getSaveID();
    }

    /**
     * The class loader of one module JAR (parent: the program's class loader).
     */
    public static class ENodeClassLoader extends URLClassLoader {

        private final File jarFile;

        ENodeClassLoader(File jarFile) throws IOException {
            // The program's loader is the parent, so module classes see the same IENodeModule
            // types as the program.
            super(new URL[] {jarFile.toURI().toURL()}, ENodeModuleLoadingManager.class.getClassLoader());
            this.jarFile = jarFile;
        }

        File getJarFile() {
            return jarFile;
        }

        /**
         * @return the JAR's user documents: its file entries under "userdocs/"
         */
        public List<ENodeUserDocument> getUserDocuments() {
            final ArrayList<ENodeUserDocument> documents = new ArrayList<>();
            try (JarFile jar = new JarFile(jarFile)) {
                for (JarEntry entry : jar.stream().toList()) {
                    // Folder entries are skipped. Files in nested folders under "userdocs/" are
                    // included.
                    if (entry.getName().startsWith("userdocs/") && !entry.isDirectory()) {
                        documents.add(new ENodeUserDocument(this, entry.getName()));
                    }
                }
            } catch (IOException ex) {
                // Documents found before the failure are still returned.
                ENodeLogger.log(Level.WARNING, "Failed to read the user documents of " + jarFile, ex);
            }
            return documents;
        }
    }

    /**
     * A user document packed in a module JAR.
     */
    public static class ENodeUserDocument {

        private final ENodeClassLoader classLoader;
        private final String entryName;

        ENodeUserDocument(ENodeClassLoader classLoader, String entryName) {
            this.classLoader = classLoader;
            this.entryName = entryName;
        }

        /**
         * @return the document's file name (without the folder)
         */
        public String getFileName() {
            // For example, "userdocs/a/b.pdf" gives "b.pdf".
            return entryName.substring(entryName.lastIndexOf('/') + 1);
        }

        /**
         * @return a new stream of the document's content
         * @throws UncheckedIOException when it cannot be read
         */
        public InputStream newInputStream() {
            try {
                // findResource searches only this loader's JAR, not the parent, so an entry of the
                // same name elsewhere is not returned.
                final URL url = classLoader.findResource(entryName);
                if (url == null) {
                    throw new FileNotFoundException(entryName);
                }
                final URLConnection connection = url.openConnection();
                // Without caching, the connection opens its own JarFile, so closing the stream
                // releases it and a replaced JAR is not read through a cached handle.
                connection.setUseCaches(false);
                return connection.getInputStream();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
    }
}
