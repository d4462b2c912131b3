/* Stand-in for the host platform: reads a serialized data entity (JSON) back into an object of the type's class. */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.clr.ClrEntityType;

public class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static Object deSerializerFromString(String text, ClrEntityType type) {
        return JSON.parseObject(text, type.getType());
    }
}
