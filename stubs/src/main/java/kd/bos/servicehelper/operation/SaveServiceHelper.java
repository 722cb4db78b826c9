// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.standin.Objects;

/** Saves whole objects (header, entries, multi-basedata rows) in one transaction; new objects get ids. */
public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		try (TXHandle tx = TX.required()) {
			try {
				for (DynamicObject o : dataEntities) {
					Objects.save(o);
				}
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
		return dataEntities;
	}

	public static void update(DynamicObject dataEntity) {
		save(new DynamicObject[] { dataEntity });
	}
}
