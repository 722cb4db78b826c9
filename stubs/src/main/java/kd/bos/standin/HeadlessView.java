// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/** A form page without a client: records what it would show. Unknown controls are Labels. */
public class HeadlessView implements IFormView {
	private final AbstractFormDataModel model = new AbstractFormDataModel() {
	};
	private final Map<String, String> cache = new HashMap<>();
	private final IPageCache pageCache = new IPageCache() {
		public String get(String key) {
			return cache.get(key);
		}

		public void put(String key, String value) {
			cache.put(key, value);
		}
	};
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private final List<String> notifications = new ArrayList<>();
	private final List<FieldTip> fieldTips = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();

	@Override
	public AbstractFormDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public Control getControl(String key) {
		return controls.computeIfAbsent(key, k -> new Label());
	}

	/** The headless page has no client to refresh. */
	@Override
	public void updateView(String key) {
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String k : keys) {
			enabled.put(k, enable);
		}
	}

	/** False only for keys disabled through setEnable. */
	public boolean isEnabled(String key) {
		return enabled.getOrDefault(key, true);
	}

	@Override
	public void showMessage(String msg) {
		messages.add(msg);
	}

	/** Recorded as title, a line break and the detail. */
	@Override
	public void showMessage(String title, String detail, MessageTypes type) {
		messages.add(title + "\n" + detail);
	}

	@Override
	public void showSuccessNotification(String msg) {
		notifications.add(msg);
	}

	@Override
	public void showTipNotification(String msg) {
		notifications.add(msg);
	}

	@Override
	public void showFieldTip(FieldTip tip) {
		fieldTips.add(tip);
	}

	/** Records the form and gives it a page id. */
	@Override
	public void showForm(FormShowParameter parameter) {
		if (parameter.getPageId() == null) {
			parameter.setPageId(String.valueOf(kd.bos.id.ID.genLongId()));
		}
		shownForms.add(parameter);
	}

	/** The headless page has no client to send actions to. */
	@Override
	public void sendFormAction(IFormView view) {
	}

	public List<String> messages() {
		return messages;
	}

	public List<String> notifications() {
		return notifications;
	}

	public List<FieldTip> fieldTips() {
		return fieldTips;
	}

	public List<FormShowParameter> shownForms() {
		return shownForms;
	}

	/** The page cache's values by key. */
	public Map<String, String> pageCache() {
		return cache;
	}
}
