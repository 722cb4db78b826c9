// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

/** One field of an entity's metadata. */
public class FieldMeta {
	public final String key;
	public final String column;
	/** string|long|int|decimal|date|boolean|ref|multi */
	public final String type;
	/** referenced entity (ref and multi) */
	public final String ref;
	/** table of the rows (multi only) */
	public final String table;
	/** all keys of the object form (e.g. "orgFunc", "orgViewScheme" of an org field); empty for the short form */
	public final java.util.Map<String, Object> attrs;

	public FieldMeta(String key, String column, String type, String ref, String table, java.util.Map<String, Object> attrs) {
		this.attrs = attrs;
		this.key = key;
		this.column = column;
		this.type = type;
		this.ref = ref;
		this.table = table;
	}

	/** SQL type of the column. */
	public String sqlType() {
		switch (type) {
		case "string": return "varchar(2000)";
		case "int": return "int";
		case "decimal": return "decimal(23,10)";
		case "date": return "timestamp";
		case "boolean": return "boolean";
		case "ref": {
			EntityMeta m = Meta.entity(ref);
			return m != null && m.stringId ? "varchar(200)" : "bigint";
		}
		default: return "bigint";
		}
	}
}
