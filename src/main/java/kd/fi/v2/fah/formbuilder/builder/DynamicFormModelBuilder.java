/*
 * Builds the form metadata of a configuration: the configuration's properties, read through its
 * getters, become the metadata. A field whose type is not one a form can show marks the build
 * as failed ("error" with the offending field keys). The metadata is kept under the form number.
 */
package kd.fi.v2.fah.formbuilder.builder;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;

public class DynamicFormModelBuilder {
    private static final List<String> FIELD_TYPES = Arrays.asList("text", "integer", "decimal", "amount", "date",
            "datetime", "boolean", "basedata");

    public static Map<String, Object> createDynamicForm(DynamicFormConfig config)
            throws InvocationTargetException, IllegalAccessException {
        Map<String, Object> meta = new TreeMap<>();
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(DynamicFormConfig.class, Object.class);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        for (PropertyDescriptor p : info.getPropertyDescriptors()) {
            if (p.getReadMethod() != null) {
                meta.put(p.getName(), p.getReadMethod().invoke(config));
            }
        }
        List<String> badFields = new ArrayList<>();
        for (Map<String, String> field : config.getFields()) {
            if (!FIELD_TYPES.contains(field.get("type"))) {
                badFields.add(field.get("key"));
            }
        }
        if (!badFields.isEmpty()) {
            meta.put("error", true);
            meta.put("errorFields", badFields);
        }
        DataModelDaoImpl.saveMeta(config.getFormNumber(), new JSONObject(meta));
        return meta;
    }
}
