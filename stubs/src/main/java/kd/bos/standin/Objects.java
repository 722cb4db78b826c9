// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.id.ID;

/** Whole objects of the metadata entities: types, load, create, save; and free rows. */
public class Objects {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<List<String>, DynamicObjectType> FLAT = new ConcurrentHashMap<>();

	/** The type of an entity's header objects, or null for an unknown entity. */
	public static MainEntityType type(String entity) {
		EntityMeta m = Meta.entity(entity);
		if (m == null) {
			return null;
		}
		return TYPES.computeIfAbsent(m.name, k -> {
			MainEntityType t = new MainEntityType(m.name, m);
			addProperties(t, m);
			return t;
		});
	}

	private static void addProperties(DynamicObjectType t, EntityMeta m) {
		t.addProperty(new DynamicSimpleProperty("id", m.pkColumn(), m.stringId ? "string" : "long", null));
		if (m.parent != null) {
			t.addProperty(new DynamicSimpleProperty("seq", "fseq", "int", null));
		}
		for (FieldMeta f : m.fields.values()) {
			if ("ref".equals(f.type)) {
				addRef(t, f.key, f.column, f.ref, f);
			} else if ("multi".equals(f.type)) {
				DynamicObjectType item = new DynamicObjectType(f.key);
				item.addProperty(new DynamicSimpleProperty("pkid", "fpkid", "long", null));
				addRef(item, "fbasedataid", "fbasedataid", f.ref, null);
				t.addProperty(new DynamicCollectionProperty(f.key, "multi", item, f));
			} else {
				t.addProperty(new DynamicSimpleProperty(f.key, f.column, f.type, f));
			}
		}
		for (EntityMeta e : m.entries.values()) {
			EntryType et = new EntryType(e.name, e);
			addProperties(et, e);
			t.addProperty(new DynamicCollectionProperty(e.name, "entry", et, null));
		}
	}

	private static void addRef(DynamicObjectType t, String key, String column, String ref, FieldMeta f) {
		BasedataProp p = "bos_org".equalsIgnoreCase(ref) ? new OrgProp(key, column, ref, f) : new BasedataProp(key, column, ref, f);
		EntityMeta r = Meta.entity(ref);
		DynamicSimpleProperty id = new DynamicSimpleProperty(key + "_id", "", r != null && r.stringId ? "string" : "long", null);
		t.addProperty(p);
		t.addProperty(id);
		p.setRefIdProp(id);
	}

	/** A new empty object of the entity (decimals ZERO, strings "", booleans false, empty entries). */
	public static DynamicObject create(String entity) {
		MainEntityType t = type(entity);
		if (t == null) {
			throw new IllegalArgumentException("unknown entity " + entity);
		}
		return new DynamicObject(t);
	}

	/** The whole stored object (entries, sub-entries, multi-basedata rows), or null when missing. */
	public static DynamicObject load(String entity, Object id) {
		EntityMeta m = Meta.entity(entity);
		if (m == null) {
			throw new IllegalArgumentException("unknown entity " + entity);
		}
		Object pk = DynamicObject.convert(m.stringId ? "string" : "long", id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
		if (id == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
			return null;
		}
		List<Map<String, Object>> rows = Store.query("select * from " + m.table + " where fid=?", pk);
		if (rows.isEmpty()) {
			return null;
		}
		DynamicObject o = new DynamicObject(type(m.name));
		fill(o, m, rows.get(0));
		return o;
	}

	private static void fill(DynamicObject o, EntityMeta m, Map<String, Object> row) {
		Object pk = row.get(m.pkColumn());
		o.set("id", pk);
		if (m.parent != null) {
			o.set("seq", row.get("fseq"));
		}
		for (FieldMeta f : m.fields.values()) {
			if ("multi".equals(f.type)) {
				DynamicObjectCollection c = o.getDynamicObjectCollection(f.key);
				for (Map<String, Object> r : Store.query("select * from " + f.table + " where fid=? order by fpkid", pk)) {
					DynamicObject item = new DynamicObject(c.getDynamicObjectType());
					item.set("pkid", r.get("fpkid"));
					item.set("fbasedataid", r.get("fbasedataid"));
					item.getDataEntityState().clear();
					c.add(item);
				}
			} else {
				o.set(f.key, row.get(f.column.toLowerCase()));
			}
		}
		for (EntityMeta e : m.entries.values()) {
			DynamicObjectCollection c = o.getDynamicObjectCollection(e.name);
			for (Map<String, Object> r : Store.query("select * from " + e.table + " where fid=? order by fseq, fentryid", pk)) {
				DynamicObject item = new DynamicObject(c.getDynamicObjectType());
				fill(item, e, r);
				c.add(item);
			}
		}
		o.getDataEntityState().clear();
	}

	/** Inserts or updates the header and rewrites its entries and multi-basedata rows; new ids from ID.genLongId(). */
	public static void save(DynamicObject obj) {
		EntityMeta m = obj.getDynamicObjectType().meta;
		if (m == null || m.parent != null) {
			throw new IllegalArgumentException("not an entity object: " + obj.getDynamicObjectType().getName());
		}
		Store.ensureTables();
		Object pk = newId(obj, m.stringId);
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		columns(obj, m, cols, vals);
		if (Store.query("select fid from " + m.table + " where fid=?", pk).isEmpty()) {
			cols.add(0, "fid");
			vals.add(0, pk);
			insert(m.table, cols, vals);
		} else if (!cols.isEmpty()) {
			vals.add(pk);
			Store.update("update " + m.table + " set " + String.join("=?, ", cols) + "=? where fid=?", vals.toArray());
		}
		saveChildren(obj, m, pk);
	}

	private static Object newId(DynamicObject o, boolean stringId) {
		Object pk = o.getPkValue();
		if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
			long id = ID.genLongId();
			o.set("id", stringId ? String.valueOf(id) : id);
		}
		return o.getPkValue();
	}

