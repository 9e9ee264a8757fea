package asml.generics.persistence;

import org.eclipse.emf.common.util.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsmlURIUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsmlURIUtil.class);

    private static final String ASML_SCHEME = "asml";

    /**
     * The root URI, {@code /}.
     */
    public static final URI ASML_ROOT_URI = URI.createURI("/");

    /**
     * The URI map key of the root URI of the repository.
     */
    static final URI ASML_ROOT_PREFIX = URI.createURI("/");
    
    /**
     * The relative URI, {@code .}.
     */
    @Deprecated
    public static final URI ASML_RELATIVE_URI = URI.createURI(".");

    /**
     * The URI map key of the relative root.
     */
    @Deprecated
    static final URI ASML_RELATIVE_PREFIX = URI.createURI("./");

    /**
     * The ASML URI prefix, equals to {@link #ASML_SCHEME} + {@code ':'} + {@link #ASML_ROOT_URI}; e.g. "{@code
     * asml:/}".
     */
    public static final URI ASML_URI_PREFIX = URI.createURI(ASML_SCHEME + ":" + ASML_ROOT_URI);

    private AsmlURIUtil() {}

    /**
     * @param aUri {@link URI} to investigate
     * @return {@code true} iff the scheme of the given {@link URI} equals {@link #ASML_SCHEME}, case-insensitive.
     */
    public static boolean isAsmlUri(final URI aUri) {
        if (aUri.scheme() == null) {
            return false;
        }
        return aUri.scheme().toLowerCase().equals(ASML_SCHEME);
    }

    /**
     * Validate the given ASML uri. If the given {@link URI} triggers {@link #isAsmlUri(URI)} and has more than one
     * segment, reassemble the uri to get rid of its path. E.g. {@code asml:/foo/bar?query#fragment ->
     * asml:/bar?query#fragment}.
     * 
     * @param aAsmlURI The URI to validate. If reassembled, {@link URI#lastSegment()} becomes its only segment; the
     *            {@link URI#query()} and {@link URI#fragment()} parts are copied to the reassembled {@link URI}.
     * @return The URI as-is or reassembled with validated path.
     */
    public static URI validateAsmlURI(final URI aAsmlURI) {
        if (isAsmlUri(aAsmlURI) && aAsmlURI.segmentCount() > 1) {
            final URI validatedAsmlURI = createAsmlURI(aAsmlURI.lastSegment(), aAsmlURI.query(), aAsmlURI.fragment());
            LOGGER.debug("Validated ASML URI: {} - {}", aAsmlURI, validatedAsmlURI);
            return validatedAsmlURI;
        }
        return aAsmlURI;
    }

    /**
     * Turn the given {@link URI#isRelative() relative} {@link URI} into an ASML {@link URI}, keeping its
     * {@link URI#lastSegment()}, {@link URI#query()} and {@link URI#fragment()}.
     * 
     * @param aRelativeURI The {@link URI} to convert. It must be {@link URI#isRelative() relative}.
     * @return The asml-{@link URI} with it's {@link URI#scheme()} set to {@link #ASML_SCHEME}.
     * @throws IllegalArgumentException if the given URI is {@code null} or not relative.
     */
    public static URI createAsmlURI(final URI aRelativeURI) {
        if (aRelativeURI == null || !aRelativeURI.isRelative()) {
            throw new IllegalArgumentException("Not a relative URI: " + aRelativeURI);
        }
        return createAsmlURI(aRelativeURI.lastSegment(), aRelativeURI.query(), aRelativeURI.fragment());
    }

    /**
     * Create a generic ASML URI with the given {@link URI#lastSegment()}.
     * 
     * @param segment The single segment of the URI.
     * @return The ASML URI.
     * @see #createAsmlURI(String, String, String)
     */
    public static URI createAsmlURI(final String segment) {
        return createAsmlURI(segment, null, null);
    }

    /**
     * Create a generic ASML URI with the given path {@link URI#lastSegment()}, {@link URI#query()} and {@link URI#fragment()}.
     * 
     * @param segment The single segment of the URI.
     * @param query The query part of the URI.
     * @param fragment The fragment part of the URI.
     * @return The ASML URI.
     */
    public static URI createAsmlURI(final String segment, final String query, final String fragment) {
        return URI.createHierarchicalURI(ASML_SCHEME, null, null, new String[] {
            segment
        }, query, fragment);
    }

    /**
     * Append the segments to the given {@link URI}.
     * 
     * @param aBase The base {@link URI}, may be the {@link #ASML_URI_PREFIX} prefix.
     * @param aSegments The segments to append.
     * @return The base URI with all segments appended.
     * @see URI#appendSegments(String[])
     */
    public static URI appendSegments(final URI aBase, final String... aSegments) {
        return aBase.appendSegments(aSegments);
    }

}
