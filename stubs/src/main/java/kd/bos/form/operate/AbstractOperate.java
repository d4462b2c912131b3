/* Stand-in for the host platform: the base of operations, known by their key. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final OperateOption option = OperateOption.create();

    /** The options handed on to the operation; plugins may add variables before it runs. */
    public OperateOption getOption() {
        return option;
    }

    public abstract String getOperateKey();
}
