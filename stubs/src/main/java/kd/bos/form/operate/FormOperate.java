/* Stand-in for the host platform: an operation of a form (save, delete, ...), invoked by key. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private String operateKey;
    private String type;
    private IFormView view;

    private kd.bos.dataentity.OperateOption option;

    /** The options the form passed to the operation; null when it passed none. */
    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
