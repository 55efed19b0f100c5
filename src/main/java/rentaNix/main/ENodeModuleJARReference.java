package rentaNix.main;

import enode.common.interfac.ENodeModuleInformation;
import enode.common.interfac.IENodeDeviceModule;
import enode.common.interfac.IENodeModule;
import java.io.File;

/**
 * One module class in a module JAR: its class loader, its information and new instances of it.
 */
public class ENodeModuleJARReference {

    private final ENodeModuleLoadingManager.ENodeClassLoader classLoader;
    private final Class<? extends IENodeModule> moduleClass;
    private final IENodeModule informationInstance;

    ENodeModuleJARReference(ENodeModuleLoadingManager.ENodeClassLoader classLoader, Class<? extends IENodeModule> moduleClass)
            throws ReflectiveOperationException {
        this.classLoader = classLoader;
        this.moduleClass = moduleClass;
        // A class that cannot be instantiated makes this constructor throw, so it never gets a
        // reference.
        this.informationInstance = newUninitialisedInstance();
    }

    /**
     * @return the class loader of the module's JAR
     */
    public ENodeModuleLoadingManager.ENodeClassLoader getENodeClassLoader() {
        return classLoader;
    }

    /**
     * @return the module's JAR file
     */
    public File getJarFile() {
        return classLoader.getJarFile();
    }

    /**
     * @return the module's information
     */
    public ENodeModuleInformation getENodeModuleInformation() {
        return informationInstance.getENodeModuleInformation();
    }

    /**
     * @return a new instance of the module, not yet initialised
     * @throws ReflectiveOperationException when the class cannot be instantiated
     */
    public IENodeModule newUninitialisedInstance() throws ReflectiveOperationException {
        // Needs a no-argument constructor. Each call returns a different instance.
        return moduleClass.getDeclaredConstructor().newInstance();
    }

    /**
     * @return one uninitialised instance, kept to ask the module about itself
     */
    public IENodeModule getInformationInstance() {
        return informationInstance;
    }

    /**
     * @return true for a device module, false for an ADH application
     */
    public boolean isDevice() {
        // Decided from the class alone, without creating an instance.
        return IENodeDeviceModule.class.isAssignableFrom(moduleClass);
    }
}
