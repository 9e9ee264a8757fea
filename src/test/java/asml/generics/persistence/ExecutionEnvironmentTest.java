/*
 * These tests check that the root used for asml URIs follows the environment. Under SoftwareBuild
 * it is found from the model's path, as a lib under src/com/int/ddf serves an app under
 * src/com/app. Under Eclipse it comes from project P, with the lib under Library/PGWB_Models. A
 * model outside that layout gets no root entry. The Eclipse test also checks that saving a model
 * first saves a changed model it refers to, and that binary files work under platform URIs.
 */
package asml.generics.persistence;

import static asml.generics.persistence.TestModels.fileURI;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

/**
 * The software build and the Eclipse host can't run here: Mockito's {@code mockStatic} stands in for them. Only
 * {@link ExecutionEnvironment#getExecutionEnvironment()} is stubbed, and under Eclipse
 * {@link ResourcesPlugin#getWorkspace()} gives a mocked workspace whose root finds project "P", which EMF's platform
 * resource map maps to a temporary folder.
 */
class ExecutionEnvironmentTest {

    @TempDir
    Path tmp;

    /**
     * The returned static mock stays active on this thread until it is closed. For that reason
     * every caller opens it in try-with-resources.
     */
    private static MockedStatic<ExecutionEnvironment> mockEnvironment(final ExecutionEnvironment aEnvironment) {
        final MockedStatic<ExecutionEnvironment> environment = mockStatic(ExecutionEnvironment.class, CALLS_REAL_METHODS);
        environment.when(ExecutionEnvironment::getExecutionEnvironment).thenReturn(aEnvironment);
        return environment;
    }

    @Test
    void softwareBuildFindsTheRootAboveCom() throws IOException {
        // Inside this block, every call to getExecutionEnvironment returns SoftwareBuild.
        try (MockedStatic<ExecutionEnvironment> environment = mockEnvironment(ExecutionEnvironment.SoftwareBuild)) {
            // The models are saved with one factory and loaded with another. The loading resource
            // set starts empty and has to resolve the asml proxy on its own.
            final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
            persistor.save(TestModels.createApp("asml:/lib.xmi"), fileURI(tmp, "src/com/app/app.xmi"));
            persistor.save(TestModels.createPackage("lib", "Base"), fileURI(tmp, "src/com/int/ddf/lib.xmi"));

            final PersistorFactory factory = TestModels.createFactory();
            final EPackage app = factory.<EPackage>getPersistor().loadOne(fileURI(tmp, "src/com/app/app.xmi"));
            // No root was set on this factory, so the lib can only have been found by deriving the
            // root from the app's path.
            assertEquals(fileURI(tmp, "src/com/int/ddf/lib.xmi"), TestModels.superTypeFile(factory, app));

            // other/lib.xmi has no com folder above it. After loading it, the URI map of a fresh
            // factory should hold no ASML_ROOT_PREFIX key.
            final PersistorFactory outside = TestModels.createFactory();
            persistor.save(TestModels.createPackage("lib", "Base"), fileURI(tmp, "other/lib.xmi"));
            outside.getPersistor().loadOne(fileURI(tmp, "other/lib.xmi"));
            assertFalse(outside.getResourceSet().getURIConverter().getURIMap().containsKey(AsmlURIUtil.ASML_ROOT_PREFIX));
        }
    }

    @Test
    void eclipseFindsTheRootOfTheProject() throws Exception {
        // These mocks form the chain the code under test walks. The root finds a resource for any
        // path, that resource belongs to project P, and P reports every nature.
        final IProject project = mock(IProject.class);
        when(project.getName()).thenReturn("P");
        when(project.hasNature(any())).thenReturn(true);
        final IResource resource = mock(IResource.class);
        when(resource.getProject()).thenReturn(project);
        final IWorkspaceRoot root = mock(IWorkspaceRoot.class);
        when(root.findMember(any(IPath.class))).thenReturn(resource);
        final IWorkspace workspace = mock(IWorkspace.class);
        when(workspace.getRoot()).thenReturn(root);
        // The platform resource map is global. Mapping P to tmp, with a trailing slash, makes
        // platform:/resource/P/... normalize to files under tmp. The finally block removes the
        // entry again.
        EcorePlugin.getPlatformResourceMap().put("P", URI.createFileURI(tmp + "/"));
        try (MockedStatic<ExecutionEnvironment> environment = mockEnvironment(ExecutionEnvironment.Eclipse);
                MockedStatic<ResourcesPlugin> plugin = mockStatic(ResourcesPlugin.class)) {
            plugin.when(ResourcesPlugin::getWorkspace).thenReturn(workspace);
            final URI libURI = URI.createPlatformResourceURI("P/Library/PGWB_Models/lib.xmi", true);
            final URI appURI = URI.createPlatformResourceURI("P/m/app.xmi", true);
            final Persistor<EPackage> persistor = TestModels.createFactory().getPersistor();
            persistor.save(TestModels.createApp("asml:/lib.xmi"), appURI);
            persistor.save(TestModels.createPackage("lib", "Base"), libURI);

            final PersistorFactory factory = TestModels.createFactory();
            final EPackage app = factory.<EPackage>getPersistor().loadOne(appURI);
            // libURI is a platform URI and superTypeFile gives a normalized one, so both sides are
            // normalized before they are compared.
            assertEquals(factory.getResourceSet().getURIConverter().normalize(libURI), TestModels.superTypeFile(factory, app));

            // Saving app saves the changed lib it refers to first, also when lib refers back to app.
            final EClass base = TestModels.getClass(app).getESuperTypes().get(0);
            // The name change and the annotation are both made on lib's Base, reached through
            // app's resolved supertype. The annotation's reference back to Derived creates a cycle
            // between the two files.
            base.setName("Changed");
            base.getEAnnotations().add(EcoreFactory.eINSTANCE.createEAnnotation());
            base.getEAnnotations().get(0).getReferences().add(TestModels.getClass(app));
            factory.getPersistor().save(app, appURI);
            // A fresh factory reads lib from disk. This proves the save of app also wrote the
            // changed lib, rather than the change only sitting in memory.
            final EPackage lib = TestModels.createFactory().<EPackage>getPersistor().loadOne(libURI);
            assertEquals("Changed", TestModels.getClass(lib).getName());

            // A binary copy saved and loaded under a platform URI, still with the mocked Eclipse
            // environment.
            final URI binURI = URI.createPlatformResourceURI("P/m/lib.bin", true);
            persistor.save(TestModels.createPackage("lib", "Base"), binURI);
            assertTrue(EcoreUtil.equals(TestModels.createPackage("lib", "Base"),
                    TestModels.createFactory().getPersistor().loadOne(binURI)));
        } finally {
            EcorePlugin.getPlatformResourceMap().remove("P");
        }
    }

}
