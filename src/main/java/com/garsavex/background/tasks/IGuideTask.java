package com.garsavex.background.tasks;

/**
 * interface for an async background task
 *
 */
public interface IGuideTask extends Runnable {
	
	/**
	 * Default upper bound of the progress scale; DownloadGuideTask reports progress from 0 to 100.
	 */
	public final static int DEFAULT_MAX_PROGRESS = 100;
	
	enum TaskType {
		GUIDE_DOWNLOAD_INSTALL,
		FACILITIES_DOWNLOAD_INSTALL,
		GUIDE_DELETE,
		IMAGES_DOWNLOAD,
		IMAGES_DELETE,
		MAP_DOWNLOAD_INSTALL,
		MAP_DELETE
	}
	
	public int getGuideId();
	
	/** cancels the current task
	 */
	public void cancel();
	
	/**
	 * the task progress. 0 means starting, 0 < progress < maxProgress in progress. maxProgress means completed
	 */
	public int getProgress();
	
	/**
	 * @return the progress value that marks the task as completed
	 */
	public int getMaxProgress();
	
	/**
	 * 
	 * @return the type of this task
	 */
	public TaskType getTaskType();
	
	/**
	 * 
	 * @return whether this task was successful
	 */
	public boolean isSuccess();
	
}
