/*
 * These tests check that .bin models, saved through the factory that TestModels registers, are
 * encrypted and can be read back only with the matching key. They also check that one cipher reads
 * files written with either DES or AES.
 */
package asml.generics.persistence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import asml.generics.persistence.keyprovider.KeyProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.AESCipherImpl;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.resource.impl.DESCipherImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryResourceTest {

    private static final byte[] EMF_HEADER = {(byte)0x89, 'e', 'm', 'f'};

    @TempDir
    Path tmp;

    @Test
    void savesEncryptedAndLoadsOnlyWithItsKey() throws Exception {
        final URI uri = TestModels.fileURI(tmp, "m.bin");
        TestModels.createFactory().<EPackage>getPersistor().save(TestModels.createPackage("p", "C"), uri);

        final byte[] saved = Files.readAllBytes(tmp.resolve("m.bin"));
        // The encrypted bytes should contain neither XML text nor EMF_HEADER as their first four
        // bytes.
        assertFalse(new String(saved).contains("<?xml"));
        assertFalse(Arrays.equals(EMF_HEADER, Arrays.copyOf(saved, 4)));
        assertTrue(EcoreUtil.equals(TestModels.createPackage("p", "C"),
                TestModels.createFactory().getPersistor().loadOne(uri)));

        // The key is static state. It is set back to null in finally so it does not leak into
        // other loads in the same JVM.
        AsmlBinaryResourceImpl.setKey("anotherKey");
        try {
            // Any exception is accepted, because a wrong key can fail anywhere in decoding.
            assertThrows(Exception.class, () -> TestModels.createFactory().getPersistor().loadOne(uri));
        } finally {
            AsmlBinaryResourceImpl.setKey(null);
        }
    }

    @Test
    void desOrAesCipherReadsBothEncryptions() throws Exception {
        // Each cipher is built from its KeyProvider key. Each file is written by a plain
        // BinaryResourceImpl and then read with DESorAESCipherImpl, which has to recognise both
        // formats.
        final URIConverter.Cipher[] ciphers = {new DESCipherImpl(KeyProvider.getKey()), new AESCipherImpl(KeyProvider.getAESKey())};
        for (final URIConverter.Cipher cipher : ciphers) {
            // The file is named after the cipher class, so the DES and AES runs write separate
            // files.
            final URI uri = TestModels.fileURI(tmp, cipher.getClass().getSimpleName() + ".bin");
            final Resource saved = new BinaryResourceImpl(uri);
            saved.getContents().add(TestModels.createPackage("p", "C"));
            saved.save(Map.of(Resource.OPTION_CIPHER, cipher));

            final Resource loaded = new BinaryResourceImpl(uri);
            loaded.load(Map.of(Resource.OPTION_CIPHER, new DESorAESCipherImpl()));
            assertTrue(EcoreUtil.equals(TestModels.createPackage("p", "C"), loaded.getContents().get(0)), uri.toString());
        }
    }

}
