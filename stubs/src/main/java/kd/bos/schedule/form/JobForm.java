// Stand-in for the host platform: runs a job's task to its end, then closes the progress form.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

	/**
	 * Here the task runs at once on the calling thread and always reports its end, while the
	 * platform schedules the job to run in the background.
	 */
	public static void dispatch(JobInfo job, IFormView view, CloseCallBack callBack) {
		FormView form = (FormView) view;
		form.show("job " + job);
		run(job, form);
		TaskInfo info = new TaskInfo();
		info.setTaskEnd(true);
		Map<String, Object> data = new HashMap<>();
		data.put("taskinfo", JSON.toJSONString(info));
		form.closed(callBack, data);
	}

	private static void run(JobInfo job, FormView form) {
		Map<String, Object> params = new HashMap<>();
		params.put("jobId", job.getId());
		params.put("appId", job.getAppId());
		params.put("name", job.getName());
		try {
			AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor()
					.newInstance();
			task.execute(params);
		} catch (ReflectiveOperationException | RuntimeException e) {
			form.show("job failed: " + e);
		}
	}
}
