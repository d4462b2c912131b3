/* Stand-in for the host platform: the base of operations, known by their key. */
package kd.bos.form.operate;

public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
