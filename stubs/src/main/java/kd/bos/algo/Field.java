// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;


/** A column of a data set; the alias equals the name. */
public class Field {
	private final String name;
	private final DataType dataType;

	public Field(String name, DataType type) {
		this.name = name;
		this.dataType = type == null ? DataType.AnyType : type;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
