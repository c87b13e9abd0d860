package internet.rest;

import internet.PerformProcessor;
import internet.callback.QBEntityCallback;
import internet.server.Performer;
import internet.task.TaskAsyncEntity;
import internet.task.TaskSync;

/**
 * Wrapper class for wrapping Sync and Async tasks and provide easy way of performing task in both sync and async way.
 * Important: only ONE things can be executed from instance of the class.
 */
public class PerformerTaskWrapper implements Performer {
    // flags for execution type
    public static final int SYNC_TYPE_EXECUTED = 1;
    public static final int ASYNC_TYPE_EXECUTED = 2;
    
    // task instances for storing
    private TaskSync syncTask;
    private TaskAsyncEntity asyncTask;
    
    // flag for type of executing
    private int executionType;
    
    /**
     * Constructor for the wrapper.
     * @param syncTask - {@link TaskSync} instance.
     * @param asyncTask - {@link TaskAsyncEntity} instance.
     */
	public PerformerTaskWrapper(TaskSync syncTask, TaskAsyncEntity asyncTask) {
        // Both tasks are kept, but only the one matching the last perform call is cancelled or
        // queried.
        this.syncTask = syncTask;
        this.asyncTask = asyncTask;
	}
	
	@Override
	public void performAsync(QBEntityCallback callback) {
        // Recorded before starting so a later cancel() targets the async task.
        executionType = ASYNC_TYPE_EXECUTED;

	    asyncTask.setEntityCallback(callback);
	    asyncTask.performTaskAsync(callback);
	}
	
	@Override
	public void performFileAsync(QBEntityCallback callback) {
        executionType = ASYNC_TYPE_EXECUTED;

	    asyncTask.setEntityCallback(callback);
	    asyncTask.performTaskAsync(callback);
	}

	@Override
	public Object perform() {
        executionType = SYNC_TYPE_EXECUTED;
		
	    return syncTask.execute();
	}
	
	@Override
	public Object convertTo(PerformProcessor prosessor) {
	    // The processor decides how to run this wrapper and what to return.
	    return prosessor.process(this);
	}
	
	@Override
	public void cancel() {
        // Before any perform call executionType is 0, so cancel() and isCanceled() fall through to
        // the async task.
        if (SYNC_TYPE_EXECUTED == executionType){
            syncTask.cancel();
        } else {
            asyncTask.cancel();
        }
	}
	
	@Override
	public boolean isCanceled() {
        return SYNC_TYPE_EXECUTED == executionType ? syncTask.isCanceled() : asyncTask.isCanceled();
	}
}
