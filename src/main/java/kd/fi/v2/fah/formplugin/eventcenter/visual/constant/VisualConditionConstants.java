/*
 * Enums shared by the visual-condition plugin and manager. RequestType values tag outgoing
 * PluginCallbackEvent instances, with EVENT_INIT used as the dataType of the initial data.
 * ResponseType values are what incoming custom event names are matched against.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.constant;

public class VisualConditionConstants {
    /**
     * 请求的类型枚举，主要用于接收前端请求时判断请求类型
     */
    public enum RequestType {
        EVENT_NODE_UPDATE, EVENT_NODES_UPDATE, EVENT_SAVE, EVENT_INIT, EVENT_NODE_GENERATE, EVENT_CREATE, EVENT_DELETE_CONTAINER;
    }

    /**
     * 响应的类型枚举，主要用于返回前端时说明当前返回的类型。
     */
    public enum ResponseType {
        // 向后端请求返回的类型说明：
        /**
         * 当前选中节点的数据信息，包括节点的基本信息（id、type、data等），以及节点的样式信息（宽、高和定位等），可能会包含edge的信息，当前选中节点相关edge的信息等。
         */
        DATA_NODE_SELECT,
        /**
         * 回传给前端的保存确认信息，包括保存后的返回信息，以及数据显示内容等。
         */
        DATA_SAVE,
        /**
         * 回传给前端的错误信息内容。
         */
        DATA_ERROR_MESSAGE,
        /**
         * 初始化可视化事件条件配置，基础数据的构建。
         */
        DATA_INIT,
        /**
         * 节点修改时返回给前端解析处理
         */
        DATA_CHANGE,
        /**
         * 生成要素节点 包含连线信息
         */
        DATA_NODE_GENERATE,
        /**
         * 添加结果节点信息
         */
        DATA_CHILDNODE_ADD;

        /**
         * The match on the constant name is exact and case-sensitive: "DATA_INIT" returns
         * DATA_INIT, but "data_init" or null returns null, so callers must handle a null result.
         */
        public static ResponseType getByName(String name) {
            for (ResponseType responseType : ResponseType.values()) {
                if (responseType.name().equals(name)) {
                    return responseType;
                }
            }
            return null;
        }
    }
}
