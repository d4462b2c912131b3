/* Stand-in for the host platform: outcome of an accounting hub service call. */
package kd.bos.ext.fi.ai.v2.fah.service.enums;

public enum FahServiceResultStatusEnum {
    Success, Failed
}
