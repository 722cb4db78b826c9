// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.context;

/** The current user and org of a run. Set by whoever starts the run, on its own thread. */
public class RequestContext {
	private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();

	private String userId = "";
	private long orgId;
	private final String client = "standin";
	private String loginIP = "";

	public static RequestContext get() {
		return LOCAL.get();
	}

	public static void set(RequestContext rc) {
		LOCAL.set(rc);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getClient() {
		return client;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}
}
