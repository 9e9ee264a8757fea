/*
 * Creates a RealXMIResource for each requested URI, so resources built through this factory get
 * that class's preset load and save options.
 */
package asml.generics.persistence;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * Factory for {@link RealXMIResource} implementations.
 */
public class RealXMIResourceFactory extends XMIResourceFactoryImpl {

	/** {@inheritDoc} */
	@Override
	public Resource createResource(URI aUri) {
		// The RealXMIResource constructor is package-private, so code outside this package creates
		// these resources through this factory.
		return new RealXMIResource(aUri);
	}

}
