package asml.generics.persistence;

import asml.generics.persistence.keyprovider.KeyProvider;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.resource.impl.DESCipherImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsmlBinaryResourceImpl extends RealXMIResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsmlBinaryResourceImpl.class);

    private static String theirKey;

    private static String getKey() {
        if (theirKey == null) {
            theirKey = KeyProvider.getKey();
        }
        return theirKey;
    }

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
        getDefaultLoadOptions().put("BINARY", Boolean.TRUE);
        getDefaultLoadOptions().put("VERSION", BinaryResourceImpl.BinaryIO.Version.VERSION_1_1);
        getDefaultLoadOptions().put("BINARY_ENUMERATOR", Boolean.TRUE);
        getDefaultLoadOptions().put("PROXY_ATTRIBUTES", Boolean.TRUE);
        try {
            if (ExecutionEnvironment.getExecutionEnvironment() == ExecutionEnvironment.Eclipse) {
                getDefaultLoadOptions().put("CIPHER", new DESorAESCipherImpl(getKey(), KeyProvider.getAESKey()));
            } else {
                getDefaultLoadOptions().put("CIPHER", new DESCipherImpl(getKey()));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to register decryt engine.", e);
        }

        // Save options
        getDefaultSaveOptions().put("BINARY", Boolean.TRUE);
        getDefaultSaveOptions().put("VERSION", BinaryResourceImpl.BinaryIO.Version.VERSION_1_1);
        getDefaultSaveOptions().put("BINARY_ENUMERATOR", Boolean.TRUE);
        getDefaultSaveOptions().put("PROXY_ATTRIBUTES", Boolean.TRUE);
        getDefaultSaveOptions().put("FORMATTED", Boolean.FALSE);
        final DESCipherImpl cipherStream = new DESCipherImpl(getKey()) {
            @Override
            public OutputStream encrypt(final OutputStream outputStream) throws Exception {
                return super.encrypt(new BufferedOutputStream(outputStream, 8192));
            }
        };
        getDefaultSaveOptions().put("CIPHER", cipherStream);
    }

}
