/*
 * Stand-in for the host platform: hands a real-time job to the scheduler and shows its progress
 * form, which calls the opener back when it closes. The scheduler is an engine of the wider
 * product: the stand-in records the job (task class and parameters) and shows the progress form;
 * the task itself is another application's and is not run.
 */
package kd.bos.schedule.form;

import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Host;

public class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        Host.record("dispatchJob: " + info.getJobInfo().getTaskClassname() + " " + JSON.toJSONString(new TreeMap<>(info.getJobInfo().getParams())));
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_jobform");
        progress.setCaption(info.getCaption());
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCloseCallBack(info.getCloseCallBack());
        view.showForm(progress);
    }
}
