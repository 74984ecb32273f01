/*
 * Stand-in for a vCenter or ESX server: answers the vim25 calls from an inventory file that the
 * user writes, <folder>/<address host>.xml, where the folder is the system property
 * vim25.inventory. An address with no such file answers as a refused connection.
 */
package com.vmware.vim25;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.net.ConnectException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis.AxisFault;

public class InventoryPort implements VimPortType {
    /** Managed object types that stand for their parent type in traversal and property specs. */
    private static final Map<String, String> SUPERTYPE = Map.of("ClusterComputeResource", "ComputeResource");

    private final URL url;
    private Inventory inventory;

    public InventoryPort(URL url) {
        this.url = url;
    }

    /** The inventory file's content: who may log in, the service content, objects and samples. */
    public static class Inventory {
        private String userName;
        private String password;
        private ServiceContent content;
        private List<ManagedObject> objects = new ArrayList<ManagedObject>();
        private List<Sample> samples = new ArrayList<Sample>();
    }

    /** A managed object: its type, id and properties, the traversable ones holding references. */
    public static class ManagedObject {
        private String type;
        private String id;
        private List<DynamicProperty> props = new ArrayList<DynamicProperty>();
    }

    /** Real-time samples of one counter instance of an entity. */
    public static class Sample {
        private String entity;
        private int counter;
        private String instance;
        private long[] value;
    }

    private Inventory inventory() throws RemoteException {
        if (inventory == null) {
            File file = new File(System.getProperty("vim25.inventory", "."), url.getHost() + ".xml");
            if (!file.isFile()) {
                throw new AxisFault("Connection refused: " + url, new ConnectException("Connection refused"));
            }
            inventory = (Inventory) xstream().fromXML(file);
        }
        return inventory;
    }

