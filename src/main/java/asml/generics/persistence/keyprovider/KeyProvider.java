package asml.generics.persistence.keyprovider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Provides the keys of the encrypted binary models, read from the {@code keys.properties} resource beside this class.
 */
public final class KeyProvider {

    private static final Properties KEYS = loadKeys();

    private KeyProvider() {}

    /**
     * @return The DES key, as taken by {@link org.eclipse.emf.ecore.resource.impl.DESCipherImpl}.
     */
    public static String getKey() {
        return KEYS.getProperty("des.key");
    }

    /**
     * @return The AES password, as taken by {@link org.eclipse.emf.ecore.resource.impl.AESCipherImpl}.
     */
    public static String getAESKey() {
        return KEYS.getProperty("aes.key");
    }

    private static Properties loadKeys() {
        final Properties keys = new Properties();
        try (InputStream input = KeyProvider.class.getResourceAsStream("keys.properties")) {
            keys.load(input);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return keys;
    }

}