	private static void columns(DynamicObject o, EntityMeta m, List<String> cols, List<Object> vals) {
		for (FieldMeta f : m.fields.values()) {
			if (!"multi".equals(f.type) && !cols.contains(f.column.toLowerCase()) && !f.column.equalsIgnoreCase(m.pkColumn())) {
				cols.add(f.column.toLowerCase());
				vals.add(o.get("ref".equals(f.type) ? f.key + "_id" : f.key));
			}
		}
	}

	private static void insert(String table, List<String> cols, List<Object> vals) {
		Store.update("insert into " + table + " (" + String.join(", ", cols) + ") values (" + "?, ".repeat(cols.size() - 1) + "?)", vals.toArray());
	}

	private static void saveChildren(DynamicObject o, EntityMeta m, Object pk) {
		for (FieldMeta f : m.fields.values()) {
			if ("multi".equals(f.type)) {
				Store.update("delete from " + f.table + " where fid=?", pk);
				for (DynamicObject item : o.getDynamicObjectCollection(f.key)) {
					if (item.getLong("pkid") == 0L) {
						item.set("pkid", ID.genLongId());
					}
					insert(f.table, List.of("fpkid", "fid", "fbasedataid"), Arrays.asList(item.get("pkid"), pk, item.get("fbasedataid_id")));
				}
			}
		}
		for (EntityMeta e : m.entries.values()) {
			deleteRows(e, pk);
			DynamicObjectCollection rows = o.getDynamicObjectCollection(e.name);
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				Object id = newId(row, false);
				row.set("seq", i + 1);
				List<String> cols = new ArrayList<>(List.of("fentryid", "fid", "fseq"));
				List<Object> vals = new ArrayList<>(Arrays.asList(id, pk, i + 1));
				columns(row, e, cols, vals);
				insert(e.table, cols, vals);
				saveChildren(row, e, id);
			}
		}
	}

	/** Deletes the rows of entry e under the parent id, with their sub-entry and multi-basedata rows. */
	private static void deleteRows(EntityMeta e, Object parentId) {
		boolean nested = e.entries.size() > 0 || e.fields.values().stream().anyMatch(f -> "multi".equals(f.type));
		if (nested) {
			for (Map<String, Object> r : Store.query("select fentryid from " + e.table + " where fid=?", parentId)) {
				Object id = r.get("fentryid");
				for (FieldMeta f : e.fields.values()) {
					if ("multi".equals(f.type)) {
						Store.update("delete from " + f.table + " where fid=?", id);
					}
				}
				for (EntityMeta sub : e.entries.values()) {
					deleteRows(sub, id);
				}
			}
		}
		Store.update("delete from " + e.table + " where fid=?", parentId);
	}

	/** A free row whose properties are exactly the given keys (values kept as given). */
	public static DynamicObject flat(LinkedHashMap<String, Object> values) {
		List<String> keys = new ArrayList<>(values.keySet());
		DynamicObjectType t = FLAT.computeIfAbsent(keys, k -> {
			DynamicObjectType ft = new DynamicObjectType("row");
			for (String key : k) {
				ft.addProperty(new DynamicSimpleProperty(key, key, "any", null));
			}
			return ft;
		});
		DynamicObject o = new DynamicObject(t);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			o.set((DynamicProperty) t.getProperty(e.getKey()), e.getValue());
		}
		o.getDataEntityState().clear();
		return o;
	}
}
