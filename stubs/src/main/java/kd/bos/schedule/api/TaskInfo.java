// Stand-in for the host platform: the state of a job's task, handed back as JSON.
package kd.bos.schedule.api;

public class TaskInfo {

	private boolean taskEnd;

	public boolean isTaskEnd() {
		return taskEnd;
	}

	public void setTaskEnd(boolean taskEnd) {
		this.taskEnd = taskEnd;
	}
}
