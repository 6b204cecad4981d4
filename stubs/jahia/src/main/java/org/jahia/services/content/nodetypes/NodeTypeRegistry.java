// Stand-in for the host CMS API: registry of node types, filled from CND text of the modules.
package org.jahia.services.content.nodetypes;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.PropertyType;
import javax.jcr.Value;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;

import org.apache.jackrabbit.commons.iterator.RangeIteratorAdapter;
import org.jahia.data.templates.JahiaTemplatesPackage;

public class NodeTypeRegistry {

    public static class JahiaNodeTypeIterator extends RangeIteratorAdapter implements NodeTypeIterator {

        public JahiaNodeTypeIterator(Collection<? extends NodeType> types) {
            super(types);
        }

        public NodeType nextNodeType() {
            return (NodeType) next();
        }
    }

    private static final Pattern PROPERTY = Pattern.compile("^-\\s*([^\\s(]+)\\s*(?:\\(([^)]*)\\))?\\s*(.*)$", Pattern.DOTALL);
    private static final Pattern DEFAULT_VALUE = Pattern.compile("^\\s*('([^']*)'|\"([^\"]*)\"|([^\\s,]+))\\s*(,?)");
    private static final NodeTypeRegistry INSTANCE = new NodeTypeRegistry();

    private final Map<String, ExtendedNodeType> types = new ConcurrentHashMap<String, ExtendedNodeType>();

    public NodeTypeRegistry() {
        try {
            Reader r = new InputStreamReader(NodeTypeRegistry.class.getResourceAsStream("host-types.cnd"), StandardCharsets.UTF_8);
            try {
                addDefinitionsFile(r, "system-jahia", null);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the host node types", e);
        }
    }

    public static NodeTypeRegistry getInstance() {
        return INSTANCE;
    }

    public ExtendedNodeType getNodeType(String name) throws NoSuchNodeTypeException {
        ExtendedNodeType t = name == null ? null : types.get(name);
        if (t == null) {
            throw new NoSuchNodeTypeException("Unknown type : " + name);
        }
        return t;
    }

    public JahiaNodeTypeIterator getNodeTypes(String systemId) {
        List<ExtendedNodeType> l = new ArrayList<ExtendedNodeType>();
        for (ExtendedNodeType t : types.values()) {
            if (t.getSystemId().equals(systemId)) {
                l.add(t);
            }
        }
        return new JahiaNodeTypeIterator(l);
    }

    Collection<ExtendedNodeType> getAllTypes() {
        return new ArrayList<ExtendedNodeType>(types.values());
    }

    public boolean isNodeType(String typeName, String superTypeName) {
        if (typeName == null) {
            return false;
        }
        ExtendedNodeType t = types.get(typeName);
        return t != null ? t.isNodeType(superTypeName) : typeName.equals(superTypeName) || "nt:base".equals(superTypeName);
    }

    public void registerNodeType(ExtendedNodeType type) {
        types.put(type.getName(), type);
    }

    public List<ExtendedNodeType> addDefinitionsFile(Reader cnd, String systemId, JahiaTemplatesPackage module) throws IOException {
        StringBuilder b = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = cnd.read(buf)) > 0; ) {
            b.append(buf, 0, n);
        }
        String text = b.toString().replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)//.*$", "");
        List<ExtendedNodeType> added = new ArrayList<ExtendedNodeType>();
        ExtendedNodeType current = null;
        // Items starting with '<' (namespace mappings) or '+' (child node definitions) only mark
        // where an item ends and are then dropped, so no namespaces or child node definitions get
        // registered, although CND defines both.
        for (String item : text.split("(?m)^\\s*(?=[\\[<+-])")) {
            item = item.trim();
            if (item.startsWith("[")) {
                current = parseType(item, systemId);
                current.setTemplatePackage(module);
                registerNodeType(current);
                added.add(current);
            } else if (item.startsWith("-") && current != null) {
                parseProperty(current, item);
            }
        }
        return added;
    }

    private ExtendedNodeType parseType(String item, String systemId) {
        int end = item.indexOf(']');
        String name = item.substring(1, end).trim();
        String rest = item.substring(end + 1).trim();
        List<String> supertypes = new ArrayList<String>();
        if (rest.startsWith(">")) {
            rest = rest.substring(1).trim();
            Matcher m = Pattern.compile("^([^\\s,]+)\\s*(,?)\\s*").matcher(rest);
            while (m.find()) {
                supertypes.add(m.group(1));
                rest = rest.substring(m.end());
                if (m.group(2).isEmpty()) {
                    break;
                }
                m = Pattern.compile("^([^\\s,]+)\\s*(,?)\\s*").matcher(rest);
            }
        }
        boolean mixin = Pattern.compile("(^|\\s)(mixin|mix)(\\s|$)").matcher(rest).find();
        return new ExtendedNodeType(name, systemId, mixin, supertypes);
    }

    private void parseProperty(ExtendedNodeType type, String item) {
        Matcher m = PROPERTY.matcher(item);
        if (!m.matches()) {
            return;
        }
        String typeName = m.group(2) == null ? "string" : m.group(2).split(",")[0].trim().toLowerCase();
        int requiredType = PropertyType.STRING;
        for (int i = PropertyType.UNDEFINED; i <= PropertyType.DECIMAL; i++) {
            if (PropertyType.nameFromValue(i).equalsIgnoreCase(typeName) || ("*".equals(typeName) && i == PropertyType.UNDEFINED)) {
                requiredType = i;
            }
        }
        String rest = m.group(3).trim();
        List<Value> defaults = new ArrayList<Value>();
        if (rest.startsWith("=")) {
            rest = rest.substring(1);
            Matcher d = DEFAULT_VALUE.matcher(rest);
            while (d.find()) {
                String v = d.group(2) != null ? d.group(2) : d.group(3) != null ? d.group(3) : d.group(4);
                defaults.add(new ValueImpl(v, requiredType == PropertyType.UNDEFINED ? PropertyType.STRING : requiredType, false));
                rest = rest.substring(d.end());
                if (d.group(5).isEmpty()) {
                    break;
                }
                d = DEFAULT_VALUE.matcher(rest);
            }
        }
        // Everything from '<' onward, where CND puts value constraints, is cut away, and of the
        // property attributes only multiple and protected are read; mandatory, autocreated and the
        // other CND attributes have no effect in this stub.
        rest = " " + rest.replaceAll("<.*$", "") + " ";
        type.addPropertyDefinition(new ExtendedPropertyDefinition(type, m.group(1), requiredType,
                rest.matches("(?s).*\\s(multiple|\\*)\\s.*"), rest.matches("(?s).*\\s(protected|p)\\s.*"),
                defaults.toArray(new Value[defaults.size()])));
    }
}
