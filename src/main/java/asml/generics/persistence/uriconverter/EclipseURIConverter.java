/*
 * Supplies the Eclipse-specific rules for two lookups that AsmlURIConverterImpl declares. A model
 * repository root is the platform resource URI of the workspace project that owns the resource's
 * folder. Non-platform URIs and folders the workspace cannot find give null. An asml URI yields
 * four candidate URIs built from its last segment: two under library folders of ASML_ROOT_URI and
 * two under ASML_RELATIVE_URI.
 */
package asml.generics.persistence.uriconverter;

import asml.generics.persistence.AsmlURIConverterImpl;
import asml.generics.persistence.AsmlURIUtil;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * URI converter used in Eclipse environments.
 */
public class EclipseURIConverter extends AsmlURIConverterImpl {

	/** Constructor. */
	public EclipseURIConverter(URIConverter aDelegate) {
		super(aDelegate);
	}

	/** {@inheritDoc} */
	@Override
	protected URI getModelRepositoryRoot(URI aResourceURI) {
		// Only platform resource URIs have a model repository root, which is
		// defined by the owning project.
		if (!aResourceURI.isPlatformResource()) {
			return null;
		}

		// Determine owning project.
		URI resourceContainerURI = aResourceURI;
		if (!resourceContainerURI.hasTrailingPathSeparator()) {
			// Turns a file URI into its folder URI, e.g. platform:/resource/p/dir/a.xmi becomes
			// platform:/resource/p/dir/; a URI that already ends in a separator is kept as is.
			resourceContainerURI = resourceContainerURI.trimSegments(1).appendSegment("");
		}
		// The true flag decodes escaped characters, so the workspace path is /p/dir/ in plain
		// form.
		Path resourcePath = new Path(resourceContainerURI.toPlatformString(true));
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(resourcePath);
		// findMember gives null when no workspace member exists at that path, for example a folder
		// that was never imported.
		if (resource == null) {
			LOGGER.debug("Failed to determine repository root for resource: {}", aResourceURI);
			return null;
		}

		IProject project = resource.getProject();
		try {
			// A missing nature only logs a warning; the project root is still returned.
			if (!project.hasNature("asml.carm.modelrepository.nature")) {
				LOGGER.warn("Resource is not part of a CARM 2G model repository, validation might fail!");
			}
		} catch (CoreException exception) {
			// If the nature check throws CoreException, the error is logged and the root is still
			// returned.
			LOGGER.error("Failed to determine project nature", exception);
		}

		// For project p this gives platform:/resource/p, with the name encoded.
		return URI.createPlatformResourceURI(project.getName(), true);
	}

	/** {@inheritDoc} */
	@Override
	protected Iterable<URI> resolveAsmlURI(URI aAsmlURI) {
		// Candidates are listed in this order, and each keeps the asml URI's last segment, e.g.
		// a.xmi.
		return Arrays.asList(AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "Library", "PGWB_Models", aAsmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_ROOT_URI, "Library", "PGAPP_Models", aAsmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_RELATIVE_URI, "xifs", aAsmlURI.lastSegment()),
		    AsmlURIUtil.appendSegments(AsmlURIUtil.ASML_RELATIVE_URI, aAsmlURI.lastSegment()));
	}

}
