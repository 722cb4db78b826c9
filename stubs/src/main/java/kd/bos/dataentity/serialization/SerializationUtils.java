// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialization through fastjson. */
public class SerializationUtils {
	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static <T> T fromJsonString(String json, Class<T> cls) {
		return JSON.parseObject(json, cls);
	}
}
