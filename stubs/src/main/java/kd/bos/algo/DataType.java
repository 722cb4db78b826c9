// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/** Column type of a data set. */
public class DataType {
	public static final DataType StringType = new DataType("String");
	public static final DataType LongType = new DataType("Long");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType DateType = new DataType("Date");
	public static final DataType TimestampType = new DataType("Timestamp");
	public static final DataType BooleanType = new DataType("Boolean");
	public static final DataType AnyType = new DataType("Any");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	/** The type of a sample value or of a class; AnyType when unknown or null. */
	public static DataType of(Object sampleValueOrClass) {
		if (sampleValueOrClass == null) {
			return AnyType;
		}
		Class<?> c = sampleValueOrClass instanceof Class<?> k ? k : sampleValueOrClass.getClass();
		if (c == String.class) {
			return StringType;
		}
		if (c == Long.class || c == long.class) {
			return LongType;
		}
		if (c == Integer.class || c == int.class || c == Short.class || c == Byte.class) {
			return IntegerType;
		}
		if (c == BigDecimal.class || c == BigInteger.class || c == Double.class || c == Float.class) {
			return BigDecimalType;
		}
		if (c == Boolean.class || c == boolean.class) {
			return BooleanType;
		}
		if (java.sql.Timestamp.class.isAssignableFrom(c)) {
			return TimestampType;
		}
		if (Date.class.isAssignableFrom(c)) {
			return DateType;
		}
		return AnyType;
	}

	@Override
	public String toString() {
		return name;
	}
}
