/*
 * Loads and saves EMF models of one element type through a shared resource set. Loading fetches
 * and loads the resource, logs its diagnostics and turns a wrapped IOException back into a checked
 * one; loadOne also requires exactly one root object. Saving creates a resource at the URI, adds
 * the given objects, writes them and can unload the resource afterwards. Resources stay in the
 * set, so a later load of the same URI gets the resource already held there.
 */
package asml.generics.persistence;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Persistor<T extends EObject> {

    private static final Logger LOGGER = LoggerFactory.getLogger(Persistor.class);

    private static final Marker LOG_MARKER = MarkerFactory.getMarker("PERSIST");

    private ResourceSet itsResourceSet;

    Persistor(ResourceSet aResourceSet) {
        itsResourceSet = aResourceSet;
    }

    private Resource loadResource(final URI aUri) throws IOException {
        try {
            // Passing true loads the resource on demand; the explicit load that follows does
            // nothing if the resource is already loaded.
            final Resource resource = itsResourceSet.getResource(aUri, true);
            resource.load(null);

            // Diagnostics are only logged, so a resource with errors is still returned to the
            // caller.
            for (final Resource.Diagnostic error : resource.getErrors()) {
                LOGGER.error(error.toString());
            }
            for (final Resource.Diagnostic warning : resource.getWarnings()) {
                LOGGER.warn(warning.toString());
            }
            return resource;
        } catch (WrappedException e) {
            // Normalization failures, such as an asml URI that cannot be resolved, arrive wrapped;
            // an IOException cause is rethrown to keep this method's checked contract, and other
            // causes propagate unchanged.
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public T loadOne(final URI aUri) throws IOException {
        final Resource resource = loadResource(aUri);
        final EList<EObject> contents = resource.getContents();
        // Both an empty file and several roots raise ResourceIOException, which reports the actual
        // count.
        if (contents.size() != 1) {
            throw new ResourceIOException("Number of models in file '" + aUri + "' not equal to 1; actual number: "
                    + contents.size());
        }
        // The cast is unchecked, so a root of another type fails only where the caller uses it as
        // T.
        return (T)contents.get(0);
    }

    public EList<EObject> loadAll(final URI aUri) throws IOException {
        return loadResource(aUri).getContents();
    }

    public void save(final T aEObject, final URI aUri) throws IOException {
        save(aEObject, aUri, 0L, false);
    }

    public void save(final T aEObject, final URI aUri, boolean aUnload) throws IOException {
        save(aEObject, aUri, 0L, aUnload);
    }

    public void save(final T aEObject, final URI aUri, final long aSeed, boolean aUnload) throws IOException {
        saveAll(Arrays.asList(aEObject), aUri, aSeed, aUnload);
    }

    public void saveAll(final List<? extends T> aEObjectList, final URI aUri) throws IOException {
        saveAll(aEObjectList, aUri, 0, false);
    }

    public void saveAll(final List<? extends T> aEObjectList, final URI aUri, final long aSeed, boolean aUnload)
            throws IOException {
        // A resource is created on every save; addAll moves the objects out of any resource that
        // held them, since an EObject has only one container.
        final Resource resource = itsResourceSet.createResource(aUri);
        // A seed of 0 means no seed, which the shorter overloads pass; any other value gives the
        // resource a Random built from it, so runs with equal seeds get equal sequences.
        if (aSeed != 0L && resource instanceof RealXMIResource) {
            ((RealXMIResource)resource).setWheel(new Random(aSeed));
        }

        resource.getContents().addAll(aEObjectList);
        LOGGER.debug(LOG_MARKER, "Starting: \"Writing {}\"", aUri);
        resource.save(null);
        if (aUnload) {
            resource.unload();
        }
        LOGGER.debug(LOG_MARKER, "Finished: \"Writing {}\"", aUri);
    }

    /**
     * Unloads every resource but leaves each one in the set.
     */
    public void unloadAll() {
        for (final Resource resource : itsResourceSet.getResources()) {
            resource.unload();
        }
    }
}
