package asml.generics.persistence;

import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Models and a {@link PersistorFactory} wired as a caller wires them.
 */
final class TestModels {

    private TestModels() {}

    static URI fileURI(final Path aFolder, final String aPath) {
        return URI.createFileURI(aFolder.resolve(aPath).toString());
    }

    static PersistorFactory createFactory() {
        final PersistorFactory factory = new PersistorFactory();
        final Resource.Factory.Registry registry = factory.getResourceSet().getResourceFactoryRegistry();
        registry.getExtensionToFactoryMap().put("xmi", new RealXMIResourceFactory());
        registry.getExtensionToFactoryMap().put("bin", new AsmlBinaryResourceFactoryImpl());
        return factory;
    }

    /** A package with one class of the given name. */
    static EPackage createPackage(final String aName, final String aClassName) {
        final EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
        ePackage.setName(aName);
        final EClass eClass = EcoreFactory.eINSTANCE.createEClass();
        eClass.setName(aClassName);
        ePackage.getEClassifiers().add(eClass);
        return ePackage;
    }

    /** A package "app" whose class "Derived" has the class "Base" at the given asml URI as supertype. */
    static EPackage createApp(final String aAsmlURI) {
        final EPackage app = createPackage("app", "Derived");
        final EClass base = EcoreFactory.eINSTANCE.createEClass();
        ((InternalEObject)base).eSetProxyURI(URI.createURI(aAsmlURI + "#//Base"));
        getClass(app).getESuperTypes().add(base);
        return app;
    }

    static EClass getClass(final EPackage aPackage) {
        return (EClass)aPackage.getEClassifiers().get(0);
    }

    /** The file that holds the resolved supertype of the loaded app's class. */
    static URI superTypeFile(final PersistorFactory aFactory, final EPackage aApp) {
        final EClass superType = getClass(aApp).getESuperTypes().get(0);
        return aFactory.getResourceSet().getURIConverter().normalize(superType.eResource().getURI());
    }

}
