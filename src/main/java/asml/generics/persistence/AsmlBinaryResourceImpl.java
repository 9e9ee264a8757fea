/*
 * Sets up a resource, built on RealXMIResource, to read and write EMF binary format version 1.1,
 * with enumerators stored in binary and proxies stored as attributes, and with every stream passed
 * through a cipher. The key comes from a static cache that is filled lazily from KeyProvider
 * unless setKey ran first. Loading inside a running Eclipse uses a cipher that accepts DES or AES
 * input; elsewhere it uses DES only. Saving always writes DES.
 */
package asml.generics.persistence;

import asml.generics.persistence.keyprovider.KeyProvider;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.resource.impl.DESCipherImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsmlBinaryResourceImpl extends RealXMIResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsmlBinaryResourceImpl.class);

    /**
     * Shared by every instance; stays null until setKey or the first getKey call.
     */
    private static String theirKey;

    /**
     * Reads KeyProvider once and caches the result, so later calls return the cached key even if
     * KeyProvider would now answer differently.
     */
    private static String getKey() {
        if (theirKey == null) {
            theirKey = KeyProvider.getKey();
        }
        return theirKey;
    }

    /**
     * The ciphers are built in init from the key at that moment, so a new key reaches only
     * resources initialized afterwards.
     */
    public static void setKey(String key) {
        theirKey = key;
    }

    AsmlBinaryResourceImpl(URI aUri) {
        super(aUri);
    }

    @Override
    protected void init() {
        super.init();

        // Binary resource has special options!
        getDefaultLoadOptions().put(XMLResource.OPTION_BINARY, Boolean.TRUE);
        getDefaultLoadOptions().put(BinaryResourceImpl.OPTION_VERSION, BinaryResourceImpl.BinaryIO.Version.VERSION_1_1);
        getDefaultLoadOptions().put(BinaryResourceImpl.OPTION_STYLE_BINARY_ENUMERATOR, Boolean.TRUE);
        getDefaultLoadOptions().put(BinaryResourceImpl.OPTION_STYLE_PROXY_ATTRIBUTES, Boolean.TRUE);
        // A failure while building the load cipher is only logged, so init still finishes, but
        // this step then leaves no cipher in the load options.
        try {
            // Inside Eclipse, files may be in either format, so the combined cipher picks DES or
            // AES for each stream; the AES key is requested only on this branch.
            if (ExecutionEnvironment.getExecutionEnvironment() == ExecutionEnvironment.Eclipse) {
                getDefaultLoadOptions().put(Resource.OPTION_CIPHER, new DESorAESCipherImpl(getKey(), KeyProvider.getAESKey()));
            } else {
                getDefaultLoadOptions().put(Resource.OPTION_CIPHER, new DESCipherImpl(getKey()));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to register decryt engine.", e);
        }

        // Save options
        getDefaultSaveOptions().put(XMLResource.OPTION_BINARY, Boolean.TRUE);
        getDefaultSaveOptions().put(BinaryResourceImpl.OPTION_VERSION, BinaryResourceImpl.BinaryIO.Version.VERSION_1_1);
        getDefaultSaveOptions().put(BinaryResourceImpl.OPTION_STYLE_BINARY_ENUMERATOR, Boolean.TRUE);
        getDefaultSaveOptions().put(BinaryResourceImpl.OPTION_STYLE_PROXY_ATTRIBUTES, Boolean.TRUE);
        getDefaultSaveOptions().put(XMLResource.OPTION_FORMATTED, Boolean.FALSE);
        // The save cipher is built outside the try block, so nothing here is caught and logged the
        // way the load cipher is.
        final DESCipherImpl cipherStream = new DESCipherImpl(getKey()) {
            @Override
            public OutputStream encrypt(final OutputStream outputStream) throws Exception {
                // Places an 8192-byte buffer under the encrypting stream, so the underlying stream
                // gets fewer, larger writes.
                return super.encrypt(new BufferedOutputStream(outputStream, 8192));
            }
        };
        getDefaultSaveOptions().put(Resource.OPTION_CIPHER, cipherStream);
    }

}
