// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.LinkedHashMap;

/** Metadata of an entity (header) or of one of its entries. */
public class EntityMeta {
	public final String name;
	public final String table;
	public final boolean stringId;
	public final EntityMeta parent;
	public final LinkedHashMap<String, FieldMeta> fields = new LinkedHashMap<>();
	public final LinkedHashMap<String, EntityMeta> entries = new LinkedHashMap<>();
	/** extra tables only raw SQL touches: table -> column -> SQL type */
	public final LinkedHashMap<String, LinkedHashMap<String, String>> tables = new LinkedHashMap<>();

	public EntityMeta(String name, String table, boolean stringId, EntityMeta parent) {
		this.name = name;
		this.table = table;
		this.stringId = stringId;
		this.parent = parent;
	}

	public String pkColumn() {
		return parent == null ? "fid" : "fentryid";
	}
}
