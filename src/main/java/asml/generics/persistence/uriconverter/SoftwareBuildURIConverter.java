/*
 * Supplies build-time rules for two lookups that AsmlURIConverterImpl declares, using only URI
 * path segments and no file system or workspace access. The repository root is cut from the
 * resource URI at its last com or xifs segment. An asml URI yields nine candidate URIs under
 * ASML_ROOT_URI, in the com/int, com/ext and xifs trees. Each candidate keeps the asml URI's last
 * segment.
 */
package asml.generics.persistence.uriconverter;

import asml.generics.persistence.AsmlURIConverterImpl;
import asml.generics.persistence.AsmlURIUtil;

import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * URI converter used during the validation phase of a software build.
 */
public class SoftwareBuildURIConverter extends AsmlURIConverterImpl {

	/** Constructor. */
	public SoftwareBuildURIConverter(URIConverter aDelegate) {
		super(aDelegate);
	}

	/** {@inheritDoc} */
	@Override
	protected URI getModelRepositoryRoot(URI resourceURI) {
		List<String> segments = resourceURI.segmentsList();

		// The repository root is the directory containing the last "com" or
		// "xifs" segment of the path.
		int rootIndex = Math.max(segments.lastIndexOf("com"), segments.lastIndexOf("xifs"));
		// Both lastIndexOf calls give -1 when neither segment is present.
		if (rootIndex < 0) {
			LOGGER.debug("Failed to determine repository root for resource: {}", resourceURI);
			return null;
		}

		// For segments [b, src, com, int, a.xmi], rootIndex is 2 and 5 - 2 = 3 segments are
		// trimmed, leaving /b/src.
		return resourceURI.trimSegments(segments.size() - rootIndex);
	}

	/** {@inheritDoc} */
	@Override
	protected Iterable<URI> resolveAsmlURI(URI asmlURI) {
		return Arrays.asList(AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "com", "int", "ddf", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "com", "int", "inc", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "com", "int", "lib", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "com", "ext", "ddf", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "com", "ext", "inc", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "com", "ext", "lib", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "xifs", "PGWBxBASE", asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "xifs", asmlURI.trimFileExtension().lastSegment(), asmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "xifs", "PGWBxWBGEN", asmlURI.lastSegment()));
	}

}
