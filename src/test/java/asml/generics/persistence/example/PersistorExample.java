/*
 * Builds lib and app in memory, with app's Derived extending lib's Base, and turns on the global
 * asml deresolve flag. One factory saves lib, then app as XMI, then app as binary. Each app copy
 * is then loaded with a fresh factory whose root is the folder, and every class is printed with
 * its supertype and the file that supertype came from. args[0] is required; without it the first
 * line throws ArrayIndexOutOfBoundsException.
 */
package asml.generics.persistence.example;

import asml.generics.persistence.AsmlBinaryResourceFactoryImpl;
import asml.generics.persistence.AsmlURIHandler;
import asml.generics.persistence.Persistor;
import asml.generics.persistence.PersistorFactory;
import asml.generics.persistence.RealXMIResourceFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Saves a library model and a model that refers to it by an asml URI, as XMI and as an encrypted binary copy, then
 * loads both copies against the given folder as model-repository root.
 * 
 * Usage: {@code PersistorExample FOLDER}
 */
public final class PersistorExample {

    private PersistorExample() {}

    public static void main(final String[] args) throws Exception {
        // The path is made absolute so it can be relativized against the working directory below.
        final Path folder = Paths.get(args[0]).toAbsolutePath();
        // Relative resource URIs, so references to them are written as asml URIs.
        final Path relative = Paths.get("").toAbsolutePath().relativize(folder);

        final EPackage lib = EcoreFactory.eINSTANCE.createEPackage();
        lib.setName("lib");
        final EClass baseClass = EcoreFactory.eINSTANCE.createEClass();
        baseClass.setName("Base");
        lib.getEClassifiers().add(baseClass);
        final EPackage app = EcoreFactory.eINSTANCE.createEPackage();
        app.setName("app");
        final EClass derived = EcoreFactory.eINSTANCE.createEClass();
        derived.setName("Derived");
        // Base sits in lib, so saving app writes a cross-file href to Base instead of embedding
        // it.
        derived.getESuperTypes().add(baseClass);
        app.getEClassifiers().add(derived);

        // This static flag applies to the whole JVM and stays on for the rest of the run.
        AsmlURIHandler.DERESOLVE_TO_ASML_URI = true;
        final Persistor<EPackage> persistor = createFactory().getPersistor();
        // lib is saved first. That way Base already sits in a resource with a URI under models/
        // when app's reference to it is written.
        persistor.save(lib, URI.createFileURI(relative.resolve("models/lib.xmi").toString()));
        persistor.save(app, URI.createFileURI(relative.resolve("app.xmi").toString()));
        // The same app is saved a second time. The .bin extension routes this save to
        // AsmlBinaryResourceFactoryImpl.
        persistor.save(app, URI.createFileURI(relative.resolve("app.bin").toString()));

        for (final String name : new String[] {"app.xmi", "app.bin"}) {
            // A fresh factory for each copy keeps the binary load from reusing resources left by
            // the XMI load.
            final PersistorFactory factory = createFactory();
            // With the folder as root, the asml reference in each copy can find models/lib.xmi
            // under it.
            factory.setAsmlRootURI(URI.createFileURI(folder.toString()));
            final EPackage loaded = factory.<EPackage>getPersistor().loadOne(URI.createFileURI(folder.resolve(name).toString()));
            // Every classifier is cast to EClass and its first supertype is read. This holds here
            // because app has only Derived, which has one supertype.
            for (final EClass eClass : loaded.getEClassifiers().stream().map(EClass.class::cast).toList()) {
                final EClass superType = eClass.getESuperTypes().get(0);
                // The resource URI is normalized so toFileString can print a real file path.
                final URI superTypeFile = factory.getResourceSet().getURIConverter().normalize(superType.eResource().getURI());
                System.out.println(name + ": " + eClass.getName() + " extends " + superType.getName() + " from "
                        + superTypeFile.toFileString());
            }
        }
    }

    /**
     * Maps the xmi and bin extensions to their resource factories in this factory's own resource
     * set.
     */
    private static PersistorFactory createFactory() {
        final PersistorFactory factory = new PersistorFactory();
        final Resource.Factory.Registry registry = factory.getResourceSet().getResourceFactoryRegistry();
        registry.getExtensionToFactoryMap().put("xmi", new RealXMIResourceFactory());
        registry.getExtensionToFactoryMap().put("bin", new AsmlBinaryResourceFactoryImpl());
        return factory;
    }

}
