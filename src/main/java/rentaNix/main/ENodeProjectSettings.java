package rentaNix.main;

import enode.common.generic.XMLHelper;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The settings of a project: its name, authors, the user logged in and its version.
 * Fires the "name" property change when the name changes.
 */
public class ENodeProjectSettings {

    private static final String TAG_NAME = "Name";
    private static final String TAG_AUTHORS = "Authors";
    private static final String TAG_USER_LOGGED_IN = "UserLoggedIn";
    private static final String TAG_VERSION = "Version";

    /**
     * Events carry this object as their source.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private String name = "New Project";
    private String authors = "";
    private String userLoggedIn = "";
    private String version = "";

    /**
     * Creates the settings of a new project named "New Project".
     */
    public ENodeProjectSettings() {
    }

    /**
     * Adds a listener for the "name" property change.
     *
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * @return the project name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the project name and fires "name".
     *
     * @param name the new project name
     */
    public void setName(String name) {
        final String oldName = this.name;
        this.name = name;
        // PropertyChangeSupport fires nothing when the old and new name are equal and not null.
        propertyChangeSupport.firePropertyChange("name", oldName, name);
    }

    /**
     * @return the authors of the project
     */
    public String getAuthors() {
        return authors;
    }

    /**
     * @param authors the authors of the project
     */
    public void setAuthors(String authors) {
        // Authors, user and version changes fire no event.
        this.authors = authors;
    }

    /**
     * @return the name of the user working on the project
     */
    public String getUserLoggedIn() {
        return userLoggedIn;
    }

    /**
     * @param userLoggedIn the name of the user working on the project
     */
    public void setUserLoggedIn(String userLoggedIn) {
        this.userLoggedIn = userLoggedIn;
    }

    /**
     * @return the project version, "" when none has been given
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the project version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Writes the settings as child elements of the target element.
     *
     * @param document the document of the target
     * @param target the element to fill
     * @return the target
     */
    public Element saveToXMLElement(Document document, Element target) {
        XMLHelper.addTextElement(document, target, TAG_NAME, name);
        XMLHelper.addTextElement(document, target, TAG_AUTHORS, authors);
        XMLHelper.addTextElement(document, target, TAG_USER_LOGGED_IN, userLoggedIn);
        XMLHelper.addTextElement(document, target, TAG_VERSION, version);
        return target;
    }

    /**
     * Reads the settings written by {@link #saveToXMLElement(Document, Element)}; absent ones are kept.
     *
     * @param element the element holding the settings
     */
    public void loadFromXMLElement(Element element) {
        final String savedName = XMLHelper.getTextElement(element, TAG_NAME);
        // A null result means the tag is absent. The current value is kept, so loading into a used
        // object can mix old and loaded values.
        if (savedName != null) {
            // Goes through setName so listeners learn the loaded name. The other fields are
            // assigned directly and fire nothing.
            setName(savedName);
        }
        final String savedAuthors = XMLHelper.getTextElement(element, TAG_AUTHORS);
        if (savedAuthors != null) {
            authors = savedAuthors;
        }
        final String savedUser = XMLHelper.getTextElement(element, TAG_USER_LOGGED_IN);
        if (savedUser != null) {
            userLoggedIn = savedUser;
        }
        final String savedVersion = XMLHelper.getTextElement(element, TAG_VERSION);
        if (savedVersion != null) {
            version = savedVersion;
        }
    }
}
