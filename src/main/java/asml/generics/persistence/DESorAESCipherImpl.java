/*
 * Provides a cipher for EMF resources that reads streams encrypted with either DES or AES but
 * writes only DES. To decrypt, it DES-decrypts the first bytes, compares them with the EMF binary
 * header, rewinds the buffered stream and then decrypts the whole stream with the matching cipher.
 */
package asml.generics.persistence;

import asml.generics.persistence.keyprovider.KeyProvider;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.AESCipherImpl;
import org.eclipse.emf.ecore.resource.impl.DESCipherImpl;

public class DESorAESCipherImpl implements URIConverter.Cipher {
    private static final byte[] EMF_HEADER = new byte[] {
            (byte)0x89,
            'e',
            'm',
            'f'
    };

    private final DESCipherImpl desCipher;

    private final AESCipherImpl aesCipher;

    /**
     * Takes both keys from KeyProvider; the two-argument constructor lets a caller supply them.
     */
    public DESorAESCipherImpl() throws Exception {
        this(KeyProvider.getKey(), KeyProvider.getAESKey());
    }

    public DESorAESCipherImpl(String desKey, String aesKey) throws Exception {
        desCipher = new DESCipherImpl(desKey);
        aesCipher = new AESCipherImpl(aesKey);
    }

    /**
     * Decrypts with DES if the DES-decrypted stream starts with the EMF binary header, else with AES.
     */
    @Override
    public InputStream decrypt(final InputStream inputStream) throws Exception {
        final BufferedInputStream input = new BufferedInputStream(inputStream);
        // The mark lets the probe read below be undone, so the chosen cipher starts from the first
        // encrypted byte.
        input.mark(EMF_HEADER.length);
        final byte[] header = new byte[EMF_HEADER.length];
        desCipher.decrypt(input).read(header);
        input.reset();
        // Only an exact match of all four header bytes selects DES; any other probe result selects
        // AES.
        if (Arrays.equals(EMF_HEADER, header)) {
            return desCipher.decrypt(input);
        }
        return aesCipher.decrypt(input);
    }

    @Override
    public OutputStream encrypt(final OutputStream outputStream) throws Exception {
        // Writing always uses DES, so files saved through this cipher are read back through the
        // DES branch.
        return desCipher.encrypt(outputStream);
    }

    @Override
    public void finish(final InputStream inputStream) throws Exception {
    }

    @Override
    public void finish(final OutputStream outputStream) throws Exception {
        // Closing the output stream ends the write; the input stream needs no cleanup here.
        outputStream.close();
    }

}