    static XStream xstream() {
        XStream xstream = new XStream(new DomDriver());
        xstream.allowTypesByWildcard(new String[] { "com.vmware.vim25.**" });
        xstream.aliasPackage("vim", "com.vmware.vim25");
        xstream.alias("inventory", Inventory.class);
        xstream.alias("mo", ManagedObject.class);
        xstream.alias("prop", DynamicProperty.class);
        xstream.alias("sample", Sample.class);
        xstream.alias("mor", ManagedObjectReference.class);
        xstream.useAttributeFor(ManagedObject.class, "type");
        xstream.useAttributeFor(ManagedObject.class, "id");
        xstream.useAttributeFor(DynamicProperty.class, "name");
        xstream.addImplicitCollection(ManagedObject.class, "props", "prop", DynamicProperty.class);
        xstream.addImplicitCollection(Inventory.class, "objects", "mo", ManagedObject.class);
        xstream.addImplicitCollection(Inventory.class, "samples", "sample", Sample.class);
        xstream.addImplicitArray(ArrayOfManagedObjectReference.class, "managedObjectReference");
        xstream.addImplicitArray(ArrayOfDatastoreHostMount.class, "datastoreHostMount");
        xstream.addImplicitArray(ArrayOfHostFileSystemMountInfo.class, "hostFileSystemMountInfo");
        xstream.addImplicitArray(ArrayOfPerfInterval.class, "perfInterval");
        xstream.addImplicitArray(ArrayOfPerfCounterInfo.class, "perfCounterInfo");
        xstream.registerConverter(new SingleValueConverter() {
            public boolean canConvert(Class type) {
                return type == long[].class;
            }

            public String toString(Object obj) {
                StringBuilder text = new StringBuilder();
                for (long l : (long[]) obj) {
                    text.append(text.length() == 0 ? "" : " ").append(l);
                }
                return text.toString();
            }

            public Object fromString(String text) {
                String[] words = text.trim().split("\\s+");
                long[] values = new long[text.isBlank() ? 0 : words.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Long.parseLong(words[i]);
                }
                return values;
            }
        });
        xstream.registerConverter(new Converter() {
            public boolean canConvert(Class type) {
                return type == ManagedObjectReference.class;
            }

            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                writer.addAttribute("type", ((ManagedObjectReference) source).getType());
                writer.setValue(((ManagedObjectReference) source).get_value());
            }

            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setType(reader.getAttribute("type"));
                mor.set_value(reader.getValue());
                return mor;
            }
        });
        xstream.registerConverter(new ToAttributedValueConverter(Sample.class, xstream.getMapper(),
                xstream.getReflectionProvider(), xstream.getConverterLookup(), "value"));
        return xstream;
    }

    public ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) throws RemoteException {
        return inventory().content;
    }

    public void login(ManagedObjectReference sessionManager, String userName, String password, String locale)
            throws RemoteException {
        Inventory inv = inventory();
        if (!inv.userName.equals(userName) || !inv.password.equals(password)) {
            throw new InvalidLogin();
        }
    }

    /**
     * Does nothing in this stub, whereas a real server's Logout ends the session; nothing here
     * checks for a session, so calls made after logout still succeed.
     */
    public void logout(ManagedObjectReference sessionManager) {
    }

    /**
     * Walks the inventory as the PropertyCollector does: from each ObjectSpec's object through the
     * TraversalSpecs whose type matches, where a bare SelectionSpec names a TraversalSpec of the same
     * ObjectSpec. A reached object is returned once, when a PropertySpec names its type.
     */
    public ObjectContent[] retrieveProperties(ManagedObjectReference collector, PropertyFilterSpec[] specSet)
            throws RemoteException {
        Inventory inv = inventory();
        Map<String, ObjectContent> found = new LinkedHashMap<String, ObjectContent>();
        for (PropertyFilterSpec spec : specSet) {
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                Map<String, TraversalSpec> named = new HashMap<String, TraversalSpec>();
                collectNames(objectSpec.getSelectSet(), named, new IdentityHashMap<SelectionSpec, Boolean>());
                walk(inv, spec, named, objectSpec.getObj(), !Boolean.TRUE.equals(objectSpec.getSkip()),
                        objectSpec.getSelectSet(), found, new HashSet<String>());
            }
        }
        return found.isEmpty() ? null : found.values().toArray(new ObjectContent[0]);
    }

    private void collectNames(SelectionSpec[] selectSet, Map<String, TraversalSpec> named,
            Map<SelectionSpec, Boolean> seen) {
        if (selectSet == null) {
            return;
        }
        for (SelectionSpec s : selectSet) {
            if (s instanceof TraversalSpec && seen.put(s, Boolean.TRUE) == null) {
                if (s.getName() != null) {
                    named.put(s.getName(), (TraversalSpec) s);
                }
                collectNames(((TraversalSpec) s).getSelectSet(), named, seen);
            }
        }
    }

    private void walk(Inventory inv, PropertyFilterSpec spec, Map<String, TraversalSpec> named,
            ManagedObjectReference mor, boolean report, SelectionSpec[] selectSet, Map<String, ObjectContent> found,
            Set<String> walked) {
        String key = mor.getType() + ":" + mor.get_value();
        if (report && !found.containsKey(key)) {
            for (PropertySpec propertySpec : spec.getPropSet()) {
                if (isA(mor.getType(), propertySpec.getType())) {
                    found.put(key, content(inv, mor, propertySpec));
                    break;
                }
            }
        }
        if (selectSet == null) {
            return;
        }
        for (SelectionSpec s : selectSet) {
            TraversalSpec t = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.getName());
            if (t == null || !isA(mor.getType(), t.getType()) || !walked.add(key + ">" + System.identityHashCode(t))) {
                continue;
            }
            // An unknown path gives no value here, so the walk just reaches no children; a real
            // PropertyCollector faults with InvalidProperty for a TraversalSpec path the type
            // lacks.
            Object val = property(inv, mor, t.getPath());
            ManagedObjectReference[] children = val instanceof ManagedObjectReference
                    ? new ManagedObjectReference[] { (ManagedObjectReference) val }
                    : val instanceof ArrayOfManagedObjectReference
                            ? ((ArrayOfManagedObjectReference) val).getManagedObjectReference()
                            : new ManagedObjectReference[0];
            for (ManagedObjectReference child : children) {
                walk(inv, spec, named, child, !Boolean.TRUE.equals(t.getSkip()), t.getSelectSet(), found, walked);
            }
        }
    }

    private static boolean isA(String type, String specType) {
        return type.equals(specType) || specType.equals(SUPERTYPE.get(type));
    }

    private static ManagedObject find(Inventory inv, ManagedObjectReference mor) {
        for (ManagedObject mo : inv.objects) {
            if (mo.id.equals(mor.get_value()) && mo.type.equals(mor.getType())) {
                return mo;
            }
        }
        return null;
    }

    private static Object property(Inventory inv, ManagedObjectReference mor, String path) {
        ManagedObject mo = find(inv, mor);
        if (mo != null) {
            for (DynamicProperty p : mo.props) {
                if (p.getName().equals(path)) {
                    return p.getVal();
                }
            }
        }
        return null;
    }

    private static ObjectContent content(Inventory inv, ManagedObjectReference mor, PropertySpec propertySpec) {
        List<DynamicProperty> props = new ArrayList<DynamicProperty>();
        ManagedObject mo = find(inv, mor);
        if (mo != null && Boolean.TRUE.equals(propertySpec.getAll())) {
            props.addAll(mo.props);
        } else if (mo != null && propertySpec.getPathSet() != null) {
            for (String path : propertySpec.getPathSet()) {
                for (DynamicProperty p : mo.props) {
                    if (p.getName().equals(path)) {
                        props.add(p);
                    }
                }
            }
        }
        ObjectContent oc = new ObjectContent();
        oc.setObj(mor);
        oc.setPropSet(props.toArray(new DynamicProperty[0]));
        return oc;
    }

    /**
     * One PerfEntityMetric per query spec, with a series for each asked counter id and instance
     * ("*" = every instance the inventory has for it).
     */
    public PerfEntityMetricBase[] queryPerf(ManagedObjectReference perfManager, PerfQuerySpec[] querySpec)
            throws RemoteException {
        Inventory inv = inventory();
        PerfEntityMetricBase[] result = new PerfEntityMetricBase[querySpec.length];
        for (int i = 0; i < querySpec.length; i++) {
            List<PerfMetricSeries> series = new ArrayList<PerfMetricSeries>();
            // Loops over getMetricId() without a null check, so a spec with no metric ids throws
            // here, whereas a real server returns every available metric. Interval, start and end
            // times and the sample limit are never read, so every stored value of a matching
            // sample is returned.
            for (PerfMetricId id : querySpec[i].getMetricId()) {
                for (Sample s : inv.samples) {
                    if (s.entity.equals(querySpec[i].getEntity().get_value()) && s.counter == id.getCounterId()
                            && ("*".equals(id.getInstance()) || s.instance.equals(id.getInstance()))) {
                        PerfMetricId sampleId = new PerfMetricId();
                        sampleId.setCounterId(s.counter);
                        sampleId.setInstance(s.instance);
                        PerfMetricIntSeries intSeries = new PerfMetricIntSeries();
                        intSeries.setId(sampleId);
                        intSeries.setValue(s.value);
                        series.add(intSeries);
                    }
                }
            }
            PerfEntityMetric metric = new PerfEntityMetric();
            metric.setEntity(querySpec[i].getEntity());
            metric.setValue(series.toArray(new PerfMetricSeries[0]));
            result[i] = metric;
        }
        return result;
    }
}
