/*
 * Checks the click handler for a scheduled task's entry. While the task runs, the first click
 * opens the progress form on the parent view and a second click opens nothing more. With no parent
 * view, the click only warns, and once the task has ended it says so and asks for the task to be
 * cleared.
 */
package kd.mmc.mds.common.deliveryquery.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.standin.HeadlessView;
import kd.bos.standin.Tasks;

/**
 * The scheduler UI's click on a delivery query task.
 */
public class DeliveryQueryClickTest {

	/**
	 * Single-use gate shared by the test and the task thread; after countDown, every later
	 * WaitingTask returns at once.
	 */
	static final CountDownLatch RELEASE = new CountDownLatch(1);

	/** A task that runs until the test releases it. */
	public static class WaitingTask extends AbstractTask {
		@Override
		public void execute(RequestContext context, Map<String, Object> params) {
			try {
				RELEASE.await();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set instead of swallowing it, and the task then just
				// ends.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	void clickOpensProgressOnceThenReportsTheEnd() {
		JobInfo job = new JobInfo();
		job.setTaskClassname(WaitingTask.class.getName());
		job.setAppId("mds");
		String taskId = JobClient.dispatch(job);
		JobFormInfo formInfo = new JobFormInfo(job);
		formInfo.setCaption("delivery");
		HeadlessView main = new HeadlessView();
		HeadlessView parent = new HeadlessView();

		DeliveryQueryClick click = new DeliveryQueryClick();
		click.init(taskId, formInfo, main, parent);
		click.click(new ClickEventArgs());
		// The second click comes while the task still waits on RELEASE and must not show a second
		// form.
		click.click(new ClickEventArgs());
		assertEquals(1, parent.shownForms().size());
		FormShowParameter shown = parent.shownForms().get(0);
		assertEquals("sch_taskprogress", shown.getFormId());
		assertEquals("delivery", shown.getCaption());
		assertEquals("mds", shown.getCustomParams().get("ServiceAppId"));
		assertEquals(taskId, shown.getCustomParams().get("sch_taskid"));
		assertEquals(shown.getPageId(), click.getProgressPageId());

		DeliveryQueryClick closed = new DeliveryQueryClick();
		// A null parent view plays the launching page that has been closed.
		closed.init(taskId, formInfo, main, null);
		ClickEventArgs args = new ClickEventArgs();
		closed.click(args);
		assertEquals("启动任务的页面已经关闭，不能再打开进度界面", main.messages().get(0));
		assertFalse(args.isClearTask());

		RELEASE.countDown();
		Tasks.await(taskId, 10000);
		// The same click after the task has finished marks the args to clear the task.
		closed.click(args);
		assertTrue(args.isClearTask());
		assertEquals("任务已经结束，可以在此处打开结果查看界面", main.messages().get(1));
	}
}
