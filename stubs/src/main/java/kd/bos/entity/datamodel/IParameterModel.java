/* Stand-in for the host platform: the model of a parameter form, which holds one org's parameters. */
package kd.bos.entity.datamodel;

public interface IParameterModel {
    long getOrgId();
}
