/*
 * Snapshots a TableDef's indexes into an array and checks them on construction: each stored
 * signature must equal one rebuilt from the table name and columns, and at most one index may be
 * primary; that index is kept in primaryIndex, which is null when none is primary.
 */
package zalsaTix.bytecodes;

public final class TableInfo {

	public final TableDef def;
	public final String name;
	public TableDef.IndexDef primaryIndex;
	public final TableDef.IndexDef[] indexes;

	public TableInfo(TableDef td) {
		def = td;
		name = this.def.name;
		indexes = this.def.indexes.toArray(TableDef.IndexDef.class);
		for (int i = 0; i < indexes.length; i++) {
			final TableDef.IndexDef index = indexes[i];
			final String sign = SchemaMap.buildIndexKey(name, index.primary,
					index.columns);
			if (!sign.equals(index.signature)) {
				Exceptions.fail();
			}

			if (index.primary) {
				if (primaryIndex != null) {
					Exceptions.fail();
				}
				primaryIndex = index;
			}
		}
	}
}
