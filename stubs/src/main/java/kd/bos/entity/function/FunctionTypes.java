/*
 * Stand-in for the host platform: the functions a formula may call, in groups, as read from and
 * written to XML: <FunctionTypes><FunctionType id name><Function id name desc/></FunctionType>...
 * get() gives the host's common functions (functiontypes/common.xml on the classpath).
 */
package kd.bos.entity.function;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FunctionTypes {
    /** Function groups by id; each group's functions by id, with their name and description. */
    private final Map<String, String> groupNames = new LinkedHashMap<>();
    private final Map<String, List<String[]>> functions = new LinkedHashMap<>();

    public static FunctionTypes get() {
        return load("functiontypes/common.xml");
    }

    /** The functions described by an XML file on the classpath. */
    public static FunctionTypes load(String resource) {
        try (InputStream in = FunctionTypes.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("no function types in " + resource);
            }
            return parse(in);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FunctionTypes deserializeFromXML(String xml) {
        return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static FunctionTypes parse(InputStream in) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            FunctionTypes types = new FunctionTypes();
            NodeList groups = doc.getDocumentElement().getElementsByTagName("FunctionType");
            for (int i = 0; i < groups.getLength(); i++) {
                Element g = (Element) groups.item(i);
                NodeList fs = g.getElementsByTagName("Function");
                for (int j = 0; j < fs.getLength(); j++) {
                    Element f = (Element) fs.item(j);
                    types.add(g.getAttribute("id"), g.getAttribute("name"), f.getAttribute("id"), f.getAttribute("name"),
                            f.getAttribute("desc"));
                }
            }
            return types;
        } catch (Exception e) {
            throw new IllegalStateException("bad function types: " + e.getMessage(), e);
        }
    }

    public void add(String groupId, String groupName, String functionId, String name, String desc) {
        groupNames.putIfAbsent(groupId, groupName);
        functions.computeIfAbsent(groupId, k -> new ArrayList<>()).add(new String[]{functionId, name, desc});
    }

    /** Adds every function of the other set, keeping its groups. */
    public void addAll(FunctionTypes other) {
        for (Map.Entry<String, List<String[]>> e : other.functions.entrySet()) {
            for (String[] f : e.getValue()) {
                add(e.getKey(), other.groupNames.get(e.getKey()), f[0], f[1], f[2]);
            }
        }
    }

    /** The ids of every function, in group order. */
    public List<String> getFunctionIds() {
        List<String> ids = new ArrayList<>();
        for (List<String[]> fs : functions.values()) {
            for (String[] f : fs) {
                ids.add(f[0]);
            }
        }
        return ids;
    }

    public static String serializeToXML(FunctionTypes types) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("FunctionTypes");
            doc.appendChild(root);
            for (Map.Entry<String, List<String[]>> e : types.functions.entrySet()) {
                Element g = doc.createElement("FunctionType");
                g.setAttribute("id", e.getKey());
                g.setAttribute("name", types.groupNames.get(e.getKey()));
                for (String[] f : e.getValue()) {
                    Element fe = doc.createElement("Function");
                    fe.setAttribute("id", f[0]);
                    fe.setAttribute("name", f[1]);
                    fe.setAttribute("desc", f[2]);
                    g.appendChild(fe);
                }
                root.appendChild(g);
            }
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
