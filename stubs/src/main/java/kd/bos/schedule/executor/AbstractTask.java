// Stand-in for the host platform: the base of a task class that a job runs.
package kd.bos.schedule.executor;

import java.util.Map;

public abstract class AbstractTask {

	// params: the job's "jobId", "appId" and "name".
	public abstract void execute(Map<String, Object> params);
}
