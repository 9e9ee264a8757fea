/*
 * These tests cover how asml URIs resolve against a root, how references are written when saved,
 * and how asml URIs are validated and built. In the first test, each round saves an app that
 * points at asml:/lib.xmi and a lib at one of three places. It then loads the app with a fresh
 * factory and checks which lib file the supertype came from.
 */
package asml.generics.persistence;

import static asml.generics.persistence.TestModels.fileURI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsmlURITest {

    @TempDir
    Path tmp;

    @Test
    void resolvesAsmlURIsInThePlainEnvironment() throws IOException {
        // Each round writes app.xmi again. Its lib is deleted at the end of the round, so a lib
        // left over from an earlier round cannot answer the lookup.
        for (final String libPath : new String[] {"models/lib.xmi", "xifs/lib.xmi", "m/lib.xmi"}) {
            final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
            persistor.save(TestModels.createApp("asml:/lib.xmi"), fileURI(tmp, "m/app.xmi"));
            persistor.save(TestModels.createPackage("lib", "Base"), fileURI(tmp, libPath));

            final PersistorFactory factory = TestModels.createFactory();
            // For m/lib.xmi no root is set; detecting it from app's own location is expected to
            // find the lib beside the app. The other two paths are found under a root set to tmp.
            if (libPath.startsWith("m/")) {
                factory.detectAsmlRootURI(fileURI(tmp, "m/app.xmi"));
            } else {
                factory.setAsmlRootURI(URI.createFileURI(tmp.toString()));
            }
            final EPackage app = factory.<EPackage>getPersistor().loadOne(fileURI(tmp, "m/app.xmi"));
            assertEquals(fileURI(tmp, libPath), TestModels.superTypeFile(factory, app));
            Files.delete(tmp.resolve(libPath));
        }

        // By this point every lib copy has been deleted, so the asml URI has nothing to resolve
        // to.
        final PersistorFactory factory = TestModels.createFactory();
        factory.setAsmlRootURI(URI.createFileURI(tmp.toString()));
        final IOException notFound = assertThrows(IOException.class,
                () -> factory.getPersistor().loadOne(URI.createURI("asml:/lib.xmi")));
        assertTrue(notFound.getMessage().contains("Asml URI not found"), notFound.getMessage());
    }

    @Test
    void writesAsmlURIsForRelativeResources() throws IOException {
        // A path relative to the working directory makes the saved resource URIs relative, and
        // this is the case the flag applies to.
        final Path relative = Paths.get("").toAbsolutePath().relativize(tmp);
        try {
            for (final boolean deresolveToAsml : new boolean[] {true, false}) {
                // The flag is static and shared by every handler. The finally block puts it back
                // to false so later tests see the default.
                AsmlURIHandler.DERESOLVE_TO_ASML_URI = deresolveToAsml;
                final EPackage lib = TestModels.createPackage("lib", "Base");
                final EPackage app = TestModels.createPackage("app", "Derived");
                TestModels.getClass(app).getESuperTypes().add(TestModels.getClass(lib));
                final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
                persistor.save(lib, fileURI(relative, "models/lib.xmi"));
                persistor.save(app, fileURI(relative, "app.xmi"));

                final String saved = Files.readString(tmp.resolve("app.xmi"));
                // With the flag on, the reference is written as asml:/lib.xmi; with it off, it
                // keeps the relative path models/lib.xmi.
                final String expected = deresolveToAsml ? "href=\"asml:/lib.xmi#" : "href=\"models/lib.xmi#";
                assertTrue(saved.contains(expected), saved);
            }
        } finally {
            AsmlURIHandler.DERESOLVE_TO_ASML_URI = false;
        }
    }

    @Test
    void asmlURIsKeepOnlyTheLastSegment() {
        // The folders a/b are dropped, while the query q and fragment f are kept.
        assertEquals(URI.createURI("asml:/lib.xmi?q#f"), AsmlURIUtil.validateAsmlURI(URI.createURI("asml:/a/b/lib.xmi?q#f")));
        assertThrows(IllegalArgumentException.class, () -> AsmlURIUtil.createAsmlURI(URI.createURI("file:/a/lib.xmi")));
    }

}
