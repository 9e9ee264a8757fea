package asml.generics.persistence.uriconverter;

import asml.generics.persistence.AsmlURIConverterImpl;
import asml.generics.persistence.AsmlURIUtil;

import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * URI converter for all resources, independent of whether they are part of a
 * model repository or not.
 */
public class DefaultURIConverter extends AsmlURIConverterImpl {

	/** Constructor. */
	public DefaultURIConverter(URIConverter aDelegate) {
		super(aDelegate);
	}

	/** {@inheritDoc} */
	@Override
	protected URI getModelRepositoryRoot(URI aResourceURI) {
		// No resource ever has a repository root here.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected Iterable<URI> resolveAsmlURI(URI aAsmlURI) {
		// Only the last segment of the asml URI is used, so any folders in it are dropped.
		return Arrays.asList(AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "models", aAsmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "xifs", aAsmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_RELATIVE_URI, aAsmlURI.lastSegment()));
	}

}
