/*
 * Holds table definitions by name and builds the index signatures that TableDef and TableInfo
 * compare. addTable rejects a name that matches an existing key regardless of case.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.TableDef.ColumnDef;

public class SchemaMap extends PageMap<String, TableDef> {

    public static final String KEY_SEPARATOR = "@";
    public static final char COLUMN_SEPARATOR = '#';

    public SchemaMap() {
    }

    public SchemaMap(PageMap<String, TableDef> tables) {
        for (TableDef def : tables.values()) {
            this.addTable(def);
        }
    }

    public void addTable(TableDef def) {

        // The comparison ignores case, so "Orders" is rejected when "orders" is present, while the
        // stored key keeps the case it was given.
        for (String key : this.keys()) {
            if (key.equalsIgnoreCase(def.name)) {
                Message.TableIndexExisted.raise(def.name);
            }
        }

        this.put(def.name, def);
    }

    /**
     * Accepts only non-blank names made of letters, digits and underscores: "a_1" passes, while
     * "a-1" and " " raise InvalidName.
     */
    public static void checkName(String str) {
        if (str == null || str.trim().length() < 1) {
            Message.InvalidName.raise(str);
        }
        for (char ch : str.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '_') {
                /* ok */
            } else {
                Message.InvalidName.raise(str);
            }
        }
    }

    /**
     * Column names are joined with '#' after the table name and '@': table "t" with columns a and
     * b gives "t@a#b".
     */
    public static String buildIndexKey(String tableName, boolean primary, ColumnDef[] columns) {
        StringBuilder sb = new StringBuilder();
        for (ColumnDef cd : columns) {
            if (sb.length() > 0) {
                sb.append(COLUMN_SEPARATOR);
            }
            sb.append(cd.name);
        }
        return tableName + KEY_SEPARATOR + sb.toString();
    }
}
