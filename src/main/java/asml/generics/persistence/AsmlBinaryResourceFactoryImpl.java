/*
 * Registers AsmlBinaryResourceImpl as the resource made for every URI, so each resource from this
 * factory gets its encrypted binary defaults.
 */
package asml.generics.persistence;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

public class AsmlBinaryResourceFactoryImpl extends XMIResourceFactoryImpl {

    @Override
    public Resource createResource(final URI uri) {
        return new AsmlBinaryResourceImpl(uri);
    }

}
