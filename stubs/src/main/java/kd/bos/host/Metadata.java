/*
 * Stand-in for the host platform: reads form and entity metadata from metadata/<number>.json on
 * the classpath and builds the entity types. Format: number, table, type (bill, basedata or
 * form), pktype ("text" for entities keyed by a number rather than a long id), plugins, listplugins, controls, operations, fields {key: type or {type, ref, group, column,
 * items, name, currency}} and entries {key: {table, fields, entries,
 * rows (empty rows a new form starts with)}}.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public final class Metadata {
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static boolean exists(String number) {
        return number != null && Metadata.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** The metadata file of a form or entity as JSON; fails when there is none. */
    public static JSONObject raw(String number) {
        return RAW.computeIfAbsent(number, n -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + n + ".json")) {
                if (in == null) {
                    throw new IllegalStateException("no metadata for " + n + " (metadata/" + n + ".json)");
                }
                return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.AllowComment, Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static MainEntityType entityType(String number) {
        return TYPES.computeIfAbsent(number, Metadata::build);
    }

    /** A new copy of the entity type that no one else holds, for callers that add properties to it. */
    public static MainEntityType freshEntityType(String number) {
        return build(number);
    }

    private static MainEntityType build(String number) {
        JSONObject json = raw(number);
        MainEntityType type = "basedata".equals(json.getString("type")) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setAlias(json.getString("table"));
        type.setAppId(json.getString("app"));
        type.setDBRouteKey(json.getString("dbroute"));
        type.setBillNo(json.getString("billno"));
        type.setMainOrg(json.getString("mainorg"));
        if (json.containsKey("name")) {
            type.setDisplayName(new LocaleString(json.getString("name")));
        }
        fill(type, json, "fid", null);
        return type;
    }

    private static void fill(EntityType type, JSONObject json, String pkColumn, String seqColumn) {
        DynamicProperty pk = "text".equals(json.getString("pktype")) ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(pkColumn);
        type.addProperty(pk);
        if (seqColumn != null) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(seqColumn);
            type.addProperty(seq);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String kind = spec instanceof String ? (String) spec : f.getString("type");
                if ("mulbasedata".equalsIgnoreCase(kind)) {
                    type.addProperty(mulBasedata(type, key, f));
                    continue;
                }
                DynamicProperty p = property(kind, f);
                p.setName(key);
                p.setAlias(f.getString("column") != null ? f.getString("column") : "f" + key);
                if (f.containsKey("default")) {
                    p.setDefaultValue(f.get("default"));
                }
                if (f.containsKey("name") && p instanceof FieldProp) {
                    ((FieldProp) p).setDisplayName(new LocaleString(f.getString("name")));
                }
                if (f.containsKey("name") && p instanceof BasedataProp) {
                    ((BasedataProp) p).setDisplayName(new LocaleString(f.getString("name")));
                }
                if (f.containsKey("currency") && p instanceof AmountProp) {
                    ((AmountProp) p).setControlPropName(f.getString("currency"));
                }
                if (f.getBooleanValue("mustinput") && p instanceof FieldProp) {
                    ((FieldProp) p).setMustInput(true);
                }
                type.addProperty(p);
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                boolean sub = type instanceof EntryType;
                EntryType et = sub ? new SubEntryType(key) : new EntryType(key);
                String table = e.getString("table");
                // an entry whose "table" is empty lives on the form only and is never stored
                et.setAlias(table != null ? (table.isEmpty() ? null : table)
                        : (type.getAlias() == null ? null : type.getAlias() + "_" + key));
                et.setParent(type);
                if (e.containsKey("name")) {
                    et.setDisplayName(new LocaleString(e.getString("name")));
                }
                fill(et, e, sub ? "fdetailid" : "fentryid", "fseq");
                EntryProp entryProp = sub ? new SubEntryProp(key, et) : new EntryProp(key, et);
                if (e.containsKey("name")) {
                    entryProp.setDisplayName(new LocaleString(e.getString("name")));
                }
                type.addProperty(entryProp);
            }
        }
    }

    /** A multi base data field: items keyed by "pkid" (fpkid) holding "fbasedataid", in the field's "table". */
    private static MulBasedataProp mulBasedata(EntityType owner, String key, JSONObject f) {
        EntityType item = new EntityType(key);
        String table = f.getString("table");
        item.setAlias(table != null ? table : (owner.getAlias() == null ? null : owner.getAlias() + "_" + key));
        item.setParent(owner);
        item.setPrimaryKeyName("pkid");
        LongProp pk = new LongProp();
        pk.setName("pkid");
        pk.setAlias("fpkid");
        item.addProperty(pk);
        BasedataProp data = new BasedataProp();
        data.setName("fbasedataid");
        data.setAlias("fbasedataid");
        data.setBaseEntityId(f.getString("ref"));
        item.addProperty(data);
        MulBasedataProp p = new MulBasedataProp(key, item);
        p.setBaseEntityId(f.getString("ref"));
        if (f.containsKey("name")) {
            p.setDisplayName(new LocaleString(f.getString("name")));
        }
        return p;
    }

    private static DynamicProperty property(String kind, JSONObject f) {
        String ref = f.getString("ref");
        switch (kind == null ? "text" : kind.toLowerCase()) {
            case "text":
                return new TextProp();
            case "largetext":
                return new LargeTextProp();
            case "mulilang":
            case "mulilangtext":
                return new MuliLangTextProp();
            case "integer":
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "boolean":
            case "checkbox":
                return new BooleanProp();
            case "combo":
            case "mulcombo":
            case "itemclasstype":
            case "billstatus": {
                ComboProp c = "mulcombo".equalsIgnoreCase(kind) ? new MulComboProp()
                        : "itemclasstype".equalsIgnoreCase(kind) ? new kd.bos.entity.property.ItemClassTypeProp()
                        : ("billstatus".equalsIgnoreCase(kind) ? new BillStatusProp() : new ComboProp());
                JSONObject items = f.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        c.getComboItems().add(new ValueMapItem(null, v, new LocaleString(items.getString(v))));
                    }
                }
                return c;
            }
            case "itemclass": {
                kd.bos.entity.property.ItemClassProp ic = new kd.bos.entity.property.ItemClassProp();
                ic.setTypePropName(f.getString("typefield"));
                return ic;
            }
            case "basedata":
            case "org":
            case "user":
            case "assistant": {
                BasedataProp b = "org".equalsIgnoreCase(kind) ? new OrgProp()
                        : "user".equalsIgnoreCase(kind) ? new UserProp()
                        : "assistant".equalsIgnoreCase(kind) ? new AssistantProp() : new BasedataProp();
                String def = "org".equalsIgnoreCase(kind) ? "bos_org" : "user".equalsIgnoreCase(kind) ? "bos_user"
                        : "assistant".equalsIgnoreCase(kind) ? "bos_assistantdata_detail" : null;
                b.setBaseEntityId(ref != null ? ref : def);
                if (b instanceof AssistantProp) {
                    ((AssistantProp) b).setAsstTypeId(f.getString("group"));
                }
                return b;
            }
            default:
                throw new IllegalStateException("unknown field type " + kind);
        }
    }

    /** Whether the ids of an entity are texts ("pktype": "text" in its metadata). */
    public static boolean textPk(String number) {
        return number != null && exists(number) && "text".equals(raw(number).getString("pktype"));
    }

    /** The numbers of every metadata file on the classpath. */
    public static TreeSet<String> allNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                for (String name : list(urls.nextElement(), "metadata/")) {
                    if (name.endsWith(".json")) {
                        numbers.add(name.substring(0, name.length() - 5));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }

    /** File names directly under a classpath folder, from a directory or a jar. */
    static java.util.List<String> list(URL url, String prefix) throws IOException {
        java.util.List<String> names = new ArrayList<>();
        if ("file".equals(url.getProtocol())) {
            File[] files = new File(url.getPath().replace("%20", " ")).listFiles();
            if (files != null) {
                for (File f : files) {
                    names.add(f.getName());
                }
            }
        } else if ("jar".equals(url.getProtocol())) {
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            Enumeration<JarEntry> en = jar.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (n.startsWith(prefix) && n.length() > prefix.length() && n.indexOf('/', prefix.length()) < 0) {
                    names.add(n.substring(prefix.length()));
                }
            }
        }
        return names;
    }
}
