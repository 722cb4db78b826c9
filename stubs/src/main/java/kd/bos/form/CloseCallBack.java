// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.form;

/** Names the plug-in class and action told when a shown form closes. */
public class CloseCallBack {
	private String className;
	private String actionId;

	public CloseCallBack() {
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public String getActionId() {
		return actionId;
	}
}
