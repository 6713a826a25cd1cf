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
		setDaemon(true);
		tasks = new LinkedList<TaskManager.BaseTask>();
		for(int i=0;i<thread_num;i++){
			new WorkThread(i).start();
		}
	}
	
	public synchronized void addTask(BaseTask task){
		tasks.addLast(task);
		notify();
	}
	
	public synchronized BaseTask getTask(int id) throws InterruptedException{
		while(tasks.isEmpty()){
			wait();
		}
		return tasks.removeFirst();
	}
	
	public void stopTask(BaseTask task){
		task.stop();
		tasks.remove(task);
	}
	
	public synchronized void closePool(){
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
			try {
				task = getTask(id);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(task != null)task.run();
		}
	}
	
}
