// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Objects;

/** An object of an entity type: values by property; references load on first use. */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Object[] values;
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		this.values = new Object[type.getProperties().size()];
		for (int i = 0; i < values.length; i++) {
			DynamicProperty p = (DynamicProperty) type.getProperties().get(i);
			values[i] = p instanceof DynamicCollectionProperty
					? new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType())
					: convert(p.getKind(), null);
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getPkValue() {
		DynamicProperty p = type.getProperty("id");
		return p == null ? null : values[p.getOrdinal()];
	}

	public Object get(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p != null) {
			return get(p);
		}
		int dot = name == null ? -1 : name.indexOf('.');
		if (dot > 0) {
			String rest = name.substring(dot + 1);
			p = type.getProperty(name.substring(0, dot));
			if (p instanceof BasedataProp && "id".equalsIgnoreCase(rest)) {
				return values[((BasedataProp) p).getRefIdProp().getOrdinal()];
			}
			Object v = p == null ? null : get(p);
			if (v instanceof DynamicObjectCollection) {
				v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
			}
			if (p != null) {
				return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
			}
		}
		throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
	}

	public Object get(DynamicProperty p) {
		Object v = values[p.getOrdinal()];
		if (p instanceof BasedataProp && v == null) {
			Object id = values[((BasedataProp) p).getRefIdProp().getOrdinal()];
			if (id != null && !"".equals(id) && !Long.valueOf(0L).equals(id)) {
				// a reference whose entity is named by another field ("typeField") loads from that entity
				Object typeField = p.field == null ? null : p.field.attrs.get("typeField");
				String entity = ((BasedataProp) p).getBaseEntityId();
				if (typeField != null && kd.bos.standin.Meta.entity(getString(typeField.toString())) != null) {
					entity = getString(typeField.toString());
				}
				v = Objects.load(entity, id);
				values[p.getOrdinal()] = v;
			}
		}
		return v;
	}

	public void set(String name, Object value) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
		}
		set(p, value);
	}

	@SuppressWarnings("unchecked")
	public void set(DynamicProperty p, Object value) {
		int i = p.getOrdinal();
		if (p instanceof BasedataProp) {
			int idx = ((BasedataProp) p).getRefIdProp().getOrdinal();
			if (value instanceof DynamicObject) {
				values[i] = value;
				values[idx] = ((DynamicObject) value).getPkValue();
			} else {
				values[i] = null;
				values[idx] = convert(((DynamicProperty) ((BasedataProp) p).getRefIdProp()).getKind(), value);
			}
			state.setDirty(idx);
		} else if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection c = (DynamicObjectCollection) values[i];
			if (value == c) {
				return;
			}
			c.clear();
			if (value != null) {
				c.addAll((java.util.Collection<DynamicObject>) value);
			}
		} else {
			values[i] = convert(p.getKind(), value);
			if (p.getName().endsWith("_id")) {
				DynamicProperty ref = type.getProperty(p.getName().substring(0, p.getName().length() - 3));
				if (ref instanceof BasedataProp) {
					values[ref.getOrdinal()] = null;
				}
			}
		}
		state.setDirty(i);
	}

	public String getString(String name) {
		Object v = get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v.toString();
	}

	public long getLong(String name) {
		return toLong(get(name));
	}

	public int getInt(String name) {
		return (int) toLong(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return (BigDecimal) convert("decimal", get(name));
	}

	public boolean getBoolean(String name) {
		return (Boolean) convert("boolean", get(name));
	}

	public Date getDate(String name) {
		return (Date) convert("date", get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = get(name);
		return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
	}

	public ILocaleString getLocaleString(String name) {
		// This stub's locale string holds only the single text that getString returns and gives it
		// for every language, unlike the platform's, which keeps one text per language.
		String text = getString(name);
		return () -> text;
	}

	private static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	/** Converts a value to the kind of a property (string|long|int|decimal|date|boolean; other kinds keep it). */
	public static Object convert(String kind, Object v) {
		switch (kind) {
		case "string":
			if (v == null) {
				return "";
			}
			if (v instanceof Date) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
			}
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		case "long":
			return toLong(v);
		case "int":
			return (int) toLong(v);
		case "decimal":
			if (v == null || v instanceof BigDecimal) {
				return v == null ? BigDecimal.ZERO : v;
			}
			if (v instanceof Double || v instanceof Float) {
				return BigDecimal.valueOf(((Number) v).doubleValue());
			}
			String s = v.toString().trim();
			return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
		case "boolean":
			if (v == null || v instanceof Boolean) {
				return v != null && (Boolean) v;
			}
			if (v instanceof Number) {
				return ((Number) v).intValue() != 0;
			}
			return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
		case "date":
			if (v == null || v instanceof Date) {
				return v;
			}
			if (v instanceof Number) {
				return new Date(((Number) v).longValue());
			}
			String t = v.toString().trim();
			if (t.isEmpty()) {
				return null;
			}
			try {
				return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
			} catch (ParseException e) {
				throw new IllegalArgumentException("not a date: " + t);
			}
		default:
			return v;
		}
	}
}
