/*
 * Turns one record's value tree into a schema by depth-first recursion. `infer` checks that the
 * root is an object and hands each of its fields to `inferNode`. `inferNode` sends objects to
 * `inferObject`, which either recurses through `inferInto` or makes a field-list leaf. Arrays go
 * to `inferCollectionFields`, which reads the elements to build a field list. Any shape the checks
 * reject throws `IcfWriteException` at the point it is found, so either a complete schema is
 * returned or none is. The scalar-array field name is the only state, set once at construction.
 */
package org.velvoto.icfj.writer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velvoto.icfj.exception.IcfWriteException;
import org.velvoto.icfj.model.IcfArray;
import org.velvoto.icfj.model.IcfNode;
import org.velvoto.icfj.model.IcfObject;
import org.velvoto.icfj.model.IcfSchema;
import org.velvoto.icfj.model.SchemaNode;

/**
 * Derives an ICF structure definition (an {@link IcfSchema}) from generic data.
 * <p>
 * Inference walks a single record's value tree and produces the shape ICF needs: objects nested in
 * objects become child schema nodes, arrays become collections, and a top-level/child object's
 * scalar leaves become its field list:
 * <ul>
 *   <li>object containing only values  -&gt; ICF node with {@code fields} (a composite)</li>
 *   <li>object containing nested containers -&gt; container node, recursed</li>
 *   <li>object that mixes both -&gt; rejected: ICF cannot represent scalars alongside child
 *       collections in one node</li>
 *   <li>array of objects -&gt; collection whose fields are the union of element field names,
 *       in first-seen order</li>
 *   <li>array of scalars -&gt; collection with the configured default field name</li>
 * </ul>
 */
public final class SchemaInference {

    /**
     * Becomes the single field of every collection whose elements are scalars; any collection of
     * objects ignores it.
     */
    private final String scalarArrayField;

    public SchemaInference(String scalarArrayField) {
        this.scalarArrayField = scalarArrayField;
    }

    /**
     * Infers the root schema from one record value.
     *
     * @param recordRoot the root value of a parsed record; must be an object
     * @return a schema whose top-level nodes mirror the root object's children
     */
    public IcfSchema infer(IcfNode recordRoot) {
        // A scalar or array root is rejected before any schema is built.
        if (!recordRoot.isObject()) {
            throw new IcfWriteException(
                    "A record must be an object; found " + recordRoot.getType() + ".");
        }
        IcfSchema schema = new IcfSchema();
        // Each field of the root becomes a top-level node.
        inferInto(schema.getRoot(), (IcfObject) recordRoot);
        return schema;
    }

    /** Adds each child of {@code object} to {@code parent} as a schema node. */
    private void inferInto(SchemaNode parent, IcfObject object) {
        // Children are added in the object's field order.
        for (Map.Entry<String, IcfNode> entry : object.fields().entrySet()) {
            parent.addChild(inferNode(entry.getKey(), entry.getValue()));
        }
    }

    /** Builds the schema node for a single named value. */
    private SchemaNode inferNode(String name, IcfNode value) {
        if (value.isObject()) {
            return inferObject(name, (IcfObject) value);
        }
        if (value.isArray()) {
            // Arrays always become collection nodes (flag true), whether their elements are
            // objects or scalars.
            SchemaNode node = new SchemaNode(name, true);
            node.setFields(inferCollectionFields(name, (IcfArray) value));
            return node;
        }
        // A scalar directly under the root or under a container object cannot be a node. For
        // example, `{id: 5}` at the root throws here.
        throw new IcfWriteException("Node '" + name + "' is a scalar, but a top-level/child node "
                + "must be an object or collection. Wrap scalar fields inside an object.");
    }

    /** Builds the schema node for an object — a composite or a container, per rule. */
    private SchemaNode inferObject(String name, IcfObject object) {
        boolean hasContainer = false;
        boolean hasScalar = false;
        // A child that is neither a container nor a value sets neither flag.
        for (IcfNode child : object.fields().values()) {
            if (child.isContainer()) {
                hasContainer = true;
            } else if (child.isValue()) {
                hasScalar = true;
            }
        }
        // For example, `{name:"x", items:[...]}` is rejected, because `name` is a scalar and
        // `items` is an array.
        if (hasContainer && hasScalar) {
            throw new IcfWriteException("Object '" + name
                    + "' mixes scalar fields with child objects/arrays; ICF cannot represent "
                    + "this. Move the scalar fields into their own child object.");
        }
        // A container object holds no scalars at this point, so each of its children, when
        // recursed, is an object or array.
        if (hasContainer) {
            SchemaNode node = new SchemaNode(name, false);
            inferInto(node, object);
            return node;
        }
        // all-scalar (or empty) object -> composite leaf with a field list
        SchemaNode node = new SchemaNode(name, false);
        node.setFields(new ArrayList<String>(object.fieldNames()));
        return node;
    }

    /** Derives the field list for a collection from its elements. */
    private List<String> inferCollectionFields(String name, IcfArray array) {
        // An empty array gives a collection with no fields, not the scalar-array field.
        if (array.size() == 0) {
            return new ArrayList<String>();
        }
        boolean anyObject = false;
        boolean anyScalar = false;
        for (IcfNode element : array.elements()) {
            if (element.isObject()) {
                anyObject = true;
            } else if (element.isValue()) {
                anyScalar = true;
            } else {
                throw new IcfWriteException("Collection '" + name + "' contains a nested array "
                        + "element, which ICF cannot represent.");
            }
        }
        if (anyObject && anyScalar) {
            throw new IcfWriteException("Collection '" + name + "' mixes object and scalar "
                    + "elements; all rows must have the same shape.");
        }
        if (anyObject) {
            // union of field names across all element objects, first-seen order
            Set<String> fields = new LinkedHashSet<String>();
            for (IcfNode element : array.elements()) {
                IcfObject row = (IcfObject) element;
                for (Map.Entry<String, IcfNode> field : row.fields().entrySet()) {
                    // A row value may not itself be an object or array, so a collection row is
                    // always flat.
                    if (field.getValue().isContainer()) {
                        throw new IcfWriteException("Collection '" + name + "' element field '"
                                + field.getKey() + "' is an object/array; row values must be "
                                + "scalar.");
                    }
                    fields.add(field.getKey());
                }
            }
            return new ArrayList<String>(fields);
        }
        // array of scalars -> single synthetic field
        List<String> single = new ArrayList<String>(1);
        // For example, `[1,2,3]` becomes a collection with one field, named `value` by default.
        single.add(scalarArrayField);
        return single;
    }
}
