package asml.generics.persistence;

import java.util.HashMap;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(PersistorFactory.class);

    private final ResourceSet itsResourceSet;

    public PersistorFactory() {
        this(createDefaultResourceSet());
    }

    public PersistorFactory(final ResourceSet aResourceSet) {
        itsResourceSet = aResourceSet;
        AsmlURIConverterImpl.createAndBind(itsResourceSet);
    }

    public <T extends EObject> Persistor<T> getPersistor() {
        return new Persistor<T>(itsResourceSet);
    }

    public ResourceSet getResourceSet() {
        return itsResourceSet;
    }
    
    /**
     * Detect and set the asml-root and asml-relative URI settings.
     * 
     * @param aResourceURI The URI of the model.
     */
    public void detectAsmlRootURI(final URI aResourceURI) {
        AsmlURIConverterImpl.createAndBind(itsResourceSet).initializeModelRepositoryContext(aResourceURI, true);
    }

    /**
     * Set the {@link AsmlURIConverterImpl}'s relative root.
     * 
     * @param aRelativeRootURI The new relative root.
     * @deprecated use {@link #setAsmlRootURI(URI)}
     */
    @Deprecated
    public void setAsmlRelativeRootURI(final URI aRelativeRootURI) {
        AsmlURIConverterImpl.createAndBind(itsResourceSet).setAsmlModelRepositoryRelativeRoot(aRelativeRootURI);
    }

    /**
     * Set the {@link AsmlURIConverterImpl}'s model-repository root.
     * 
     * @param aRootURI The new root.
     */
    public void setAsmlRootURI(final URI aRootURI) {
        AsmlURIConverterImpl.createAndBind(itsResourceSet).setAsmlModelRepositoryRoot(aRootURI);
    }

    private static ResourceSet createDefaultResourceSet() {
        final ResourceSetImpl resourceSet = new ResourceSetImpl();
        resourceSet.setURIResourceMap(new HashMap<URI, Resource>());
        return resourceSet;
    }

}
