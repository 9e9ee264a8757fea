/*
 * Wraps an EMF URI converter so that URIs with the asml scheme are found by trying candidate
 * locations, while all other URIs go to the wrapped converter. createAndBind installs at most one
 * wrapper per resource set and picks the subclass by execution environment. The repository root
 * and the relative root are kept as entries in the delegate's URI map under fixed prefix keys.
 * Subclasses turn a resource URI into a root and an asml URI into candidate URIs. Each stream,
 * existence and attribute operation normalizes its URI first, so asml lookups and their cached
 * results apply to all of them.
 */
package asml.generics.persistence;

import asml.generics.persistence.uriconverter.DefaultURIConverter;
import asml.generics.persistence.uriconverter.EclipseURIConverter;
import asml.generics.persistence.uriconverter.SoftwareBuildURIConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsmlURIConverterImpl implements URIConverter {
    /**
     * Synchronized URI map.
     * 
     * @see URIConverter#URI_MAP
     * @see Collections#synchronizedMap(Map)
     */
    public static final Map<URI, URI> URI_MAP = Collections.synchronizedMap(URIConverter.URI_MAP);

    /**
     * Named after the runtime subclass, so the log output shows which environment variant is
     * active.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    /**
     * The converter the resource set had before binding; it supplies the URI map and the handlers
     * and does the actual I/O.
     */
    private final URIConverter itsDelegate;

    /**
     * Create a {@link AsmlURIConverterImpl URIConverter} of the correct type for this {@link ExecutionEnvironment} and
     * replace the URI converter of the given {@link ResourceSet}.
     * 
     * @param aResourceSet The {@link ResourceSet} that sports the URI converter.
     * @return The new {@link AsmlURIConverterImpl URIConverter}, or the one already bound to the resource set.
     */
    synchronized static AsmlURIConverterImpl createAndBind(final ResourceSet aResourceSet) {
        // Binding is idempotent: a resource set whose converter is already a wrapper gets that
        // wrapper back, so repeated calls, as PersistorFactory makes, never stack wrappers.
        final URIConverter delegate = aResourceSet.getURIConverter();
        final AsmlURIConverterImpl asmlURIConverter;
        if (delegate instanceof AsmlURIConverterImpl) {
            return (AsmlURIConverterImpl)delegate;
        }
        switch (ExecutionEnvironment.getExecutionEnvironment()) {
            case SoftwareBuild:
                asmlURIConverter = new SoftwareBuildURIConverter(delegate);
                break;
            case Eclipse:
                asmlURIConverter = new EclipseURIConverter(delegate);
                break;
            // Default and any unrecognized value both fall back to DefaultURIConverter.
            case Default:
            default:
                asmlURIConverter = new DefaultURIConverter(delegate);
                break;
        }
        // The new wrapper already holds the old converter as its delegate, so I/O still reaches it
        // after the swap.
        aResourceSet.setURIConverter(asmlURIConverter);
        LoggerFactory.getLogger(AsmlURIConverterImpl.class).debug("Replaced URIConverter of {}", aResourceSet);
        return asmlURIConverter;
    }

    /**
     * Protected constructor.
     * 
     * @param aDelegate The real {@link URIConverter} to delegate to.
     */
    protected AsmlURIConverterImpl(final URIConverter aDelegate) {
        itsDelegate = aDelegate;
    }

    private URIConverter getDelegate() {
        return itsDelegate;
    }

    /**
     * With aOverwrite false an existing map entry wins, so only the first call sets each root; an
     * asml URI is skipped because no root can be taken from it.
     */
    synchronized void initializeModelRepositoryContext(final URI aResourceURI, final boolean aOverwrite) {
        if (AsmlURIUtil.isAsmlUri(aResourceURI)) {
            return;
        }

        if (aOverwrite || !getURIMap().containsKey(AsmlURIUtil.ASML_ROOT_PREFIX)) {
            // A null root from the subclass leaves any existing root entry untouched.
            final URI repositoryRoot = getModelRepositoryRoot(aResourceURI);
            if (repositoryRoot != null) {
                setAsmlModelRepositoryRoot(repositoryRoot);
            }
        }

        if (aOverwrite || !getURIMap().containsKey(AsmlURIUtil.ASML_RELATIVE_PREFIX)) {
            URI relativeRoot = aResourceURI;
            // A resource URI is turned into its folder, e.g. file:/repo/models/a.xmi becomes
            // file:/repo/models, and the setter then adds the slash; a URI that already ends in a
            // separator is kept as it is.
            if (!relativeRoot.hasTrailingPathSeparator()) {
                relativeRoot = relativeRoot.trimSegments(1);
            }
            setAsmlModelRepositoryRelativeRoot(relativeRoot);
        }
    }

    void setAsmlModelRepositoryRoot(final URI aRootURI) {
        // Adding an empty segment gives the trailing separator, e.g. file:/repo becomes
        // file:/repo/, so that the key "/" and its value are both folder prefixes.
        final URI realRootURI = aRootURI.hasTrailingPathSeparator() ? aRootURI : aRootURI.appendSegment("");
        LOGGER.debug("Initialized model-repository root: {}", realRootURI);
        getURIMap().put(AsmlURIUtil.ASML_ROOT_PREFIX, realRootURI);
    }

    @Deprecated
    void setAsmlModelRepositoryRelativeRoot(final URI aRelativeRootURI) {
        final URI realRelativeRootURI = aRelativeRootURI.hasTrailingPathSeparator() ? aRelativeRootURI
                : aRelativeRootURI.appendSegment("");
        LOGGER.debug("Initialized relative root: {}", realRelativeRootURI);
        getURIMap().put(AsmlURIUtil.ASML_RELATIVE_PREFIX, realRelativeRootURI);
    }

    /**
     * Subclasses derive the repository root from a resource URI; returning null keeps the current
     * root.
     */
    protected abstract URI getModelRepositoryRoot(final URI aResourceURI);

    /**
     * Subclasses list the candidate locations for an asml URI that has no query or fragment;
     * normalize takes the first candidate that exists.
     */
    protected abstract Iterable<URI> resolveAsmlURI(final URI aURI);

    @Override
    public synchronized URI normalize(final URI aURI) {
        /*
         * Map the URI without query and fragment; non-ASML results are handled by the delegate.
         */
        final String fragment = aURI.fragment();
        final String query = aURI.query();
        // Query and fragment are removed before the map lookup, so map keys and the cache entry
        // written below do not depend on them; both are put back on the result.
        final URI trimmedURI = aURI.trimQuery().trimFragment();
        final URI result = getURI(trimmedURI).appendQuery(query).appendFragment(fragment);
        // Results that are not asml, including URIs the map rewrote away from asml, are finished
        // by the delegate's own normalization.
        if (!AsmlURIUtil.isAsmlUri(result)) {
            return getDelegate().normalize(result);
        }

        // Resolve ASML URI!
        LOGGER.debug("Resolving ASML URI: {}", trimmedURI);
        for (final URI resolveURI : resolveAsmlURI(trimmedURI)) {
            // Each candidate goes through the delegate's normalization, so its URI map rules apply
            // before the existence check.
            final URI resolvedURI = getDelegate().normalize(resolveURI);
            LOGGER.debug("- trying: {} - {}", resolveURI, resolvedURI);
            // Calling exists on the delegate directly avoids running this converter's normalize
            // again on the candidate.
            if (getDelegate().exists(resolvedURI, null)) {
                // Caches the hit in the shared map, so the next normalize of the same asml URI is
                // mapped straight to a location that is not asml and skips the search.
                getURIMap().put(trimmedURI, resolvedURI);
                LOGGER.debug("- found: {}", resolvedURI);
                return resolvedURI.appendQuery(query).appendFragment(fragment);
            }
        }
        LOGGER.debug("Asml URI not found: {}", trimmedURI);
        // Reached when no candidate exists, or when none are given. normalize cannot throw a
        // checked exception, so the IOException is wrapped; Persistor.loadResource unwraps it.
        throw new WrappedException(new IOException("Asml URI not found: " + trimmedURI));
    }

    private URI getURI(final URI aUri) {
        final Map<URI, URI> uriMap = getURIMap();
        // The registry's own lookup also applies prefix entries such as the root keys; the
        // plain-map fallback below handles exact keys only.
        if (uriMap instanceof ExtensibleURIConverterImpl.URIMap) {
            return ((ExtensibleURIConverterImpl.URIMap)uriMap).getURI(aUri);
        }

        // Don't expect this.
        LOGGER.warn("Expected URI map to be instance of {}, but is {}", ExtensibleURIConverterImpl.URIMap.class,
                uriMap.getClass());
        if (uriMap.containsKey(aUri)) {
            return uriMap.get(aUri);
        }
        return aUri;
    }

    /**
     * Shared with the delegate, so the roots and the cached asml resolutions are visible to it as
     * well.
     */
    @Override
    public Map<URI, URI> getURIMap() {
        return getDelegate().getURIMap();
    }


    @Override
    public EList<URIHandler> getURIHandlers() {
        return getDelegate().getURIHandlers();
    }

    @Override
    public URIHandler getURIHandler(final URI uri) {
        return getDelegate().getURIHandler(uri);
    }

    @Override
    public EList<ContentHandler> getContentHandlers() {
        return getDelegate().getContentHandlers();
    }

    /**
     * Every I/O method normalizes first, so an asml URI reaches the delegate as a concrete
     * location, and one that cannot be resolved surfaces as a WrappedException.
     */
    @Override
    public InputStream createInputStream(final URI uri) throws IOException {
        return getDelegate().createInputStream(normalize(uri));
    }

    @Override
    public InputStream createInputStream(final URI uri, final Map<?, ?> options) throws IOException {
        return getDelegate().createInputStream(normalize(uri), options);
    }

    @Override
    public OutputStream createOutputStream(final URI uri) throws IOException {
        return getDelegate().createOutputStream(normalize(uri));
    }

    @Override
    public OutputStream createOutputStream(final URI uri, final Map<?, ?> options) throws IOException {
        return getDelegate().createOutputStream(normalize(uri), options);
    }

    @Override
    public void delete(final URI uri, final Map<?, ?> options) throws IOException {
        getDelegate().delete(normalize(uri), options);
    }

    @Override
    public Map<String, ?> contentDescription(final URI uri, final Map<?, ?> options) throws IOException {
        return getDelegate().contentDescription(normalize(uri), options);
    }

    /**
     * For an asml URI with no existing candidate, normalize throws, so this call does not return
     * false.
     */
    @Override
    public boolean exists(final URI uri, final Map<?, ?> options) {
        return getDelegate().exists(normalize(uri), options);
    }

    @Override
    public Map<String, ?> getAttributes(final URI uri, final Map<?, ?> options) {
        return getDelegate().getAttributes(normalize(uri), options);
    }

    @Override
    public void setAttributes(final URI uri, final Map<String, ?> attributes, final Map<?, ?> options) throws IOException {
        getDelegate().setAttributes(normalize(uri), attributes, options);
    }
}
