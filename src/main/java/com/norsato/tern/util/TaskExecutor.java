package com.norsato.tern.util;

/**
 * 定时任务的执行器
 */
public interface TaskExecutor {

	/**
	 * 已提交的任务
	 */
	interface Task {
		/** 取消，不再执行 */
		void cancel();

		/** 已取消或已执行完 */
		boolean isFinish();
	}

	/**
	 * 延迟delayMs毫秒后执行worker，之后每periodMs毫秒执行一次；同一任务不会重叠执行。
	 * 
	 * @param worker 要执行的任务
	 * @param options 选项，可以忽略
	 * @param delayMs 首次执行前的延迟（毫秒）
	 * @param periodMs 执行的周期（毫秒），不大于0时只执行一次
	 */
	Task execute(Runnable worker, int options, long delayMs, long periodMs);
}
