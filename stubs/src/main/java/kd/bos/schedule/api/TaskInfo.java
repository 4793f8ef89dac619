// Stand-in for the host platform: the state of a job's task, handed back as JSON.
package kd.bos.schedule.api;

public class TaskInfo {

	private String jobId;
	private String status;
	private boolean taskEnd;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isTaskEnd() {
		return taskEnd;
	}

	public void setTaskEnd(boolean taskEnd) {
		this.taskEnd = taskEnd;
	}
}
