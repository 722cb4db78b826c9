// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.datamodel;

/** The data of a form: header values and entry rows. */
public interface IDataModel {
	Object getValue(String key);

	/** The value of a field in row rowIndex (0-based) of the entry holding that field. */
	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);
}
