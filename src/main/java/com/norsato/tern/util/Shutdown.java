package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 进程退出时销毁已注册的对象
 * <p>
 * 第一次注册时安装JVM的关闭钩子。关闭时先对每个DestroyableExt发出停止信号，再按注册的相反顺序调用destroy，
 * 只执行一次。
 */
public final class Shutdown {
	static final Logger _Logger = LoggerFactory.getLogger(Shutdown.class);

	/** 按注册顺序，强引用 */
	private static final List<Destroyable> _Destroyables = new ArrayList<Destroyable>();
	private static boolean _HookInstalled;
	/** 保证只关闭一次，并让其他线程等待关闭完成 */
	private static final Object _ShutdownLock = new Object();
	private static volatile boolean _Shutdown;

	private Shutdown() {
	}

	/** 注册，重复注册的忽略 */
	public static void register(Destroyable destroyable) {
		if (destroyable == null) {
			return;
		}
		synchronized (_Destroyables) {
			for (int i = _Destroyables.size() - 1; i >= 0; i--) {
				if (_Destroyables.get(i) == destroyable) {
					return;
				}
			}
			_Destroyables.add(destroyable);
			// shutdown() empties the list and runs only once, so this entry stays in the list but
			// its destroy() is never called.
			if (_Shutdown) {
				// Registered in a constructor, so only the class name is safe to print here.
				_Logger.warn("registered after shutdown, it will not be destroyed: " + destroyable.getClass().getName());
			}
			if (!_HookInstalled) {
				// The flag is set before the attempt, so after a failure the hook is never tried
				// again.
				_HookInstalled = true;
				try {
					Runtime.getRuntime().addShutdownHook(new Thread(Shutdown::shutdown, "tern-shutdown"));
				} catch (IllegalStateException e) {
					// The JVM is already shutting down; the hook can no longer be installed.
					_Logger.warn("cannot install shutdown hook: " + e);
				}
			}
		}
	}

	/** 取消注册，未注册的忽略 */
	public static void unregister(Destroyable destroyable) {
		synchronized (_Destroyables) {
			for (int i = _Destroyables.size() - 1; i >= 0; i--) {
				if (_Destroyables.get(i) == destroyable) {
					_Destroyables.remove(i);
					return;
				}
			}
		}
	}

	/**
	 * 销毁全部已注册的对象，与关闭钩子相同，只执行一次。
	 * <p>
	 * 其他线程的调用等待关闭完成；在destroy中再调用的直接返回。
	 */
	public static void shutdown() {
		// The registry lock is released before any destroy runs, so objects that register or
		// unregister from other threads during shutdown do not block it. The shutdown lock is
		// reentrant, so a destroy() that calls shutdown() again finds the flag and returns.
		synchronized (_ShutdownLock) {
			if (_Shutdown) {
				return;
			}
			_Shutdown = true;
			List<Destroyable> list;
			synchronized (_Destroyables) {
				list = new ArrayList<Destroyable>(_Destroyables);
				_Destroyables.clear();
			}
			_Logger.info("shutdown, destroying " + list.size() + " objects.");
			// Every DestroyableExt gets its stop signal before any destroy() runs. Both loops go
			// in reverse order of registration, so later objects are handled first.
			for (int i = list.size() - 1; i >= 0; i--) {
				Destroyable d = list.get(i);
				if (d instanceof DestroyableExt) {
					try {
						((DestroyableExt) d).destroySignal();
					} catch (Throwable e) {
						_Logger.error("destroySignal fail: " + d, e);
					}
				}
			}
			for (int i = list.size() - 1; i >= 0; i--) {
				Destroyable d = list.get(i);
				// Each destroy() has its own try block, so one failure does not keep the remaining
				// objects from being destroyed.
				try {
					d.destroy();
					_Logger.debug("destroyed: {}", d);
				} catch (Throwable e) {
					_Logger.error("destroy fail: " + d, e);
				}
			}
			_Logger.info("shutdown done.");
		}
	}
}
