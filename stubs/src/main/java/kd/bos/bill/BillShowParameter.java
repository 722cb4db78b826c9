// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Shows one bill, by its pk, in a status. */
public class BillShowParameter extends FormShowParameter {
	private Object pkId;
	private OperationStatus status;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}
}
