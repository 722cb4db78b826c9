// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.FieldMeta;

/** A reference to a base-data object; its id is held by the reference-id property ("<name>_id"). */
public class BasedataProp extends DynamicProperty {
	private final String baseEntityId;
	private IDataEntityProperty refIdProp;

	public BasedataProp(String name, String alias, String baseEntityId, FieldMeta field) {
		super(name, alias, "ref", field);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public IDataEntityProperty getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(IDataEntityProperty refIdProp) {
		this.refIdProp = refIdProp;
	}
}
