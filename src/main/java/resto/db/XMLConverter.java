/*
 * Converts objects to XML and back over one shared XStream whose mapper falls back to @OldName
 * matching and whose highest-priority converter handles PersistedEntity types. Writing passes the
 * root object and the cutoff flag through a data holder; with cutoff, every nested PersistedEntity
 * becomes an element with only an id attribute. Reading passes the UpdatableConversionContext the
 * same way, and the converter resolves each id through it. fromXml can fill an existing root,
 * which the context uses for its second read.
 */
package resto.db;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.DataHolder;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.StringReader;
import java.io.StringWriter;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassesRegistry;

/**
 * Converts objects to XML and back over XStream. Inside a written entity, the values that the
 * cutoff strategy names (other PersistedEntities) are written as references by id and read back
 * through the UpdatableConversionContext. A class name that is the old name of a registered class
 * carrying @OldName, at the root or inside, is read as that class.
 */
public class XMLConverter {
    /**
     * The shared instance used throughout, with PersistedEntity types as the cutoff.
     */
    public static final XMLConverter INSTANCE = new XMLConverter(EntitiesCutoffStrategies.getPersistedEntityStrategy());

    /**
     * Keys for values passed through XStream data holders: ROOT and CUTOFF while writing, CONTEXT
     * while reading; REFERENCE_ID names the attribute that carries a referenced id.
     */
    private static final String ROOT = "root";
    private static final String CUTOFF = "cutoff";
    private static final String CONTEXT = "context";
    private static final String REFERENCE_ID = "refId";

    /**
     * One driver both writes and reads, in UTF-8.
     */
    private final HierarchicalStreamDriver driver = new DomDriver("UTF-8");
    private final XStream xstream = new XStream(driver) {
        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            return new MapperWrapper(next) {
                @Override
                public Class realClass(String elementName) {
                    // The normal lookup runs first; the old-name scan runs only for names XStream
                    // cannot resolve.
                    try {
                        return super.realClass(elementName);
                    } catch (CannotResolveClassException e) {
                        // Only classes the ClassesRegistry knows are scanned, so a class outside
                        // it never matches an old name.
                        for (Class<?> cls : RestoServiceLocator.get(ClassesRegistry.class).getSubClasses(Object.class)) {
                            OldName oldName = cls.getAnnotation(OldName.class);
                            String name = cls.getName();
                            // The candidate is the full class name with the simple name replaced
                            // by the old one. E.g. a.b.Dish with @OldName("Meal") matches the
                            // element a.b.Meal.
                            if (oldName != null && elementName.equals(name.substring(0, name.length() - cls.getSimpleName().length()) + oldName.value())) {
                                return cls;
                            }
                        }
                        // With no match, the original resolution failure is thrown again.
                        throw e;
                    }
                }
            };
        }
    };

    private XMLConverter(EntitiesCutoffStrategy cutoffStrategy) {
        // XStream is allowed to read any class.
        xstream.addPermission(AnyTypePermission.ANY);
        // The very high priority puts this converter ahead of XStream's defaults for the types it
        // accepts.
        xstream.registerConverter(new ReferenceConverter(cutoffStrategy), XStream.PRIORITY_VERY_HIGH);
    }

    public String toXml(Object object) {
        // Always with cutoff, so nested entities become references by id.
        return write(object, true);
    }

    /** Reads into the root object when one is given. */
    public Object fromXml(String xml, @Nullable UpdatableConversionContext context, @Nullable Object root) {
        // The context may be null; references then read as null.
        DataHolder holder = xstream.newDataHolder();
        holder.put(CONTEXT, context);
        // With a non-null root, XStream fills that instance instead of creating a new one.
        return xstream.unmarshal(driver.createReader(new StringReader(xml)), root, holder);
    }

    /**
     * A copy made through XML; with cutoff, nested entities are resolved by id instead of copied.
     */
    @SuppressWarnings("unchecked")
    public <T> T deepClone(T object, boolean cutoff) {
        // The write and the read use separate data holders, and the read gets no conversion
        // context; EntitiesFlushTask clones without cutoff, so its snapshots copy nested entities
        // whole.
        return (T) fromXml(write(object, cutoff), null, null);
    }

    private String write(Object object, boolean cutoff) {
        StringWriter result = new StringWriter();
        DataHolder holder = xstream.newDataHolder();
        // ROOT lets the reference converter write the top object in full even when its type is
        // itself a cutoff type.
        holder.put(ROOT, object);
        holder.put(CUTOFF, cutoff);
        xstream.marshal(object, driver.createWriter(result), holder);
        return result.toString();
    }

    private class ReferenceConverter extends ReflectionConverter {
        private final EntitiesCutoffStrategy cutoffStrategy;

        ReferenceConverter(EntitiesCutoffStrategy cutoffStrategy) {
            super(xstream.getMapper(), xstream.getReflectionProvider());
            this.cutoffStrategy = cutoffStrategy;
        }

        @Override
        public boolean canConvert(Class type) {
            // Only cutoff types reach this converter; every other type keeps XStream's usual
            // converters.
            return type != null && cutoffStrategy.isCutoff(type) && super.canConvert(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            // In a cutoff write, a cutoff-typed value other than the root becomes an element with
            // only its Guid text in the refId attribute; the root, and every value in a write
            // without cutoff, is written field by field.
            if (Boolean.TRUE.equals(context.get(CUTOFF)) && context.get(ROOT) != source) {
                writer.addAttribute(REFERENCE_ID, ((Entity) source).getId().toString());
            } else {
                super.marshal(source, writer, context);
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            String referenceId = reader.getAttribute(REFERENCE_ID);
            // No reference attribute means a full element, as written for the root or without
            // cutoff.
            if (referenceId == null) {
                return super.unmarshal(reader, context);
            }
            UpdatableConversionContext conversionContext = (UpdatableConversionContext) context.get(CONTEXT);
            // The lookup uses the declared type the reader expects at this point; with no context,
            // the reference reads as null.
            return conversionContext == null ? null
                    : conversionContext.resolve(context.getRequiredType(), Guid.fromString(referenceId));
        }
    }
}
