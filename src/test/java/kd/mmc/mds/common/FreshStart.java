package kd.mmc.mds.common;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

/**
 * Starts each test from an empty database with user 1 in org 100 as the current context.
 */
public class FreshStart {

	public static RequestContext start() {
		Store.reset();
		RequestContext ctx = new RequestContext();
		ctx.setUserId("1");
		ctx.setOrgId(100L);
		RequestContext.set(ctx);
		return ctx;
	}
}
