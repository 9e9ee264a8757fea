package asml.generics.persistence;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.URIHandlerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link URIHandlerImpl} subclass supporting the <code>asml</code> {@link URI#scheme() scheme}. By default, all
 * non-asml URIs are delegated to the default handler.
 * 
 * To enable writing of asml-URIs, set {@link #DERESOLVE_TO_ASML_URI} to {@code true}.
 */

public class AsmlURIHandler extends URIHandlerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsmlURIHandler.class);

    /**
     * Set to {@code true} if you want URIs of references to be set to asml-URIs where possible.
     */
    public static boolean DERESOLVE_TO_ASML_URI = false;

    @Override
    public URI resolve(final URI aURI) {
        if (AsmlURIUtil.isAsmlUri(aURI)) {
            return AsmlURIUtil.validateAsmlURI(aURI);
        }
        return super.resolve(aURI);
    }

    @Override
    public URI deresolve(final URI aURI) {
        if (AsmlURIUtil.isAsmlUri(aURI)) {
            return AsmlURIUtil.validateAsmlURI(aURI);
        }
        if (DERESOLVE_TO_ASML_URI && aURI.isRelative()) {
            final URI asmlURI = AsmlURIUtil.createAsmlURI(aURI);
            LOGGER.debug("Deresolved URI: {} -> {}", aURI, asmlURI);
            return asmlURI;
        }
        if (aURI.isFile() && aURI.isRelative() && baseURI.isFile() && baseURI.isRelative()) {
            URI userDirURI = URI.createFileURI(System.getProperty("user.dir"));
            URI resolvedURI = aURI.resolve(userDirURI);
            URI resolvedBaseURI = baseURI.resolve(userDirURI);
            URI deresolvedRelativeURI = resolvedURI.deresolve(resolvedBaseURI, true, true, false);
            LOGGER.debug("Deresolved URI: {} based on {} -> {}", aURI, baseURI, deresolvedRelativeURI);
            return deresolvedRelativeURI;
        }
        return super.deresolve(aURI);
    }
}
