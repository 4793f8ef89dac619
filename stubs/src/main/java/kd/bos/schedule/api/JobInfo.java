// Stand-in for the host platform: a background job to dispatch.
package kd.bos.schedule.api;

public class JobInfo {

	private String id;
	private String appId;
	private String name;
	private JobType jobType;
	private String taskClassname;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	@Override
	public String toString() {
		return name + " (" + jobType + ", " + taskClassname + ")";
	}
}
