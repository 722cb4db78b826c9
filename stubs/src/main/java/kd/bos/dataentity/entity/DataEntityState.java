// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Change flags of one object, by property ordinal. */
public class DataEntityState {
	private final BitSet dirty = new BitSet();
	private final BitSet bizChanged = new BitSet();

	public void setDirty(ISimpleProperty prop, boolean value) {
		dirty.set(prop.getOrdinal(), value);
	}

	public boolean isDirty(IDataEntityProperty prop) {
		return dirty.get(prop.getOrdinal());
	}

	public void setBizChanged(int ordinal, boolean value) {
		bizChanged.set(ordinal, value);
	}

	public boolean isBizChanged(int ordinal) {
		return bizChanged.get(ordinal);
	}

	void setDirty(int ordinal) {
		dirty.set(ordinal);
	}

	/** Forgets all flags (after a load). */
	public void clear() {
		dirty.clear();
		bizChanged.clear();
	}
}
