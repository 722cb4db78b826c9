// Stand-in of the platform API (kd.bos.*) for building and testing mmc-mds-common; not the platform itself.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.standin.Tasks;

/** A task the scheduler runs on a worker thread. */
public abstract class AbstractTask {
	public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

	/** Reports progress (0..100) and a text to the task's record. */
	protected void feedbackProgress(int percent, String desc, Object customData) {
		Tasks.feedback(percent, desc);
	}
}
