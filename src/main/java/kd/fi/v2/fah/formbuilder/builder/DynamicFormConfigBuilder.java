/* Builds the form configuration of an external data model (ai_eventclass) from the model and its field rows. */
package kd.fi.v2.fah.formbuilder.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;

public class DynamicFormConfigBuilder {
    /** The configuration for the model with this id, or null when there is no such model. */
    public static DynamicFormConfig createDynamicFormConfig(Long modelId, String appId, boolean showList, boolean deploy) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "ai_eventclass");
        if (model == null) {
            return null;
        }
        DynamicFormConfig config = new DynamicFormConfig();
        config.setModelId(modelId);
        config.setFormNumber(DataModelDaoImpl.getMetaEntityNumber(model.getString("number")));
        config.setFormName(model.getString("name"));
        config.setAppId(appId);
        config.setShowList(showList);
        config.setDeploy(deploy);
        for (DynamicObject row : model.getDynamicObjectCollection("entryentity")) {
            Map<String, String> field = new LinkedHashMap<>();
            field.put("key", row.getString("fieldkey"));
            field.put("name", row.getString("fieldname"));
            field.put("type", row.getString("fieldtype"));
            config.getFields().add(field);
        }
        return config;
    }
}
