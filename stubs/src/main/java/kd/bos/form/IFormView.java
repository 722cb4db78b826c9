// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** A form page: its model, page cache, controls, and what it shows the user. */
public interface IFormView {
	IDataModel getModel();

	IPageCache getPageCache();

	Control getControl(String key);

	void updateView(String key);

	void setEnable(Boolean enable, String... keys);

	void showMessage(String msg);

	void showMessage(String title, String detail, MessageTypes type);

	void showSuccessNotification(String msg);

	void showTipNotification(String msg);

	void showFieldTip(FieldTip tip);

	void showForm(FormShowParameter parameter);

	void sendFormAction(IFormView view);
}
