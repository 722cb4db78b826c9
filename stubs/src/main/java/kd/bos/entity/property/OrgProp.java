// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.standin.FieldMeta;

/** A reference to an org; the org function and view scheme come from the field's metadata ("orgFunc", "orgViewScheme"). */
public class OrgProp extends BasedataProp {
	public OrgProp(String name, String alias, String baseEntityId, FieldMeta field) {
		super(name, alias, baseEntityId, field);
	}

	public OrgViewSchemeProp getOrgViewScheme() {
		Object number = field == null ? null : field.attrs.get("orgViewScheme");
		return number == null ? null : new OrgViewSchemeProp(number.toString());
	}

	public String getOrgFunc() {
		Object func = field == null ? null : field.attrs.get("orgFunc");
		return func == null ? null : func.toString();
	}
}
