package asml.generics.persistence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.XMLParserPool;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLParserPoolImpl;

/**
 * XML Metadata Interchange resource with preconfigured load and save options.
 * Under Eclipse, resources referred to by this resource are saved before the
 * resource itself.
 */
public class RealXMIResource extends XMIResourceImpl {

	/** Encoding to use when saving an XMI resource. */
	private static final String XMI_ENCODING = "UTF-8";

	/** Parser pool shared between all resources. */
	private static final XMLParserPool PARSER_POOL = new XMLParserPoolImpl();

	/** Per-thread cached lookup table used when saving resources. */
	private static final ThreadLocal<List<Object>> LOOKUP_TABLE = new ThreadLocal<List<Object>>() {
		protected List<Object> initialValue() {
			return new ArrayList<Object>();
		}
	};

	/**
	 * Name-to-feature map for resource reading. This map is added to the
	 * options map and re-used between resources of the same thread.
	 */
	private static final ThreadLocal<Map<Object, Object>> NAME_TO_FEATURE_MAP = new ThreadLocal<Map<Object, Object>>() {
		protected Map<Object, Object> initialValue() {
			return new HashMap<Object, Object>();
		}
	};

	/** Random source used to generate identifiers for attached objects. */
	private Random itsWheel;

	/** True while this resource saves the resources it refers to. */
	private boolean itsSavingReferred;

	/**
	 * Constructor.
	 *
	 * @param aUri
	 *          initializes the resource uri
	 */
	RealXMIResource(URI aUri) {
		super(aUri);
	}

	/**
	 * @see org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl#init
	 */
	@Override
	protected void init() {
		super.init();
		// Insertion-ordered maps, so object-to-ID and ID-to-object iteration follows the order in
		// which IDs were assigned.
		this.eObjectToIDMap = new LinkedHashMap<EObject, String>();
		this.intrinsicIDToEObjectMap = new LinkedHashMap<String, EObject>();

		// XMI Resource Loading.
		AsmlURIHandler handler = new AsmlURIHandler();
		Map<Object, Object> loadOptions = getDefaultLoadOptions();
		loadOptions.put(XMLResource.OPTION_DEFER_ATTACHMENT, Boolean.TRUE);
		loadOptions.put(XMLResource.OPTION_DEFER_IDREF_RESOLUTION, Boolean.TRUE);
		loadOptions.put(XMLResource.OPTION_USE_DEPRECATED_METHODS, Boolean.FALSE);
		// The parser pool is shared by every resource on every thread.
		loadOptions.put(XMLResource.OPTION_USE_PARSER_POOL, PARSER_POOL);
		// This captures the map of the thread that runs init(). A later load from another thread
		// still uses that same map, shared with all resources created on the initializing thread.
		loadOptions.put(XMLResource.OPTION_USE_XML_NAME_TO_FEATURE_MAP, NAME_TO_FEATURE_MAP.get());
		loadOptions.put(XMLResource.OPTION_URI_HANDLER, handler);

		// XMI Resource Saving.
		Map<Object, Object> saveOptions = getDefaultSaveOptions();
		saveOptions.put(XMLResource.OPTION_CONFIGURATION_CACHE, true);
		// As with the name-to-feature map, this captures the initializing thread's table.
		saveOptions.put(XMLResource.OPTION_USE_CACHED_LOOKUP_TABLE, LOOKUP_TABLE.get());
		saveOptions.put(XMLResource.OPTION_URI_HANDLER, handler);
		saveOptions.put(XMLResource.OPTION_KEEP_DEFAULT_CONTENT, Boolean.TRUE);
		saveOptions.put(XMLResource.OPTION_DECLARE_XML, Boolean.TRUE);
		saveOptions.put(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_RECORD);
		saveOptions.put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
		saveOptions.put(XMIResource.OPTION_USE_XMI_TYPE, Boolean.TRUE);
		saveOptions.put(XMLResource.OPTION_SAVE_TYPE_INFORMATION, Boolean.TRUE);
		saveOptions.put(XMLResource.OPTION_SKIP_ESCAPE_URI, Boolean.FALSE);
		saveOptions.put(XMLResource.OPTION_ENCODING, XMI_ENCODING);
		// Keeps the resource's own encoding equal to the save option.
		this.setEncoding(XMI_ENCODING);
	}

