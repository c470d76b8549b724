/*
 * Static helpers: toMap reads every key BeanInfo lists for the object's class into a new HashMap,
 * and bytesToString formats a byte array, printing [NULL] for null.
 */
package zalsaTix.bytecodes;

import java.util.Arrays;
import java.util.HashMap;

public class BeanMaps {

    public static HashMap<String, Object> toMap(Object obj) {
        BeanInfo bean = BeanInfo.forClass(obj.getClass());
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (String p : bean.keys(obj)) {
            map.put(p, bean.read(obj, p));
        }
        return map;
    }

    public static String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return "[NULL]";
        }
        return Arrays.toString(bytes);
    }
}
