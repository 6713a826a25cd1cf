/*
 * A fixed-size pool of worker threads sharing one FIFO queue of BaseTask, guarded by this object's
 * monitor. addTask appends and wakes one waiter, and each WorkThread loops on getTask, which
 * blocks while the queue is empty. waitFinish marks the pool closed, wakes all workers and joins
 * them, so the workers drain any queued tasks before getTask returns null. closePool then clears
 * the queue and interrupts the group.
 */
package ssyx.MiShang.net;

import java.util.LinkedList;

public class TaskManager extends ThreadGroup{
	
	private LinkedList<BaseTask> tasks;
	private boolean isClosed;
	
	public interface BaseTask extends Runnable{
		public void stop();
	}
	
	public TaskManager(String name,int thread_num){
		super(name);
		// A daemon ThreadGroup is destroyed once its last thread ends; this does not make the
		// worker threads daemons.
		setDaemon(true);
		tasks = new LinkedList<TaskManager.BaseTask>();
		// A thread_num of zero or less starts no workers, so queued tasks never run.
		for(int i=0;i<thread_num;i++){
			new WorkThread(i).start();
		}
	}
	
	public synchronized void addTask(BaseTask task){
		tasks.addLast(task);
		notify();
	}
	
	/**
	 * Null once the pool is closed and its queue is empty: the worker then ends.
	 */
	public synchronized BaseTask getTask(int id) throws InterruptedException{
		while(tasks.isEmpty()){
			if(isClosed) return null;
			wait();
		}
		return tasks.removeFirst();
	}
	
	public synchronized void stopTask(BaseTask task){
		// stop is called even when a worker has already taken the task; remove only drops it if it
		// is still queued, and only the first equal entry.
		task.stop();
		tasks.remove(task);
	}
	
	// Not synchronized: the workers need the lock to see the close and end while this waits for
	// them.
	public void closePool(){
		if(!isClosed){
			waitFinish();
			isClosed = true;
			tasks.clear();
			interrupt();
		}
	}
	
	public void waitFinish(){
		synchronized(this){
			isClosed = true;
			notifyAll();
		}
		
		// activeCount is an estimate, and enumerate returns how many slots it filled, so threads
		// added after this point are not joined.
		Thread[] threads = new Thread[activeCount()];
		int count = enumerate(threads);
		for(int i=0;i<count;i++){
			try {
				threads[i].join();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	protected class WorkThread extends Thread{
		private int id;
		public WorkThread(int id){
			super(TaskManager.this, "" + id);
			this.id = id;
		}
		
		public void run(){
			BaseTask task = null;
			// Each worker takes task after task until the pool closes.
			do {
				try {
					task = getTask(id);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// A task that throws a RuntimeException ends this worker, and no replacement is
				// started.
				if(task != null)task.run();
			} while(task != null);
		}
	}
	
}
