// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Entity metadata read once from metadata/*.json on the class path. */
public class Meta {
	private static Map<String, EntityMeta> all;

	public static EntityMeta entity(String name) {
		return name == null ? null : load().get(name.toLowerCase());
	}

	public static Collection<EntityMeta> all() {
		return Collections.unmodifiableCollection(load().values());
	}

	private static synchronized Map<String, EntityMeta> load() {
		if (all != null) {
			return all;
		}
		Map<String, EntityMeta> map = new LinkedHashMap<>();
		try {
			List<String> texts = new ArrayList<>();
			Enumeration<URL> urls = Meta.class.getClassLoader().getResources("metadata");
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
					for (File f : files == null ? new File[0] : files) {
						texts.add(new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					}
				} else if ("jar".equals(url.getProtocol())) {
					JarURLConnection con = (JarURLConnection) url.openConnection();
					con.setUseCaches(false);
					try (JarFile jar = con.getJarFile()) {
						for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
							JarEntry e = en.nextElement();
							if (e.getName().startsWith("metadata/") && e.getName().endsWith(".json")) {
								try (InputStream in = jar.getInputStream(e)) {
									texts.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
								}
							}
						}
					}
				}
			}
			for (String text : texts) {
				JSONObject o = JSON.parseObject(text, Feature.OrderedField);
				String name = o.getString("name");
				String table = o.getString("table");
				EntityMeta m = new EntityMeta(name, table == null ? "t_" + name : table, "string".equals(o.getString("idType")), null);
				fill(m, o);
				JSONObject tables = o.getJSONObject("tables");
				if (tables != null) {
					for (String t : tables.keySet()) {
						LinkedHashMap<String, String> cols = new LinkedHashMap<>();
						JSONObject c = tables.getJSONObject(t);
						for (String col : c.keySet()) {
							cols.put(col, c.getString(col));
						}
						m.tables.put(t, cols);
					}
				}
				map.put(name.toLowerCase(), m);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read metadata: " + e.getMessage(), e);
		}
		all = map;
		return all;
	}

	private static void fill(EntityMeta m, JSONObject o) {
		JSONObject fields = o.getJSONObject("fields");
		if (fields != null) {
			for (String key : fields.keySet()) {
				Object v = fields.get(key);
				String type, column = null, ref = null, table = null;
				java.util.Map<String, Object> attrs = java.util.Map.of();
				if (v instanceof JSONObject) {
					JSONObject f = (JSONObject) v;
					type = f.getString("type");
					column = f.getString("column");
					ref = f.getString("ref");
					table = f.getString("table");
					attrs = f;
				} else {
					type = String.valueOf(v);
				}
				if (!"multi".equals(type) && !List.of("string", "long", "int", "decimal", "date", "boolean", "ref").contains(type)) {
					ref = type;
					type = "ref";
				}
				if ("multi".equals(type) && table == null) {
					table = m.table + "_" + key;
				}
				m.fields.put(key, new FieldMeta(key, column == null ? "f" + key.toLowerCase() : column, type, ref, table, attrs));
			}
		}
		JSONObject entries = o.getJSONObject("entries");
		if (entries != null) {
			for (String key : entries.keySet()) {
				JSONObject e = entries.getJSONObject(key);
				String table = e.getString("table");
				EntityMeta em = new EntityMeta(key, table == null ? m.table + "_" + key : table, false, m);
				fill(em, e);
				m.entries.put(key, em);
			}
		}
	}
}
