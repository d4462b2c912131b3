/*
 * Stand-in for the host platform: the data model of a parameter form ("type": "parameter" in
 * its metadata). It holds the parameters of one org (the "orgId" the form was opened with, else
 * the request's org) for the form's application ("app"): new data starts from the stored values.
 */
package kd.bos.mvc.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.entity.datamodel.IParameterModel;

public class ParameterDataModel extends FormDataModel implements IParameterModel {
    private final FormView view;

    public ParameterDataModel(MainEntityType type, FormView view) {
        super(type, view);
        this.view = view;
    }

    @Override
    protected Object initData(Object data) {
        Object created = super.initData(data);
        String appId = getDataEntityType().getAppId();
        for (IDataEntityProperty p : getDataEntityType().getProperties()) {
            Object stored = appId == null || "id".equals(p.getName()) ? null
                    : SystemParamServiceHelper.loadAppParameterFromCache(appId, getOrgId(), p.getName());
            if (stored != null) {
                getDataEntity().set(p.getName(), stored);
            }
        }
        return created;
    }

    @Override
    public long getOrgId() {
        Object org = view.getFormShowParameter().getCustomParam("orgId");
        return org == null ? RequestContext.get().getOrgId() : Long.parseLong(org.toString());
    }
}
