/*
 * Holds fixed byte widths and works out field lengths from a BoxLength annotation on a field or
 * method.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxLength;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FieldSizes {
    public static final int flagA = 1;
    public static final int flagB = 1;
    public static final int flagC = 1;
    public static final int flagD = 2;
    public static final int flagE = 2;
    public static final int flagF = 4;
    public static final int flagG = 8;
    public static final int flagH = 4;
    public static final int flagI = 8;
    public static final int flagJ = 1;
    public static final int flagK = 2 * 8;

    /**
     * Two bytes per character plus flagH; for example, col = 10 gives 2 * 10 + 4 = 24.
     */
    public static int stringLength(int col) {
        return 2 * col + flagH;
    }

    /**
     * Returns -1 when there is no BoxLength annotation. Otherwise it uses the annotated value,
     * converted with stringLength when the field type or method return type is String, so a value
     * of 10 becomes 24.
     */
    public static int boxLengthOf(AccessibleObject fm) {
        BoxLength bl = fm.getAnnotation(BoxLength.class);
        if (bl != null) {
            int len = bl.value();
            {
                Class<?> cls;
                if (fm instanceof Field) {
                    Field field = (Field) fm;
                    cls = field.getType();
                } else {
                    Method method = (Method) fm;
                    cls = method.getReturnType();
                }
                if (cls == String.class) {
                    len = stringLength(len);
                }
            }
            return len;
        }
        return -1;
    }

}