	/** {@inheritDoc} */
	@Override
	public NotificationChain basicSetResourceSet(ResourceSet aResourceSet, NotificationChain aNotifications) {
		// Create and bind the AsmlURIConverter.
		if (aResourceSet != null) {
			// A null resource set means the resource is being detached, so no converter is bound
			// then.
			AsmlURIConverterImpl.createAndBind(aResourceSet).initializeModelRepositoryContext(getURI(), false);
		}

		return super.basicSetResourceSet(aResourceSet, aNotifications);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean useUUIDs() {
		// Forces ID handling on, so attachedHelper assigns identifiers to attached objects.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected void attachedHelper(EObject aEObject) {
		if (useIDs()) {
			String id = getID(aEObject);
			// An object that already has an ID, for example from loading, keeps it.
			if (id == null) {
				// Construct a UUID-like identifier.
				if (getWheel() != null) {
					// Masking with Long.MAX_VALUE clears the sign bit, so the base-36 text never
					// has a minus sign. For example, 36 becomes "_10".
					id = "_" + Long.toString(getWheel().nextLong() & Long.MAX_VALUE, 36);
					setID(aEObject, id);
				}
			}
		}
		super.attachedHelper(aEObject);
	}

	/** {@inheritDoc} */
	@Override
	public void save(Map<?, ?> aOptions) throws IOException {
		// If we're in Eclipse, save the referred resources before
		// saving this referring resource itself.

		if (ExecutionEnvironment.getExecutionEnvironment() == ExecutionEnvironment.Eclipse) {
			// Referred resources are saved before this one, so the files it points to are written
			// first.
			Set<Resource> resources = this.getAllReferredResources();
			// A referred resource that is itself saving its referred resources is skipped, so a
			// reference cycle ends and that resource is saved once, by its own save.
			this.itsSavingReferred = true;
			try {
				for (Resource resource : resources) {
					if (resource instanceof RealXMIResource && ((RealXMIResource) resource).itsSavingReferred) {
						continue;
					}
					// Each save gets a fresh copy, so the caller's map is never modified. A null map
					// is allowed.
					Map<Object, Object> newOptions = new HashMap<Object, Object>();
					if (aOptions != null) {
						newOptions.putAll(aOptions);
					}
					// A referred resource is rewritten only if its serialized bytes differ from what
					// is stored.
					newOptions.put(Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
					resource.save(newOptions);
				}
			} finally {
				this.itsSavingReferred = false;
			}
		}
		super.save(aOptions);
	}

	/**
	 * Determine all resources that are referred to from any of the resource's
	 * content model elements.
	 *
	 * @return set of referenced resources
	 */
	private Set<Resource> getAllReferredResources() {
		// The set removes duplicates and keeps discovery order, so referred resources are saved in
		// a stable order.
		Set<Resource> resources = new LinkedHashSet<Resource>();
		for (Iterator<EObject> j = this.getAllContents(); j.hasNext();) {
			EObject eObject = j.next();
			for (EObject xRef : eObject.eCrossReferences()) {
				Resource xResource = xRef.eResource();
				// Objects outside any resource and references back into this resource are skipped.
				if (xResource != null && xResource != this) { // Not ourself.
					resources.add(xResource);
				}
			}
		}
		return resources;
	}

	/**
	 * @return Returns the wheel.
	 */
	public Random getWheel() {
		return this.itsWheel;
	}

	/**
	 * @param aWheel
	 *          The wheel to set.
	 */
	public void setWheel(Random aWheel) {
		this.itsWheel = aWheel;
	}

}
