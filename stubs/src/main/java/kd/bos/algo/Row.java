// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a data set. Columns are read by 0-based index or by name (case-insensitive; a dotted
 * name is just a column name). An unknown column throws. The typed getters convert compatible values.
 */
public interface Row {
	Object get(String field);

	Long getLong(int index);

	Long getLong(String field);

	Integer getInteger(int index);

	Integer getInteger(String field);

	String getString(int index);

	String getString(String field);

	BigDecimal getBigDecimal(int index);

	BigDecimal getBigDecimal(String field);

	Date getDate(int index);

	Date getDate(String field);

	Boolean getBoolean(String field);
}
