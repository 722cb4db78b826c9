// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Objects;
import kd.bos.standin.Query;

/** Entity-level data access: queries through kd.bos.standin.Query, objects through kd.bos.standin.Objects. */
public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** Flattened header x entry rows of the entity; see Query for the select and filter forms. */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return Query.dataSet(entityName, selectFields, filters, null, 0);
	}

	public DynamicObject newDynamicObject(String entityName) {
		return Objects.create(entityName);
	}

	public long genLongId(String entityName) {
		return ID.genLongId();
	}

	public long[] genLongIds(String entityName, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = ID.genLongId();
		}
		return ids;
	}

	/** Stores new objects (with their entries); an id of 0 gets a new one. */
	public void insert(DynamicObject[] objs) {
		for (DynamicObject o : objs) {
			Objects.save(o);
		}
	}
}
