/*
 * These tests check round trips through Persistor: several roots or one root per file, loading
 * them back, unloading, seeded ids, and how load failures surface. Each test saves with one
 * factory and loads with a second one, so every load reads the file instead of reusing resources
 * already in memory.
 */
package asml.generics.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static asml.generics.persistence.TestModels.fileURI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistorTest {

    @TempDir
    Path tmp;

    @Test
    void savesAndLoadsXmiModels() throws IOException {
        final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
        persistor.saveAll(List.of(TestModels.createPackage("a", "A"), TestModels.createPackage("b", "B")), fileURI(tmp, "all.xmi"));
        persistor.save(TestModels.createPackage("c", "C"), fileURI(tmp, "one.xmi"));

        final PersistorFactory factory = TestModels.createFactory();
        final Persistor<EPackage> loader = factory.getPersistor();
        // loadAll returns the roots in file order, so the second root is package b.
        final List<EObject> all = loader.loadAll(fileURI(tmp, "all.xmi"));
        assertEquals(2, all.size());
        assertTrue(EcoreUtil.equals(TestModels.createPackage("b", "B"), all.get(1)));
        assertTrue(EcoreUtil.equals(TestModels.createPackage("c", "C"), loader.loadOne(fileURI(tmp, "one.xmi"))));

        // unloadAll is checked against every resource the factory's resource set holds, including
        // both files loaded above.
        loader.unloadAll();
        for (final Resource resource : factory.getResourceSet().getResources()) {
            assertFalse(resource.isLoaded());
        }
    }

    @Test
    void sameSeedGivesSameIds() throws IOException {
        final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
        // Two saves with the same seed, 42, are expected to give byte-identical files whose ids
        // are written as xmi:id values starting with an underscore.
        persistor.save(TestModels.createPackage("p", "C"), fileURI(tmp, "a.xmi"), 42L, false);
        persistor.save(TestModels.createPackage("p", "C"), fileURI(tmp, "b.xmi"), 42L, false);

        final byte[] saved = Files.readAllBytes(tmp.resolve("a.xmi"));
        assertTrue(new String(saved).contains("xmi:id=\"_"));
        assertArrayEquals(saved, Files.readAllBytes(tmp.resolve("b.xmi")));
    }

    @Test
    void loadErrorsAreIOExceptions() throws IOException {
        final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
        persistor.saveAll(List.of(TestModels.createPackage("a", "A"), TestModels.createPackage("b", "B")), fileURI(tmp, "two.xmi"));

        final Persistor<EPackage> loader = TestModels.createFactory().getPersistor();
        // loadOne wants exactly one root. The file with two roots fails with a ResourceIOException
        // whose message gives the actual count, 2.
        final ResourceIOException twoRoots = assertThrows(ResourceIOException.class, () -> loader.loadOne(fileURI(tmp, "two.xmi")));
        assertTrue(twoRoots.getMessage().contains("actual number: 2"), twoRoots.getMessage());
        // A file that does not exist must also surface as an IOException.
        assertThrows(IOException.class, () -> loader.loadOne(fileURI(tmp, "missing.xmi")));
    }

}
