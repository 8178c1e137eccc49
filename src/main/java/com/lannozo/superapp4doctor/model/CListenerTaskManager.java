/*
 * Tracks listener tasks that each wait on a set of user ids. pushNewTask stores a TaskInfo under a
 * fresh id and indexes each user to its task ids. updateTaskStatus removes finished users from the
 * pending sets of their tasks and reports whether any task is now complete, and pullCompleteTask
 * then takes completed tasks out. The two maps have separate locks, which the shown methods take
 * one at a time and never nest.
 */
package com.lannozo.superapp4doctor.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CListenerTaskManager {
	
	/**
	 * mLinkUsers keeps every user the task was created with, while mLinkUnGetResult starts as a
	 * copy and shrinks as results arrive; the task is complete when it is empty. isList records
	 * which factory built it.
	 */
	public static final class TaskInfo{
		public int mTaskId;
		public UserInfoManager.IUserManagerTaskListener mListener;
		public Set<Long> mLinkUsers = new HashSet<Long>();
		public Set<Long> mLinkUnGetResult = new HashSet<Long>();
		public boolean isList;
		
		public boolean isComplete() {
			return mLinkUnGetResult.size() == 0;
		}

		
		public static TaskInfo createTaskInfo(int taskId, List<Long> users, UserInfoManager.IUserManagerTaskListener listener) {
			TaskInfo info = new TaskInfo();
			info.mTaskId = taskId;
			info.isList = true;
			// Because these are sets, duplicate ids collapse: users [7, 7] leave one pending
			// entry.
			info.mLinkUsers.addAll(users);
			info.mLinkUnGetResult.addAll(users);
			info.mListener = listener;
			return info;
		}
		public static TaskInfo createTaskInfo(int taskId, Long users, UserInfoManager.IUserManagerTaskListener listener) {
			TaskInfo info = new TaskInfo();
			info.mTaskId = taskId;
			info.isList = false;
			info.mLinkUsers.add(users);
			info.mLinkUnGetResult.add(users);
			info.mListener = listener;
			return info;
		}
	}
	
	
	/**
	 * incrementAndGet makes the first id 2, leaving 0 for rejected input.
	 */
	private AtomicInteger mNextTaskInex = new AtomicInteger(1);
	public CListenerTaskManager() {
		
	}
	
	private HashMap<Long, LinkedList<Integer>> mUser2Tasks = new HashMap<Long, LinkedList<Integer>>();
	private HashMap<Integer, TaskInfo> mTask2Infomap = new HashMap<Integer, TaskInfo>();
	
	
	/**
	 * The id counter is not reset, so ids issued after a reset keep increasing.
	 */
	public void resetData(){
		synchronized(mUser2Tasks) {
			mUser2Tasks.clear();
		}
		synchronized(mTask2Infomap) {
			mTask2Infomap.clear();
		}
	}
	private int nextTaskIndex(){
		return mNextTaskInex.incrementAndGet();
	}
	
	/**
	 * Example: users [7, 8] get id 2, giving mUser2Tasks {7: [2], 8: [2]} and pending set {7, 8}.
	 * A null listener, or a null or empty list, returns 0 and stores nothing.
	 */
	public int pushNewTask(UserInfoManager.IUserManagerTaskListener listener,final List<Long> users) {
		if (listener == null || users==null || users.size()==0) {
			return 0;
		}
		
		int newTaskIndex = nextTaskIndex();
		TaskInfo task = TaskInfo.createTaskInfo(newTaskIndex, users, listener);
		synchronized(mTask2Infomap) {
			mTask2Infomap.put(newTaskIndex, task);
		}
		
		for (Long id : users) {
			synchronized(mUser2Tasks) {
				if (mUser2Tasks.containsKey(id)) { // add to list.
					mUser2Tasks.get(id).add(newTaskIndex);
				} else {
					LinkedList<Integer> taskIds = new LinkedList<Integer>();
					taskIds.add(newTaskIndex);
					mUser2Tasks.put(id, taskIds);
				}
			}	
		}
		
		return newTaskIndex;
	}
	

	public int pushNewTask(UserInfoManager.IUserManagerTaskListener listener,final Long id) {
		if (listener == null) {
			return 0;
		}
		
		int newTaskIndex = nextTaskIndex();
		TaskInfo task = TaskInfo.createTaskInfo(newTaskIndex, id, listener);
		synchronized(mTask2Infomap) {
			mTask2Infomap.put(newTaskIndex, task);
		}
		
		synchronized(mUser2Tasks) {
			if (mUser2Tasks.containsKey(id)) { // add to list.
				mUser2Tasks.get(id).add(newTaskIndex);
			} else {
				LinkedList<Integer> taskIds = new LinkedList<Integer>();
				taskIds.add(newTaskIndex);
				mUser2Tasks.put(id, taskIds);
			}
		}	
		
		return newTaskIndex;
	}
	
	
	/**
	 * Completed tasks are removed after the loop, because removing during keySet iteration would
	 * throw ConcurrentModificationException; both run under the map's lock, so a task is pulled
	 * once. mUser2Tasks is not pruned, but later updates skip ids that are gone from
	 * mTask2Infomap.
	 */
	public Set<TaskInfo> pullCompleteTask() {

		Set<TaskInfo> completeTask = new HashSet<TaskInfo>();
		synchronized(mTask2Infomap) {
			for (Integer id : mTask2Infomap.keySet()) {
				TaskInfo taskInfo = mTask2Infomap.get(id);
				if (mTask2Infomap.get(id).isComplete()) {
					completeTask.add(taskInfo);
				}
			}
			for (TaskInfo taskInfo : completeTask) {
				mTask2Infomap.remove(taskInfo.mTaskId);
			}
		}
		
		return completeTask;
	}
	
	
	private Set<Integer> getContanUserTask(Long user){
		Set<Integer> tasks = new HashSet<Integer>();
		synchronized(mUser2Tasks){
			if (mUser2Tasks.containsKey(user)) {
				tasks.addAll(mUser2Tasks.get(user));
			}
		}
		return tasks;
	}
	
	private boolean updateTaskStatus(Long user, Set<Integer> updatetasks) {
		boolean hasComplete = false;
		if (user == null || updatetasks == null || updatetasks.size() == 0) {
			return hasComplete;
		}
		// Returns true if any listed task still in the map has no pending users after this
		// removal, including a task that was already empty before it.
		for (Integer taskId : updatetasks) {
			synchronized (mTask2Infomap) {
				if (mTask2Infomap.containsKey(taskId)) {
					TaskInfo taskInfo = mTask2Infomap.get(taskId);
					if (taskInfo.mLinkUnGetResult.contains(user)) {
						taskInfo.mLinkUnGetResult.remove(user);
					}
					if (hasComplete == false) {
						hasComplete = taskInfo.isComplete();
					}
				}
			}
		}
		return hasComplete;
	}

	public boolean updateTaskStatus(Long user) {
	
		Set<Integer> taskSet = getContanUserTask(user);
		return updateTaskStatus(user, taskSet);
		
	}

	public boolean updateTaskStatus(List<Long> completeUsers) {

		boolean hasComplete = false;
		if (completeUsers == null || completeUsers.size() == 0) {
			return hasComplete;
		}
		
		// The call comes before || so it runs for every user; with hasComplete first, users after
		// the first completion would not be updated. Continuing the example, [7] leaves {8} and
		// returns false, then [8] empties it and returns true.
		for(Long id : completeUsers) {
			Set<Integer> updateTasks = getContanUserTask(id);
			hasComplete = updateTaskStatus(id, updateTasks) || hasComplete;
		}
		return hasComplete;
	}
	
}
