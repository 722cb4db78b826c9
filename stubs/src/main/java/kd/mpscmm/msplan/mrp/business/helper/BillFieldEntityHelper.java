// Stand-in of another product's service API (kd.mpscmm.*) for building and testing mmc-mds-common; not that product itself.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillFieldEntityHelper {
	/** The metadata type name of the property: string, long, int, decimal, date, boolean, ref or multi. */
	public static String getMetaDataFieldType(DynamicProperty prop) {
		return prop.field != null ? prop.field.type : prop.getKind();
	}
}
