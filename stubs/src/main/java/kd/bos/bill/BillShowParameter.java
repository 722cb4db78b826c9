// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Shows one bill, by its pk, in a status; the headless view shows no bill, so it keeps neither. */
public class BillShowParameter extends FormShowParameter {
	public void setPkId(Object pkId) {
	}

	public void setStatus(OperationStatus status) {
	}
}
