// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form;

/** How a form opens; the headless view opens every form the same way. */
public class OpenStyle {
	public void setShowType(ShowType showType) {
	}
}
