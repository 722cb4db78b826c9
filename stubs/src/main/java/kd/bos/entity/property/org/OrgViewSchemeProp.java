// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.entity.property.org;

/** The org view scheme bound to an org field. */
public class OrgViewSchemeProp {
	private final String number;

	public OrgViewSchemeProp(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
