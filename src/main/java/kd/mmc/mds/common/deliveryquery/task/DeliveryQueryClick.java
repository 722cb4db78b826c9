/*
 * Handles clicks on a scheduled delivery-query task. If the task has ended, it clears the task and
 * shows a message. If the page that launched the task is closed, it only reports that. Otherwise
 * it opens a modal progress form on the parent view. That form receives the serialized job form
 * info, the app id and the task id as custom params, and its page id is recorded on this click
 * handler.
 */
package kd.mmc.mds.common.deliveryquery.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public class DeliveryQueryClick extends AbstractTaskClick {

	public void click(ClickEventArgs e){
		TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        if(taskInfo.isTaskEnd()){
            // Marks the event so the finished task is cleared, then tells the user the result view
            // can be opened from here.
            e.setClearTask(true);
            this.getMainView().showMessage(ResManager.loadKDString("任务已经结束，可以在此处打开结果查看界面", "DeliveryQueryClick_0", "mmc-mds-common",  new Object[0]));
        } else if(parentView == null){
            this.getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面", "DeliveryQueryClick_1", "mmc-mds-common",  new Object[0]));
        } else{
            this.showProgressForm(parentView);
        }
	}
	
    public void itemClick(ItemClickEventArgs itemClickEventArgs) {}

    public boolean release(){ 
    	return true; 
    }
    
    private void showProgressForm(IFormView view) {
        // Returns early when a progress form already exists, so repeated clicks do not stack modal
        // forms.
        if(this.isExistProgressForm()) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(!StringUtils.isBlank(this.getJobFormInfo().getCaption())) {
            showParameter.setCaption(this.getJobFormInfo().getCaption());
        }
        showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
        String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
        showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
        view.showForm(showParameter);
        // The form is shown on the parent view, but the click is handled in the main view, so the
        // action is sent through the main view.
        this.getMainView().sendFormAction(view);
       // Stores the page id of the form just opened.
       setProgressPageId(showParameter.getPageId());
    }
	
}
