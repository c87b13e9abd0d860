/*
 * Adapts a pair of tasks, one synchronous and one asynchronous, to the Performer interface.
 * perform runs the sync task, while performAsync and performFileAsync give the callback to the
 * async task and start it. Each run records its mode in executionType, and cancel and isCanceled
 * use that field to pick which task to address.
 */
package internet;

import internet.callback.QBEntityCallback;
import internet.server.Performer;
import internet.task.TaskAsyncEntity;
import internet.task.TaskSync;

public class PerformerTaskWrapper implements Performer {

	public static final int SYNC_TYPE_EXECUTED = 1;
	public static final int ASYNC_TYPE_EXECUTED = 2;
	
	private TaskSync syncTask;
    private TaskAsyncEntity asyncTask;
    /**
     * Starts at zero, so a cancel or isCanceled call before any perform method runs goes to
     * asyncTask, as does any value other than SYNC_TYPE_EXECUTED.
     */
    private int executionType;
    
    public PerformerTaskWrapper(TaskSync syncTask, TaskAsyncEntity asyncTask) {
        this.syncTask = syncTask;
        this.asyncTask = asyncTask;
    }

    @Override
    public void performAsync(QBEntityCallback callback) {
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
	public Object perform(){
		executionType = SYNC_TYPE_EXECUTED;
		return syncTask.execute();
    }
	
	@Override
	public Object convertTo(PerformProcessor processor) {
		// Lets the processor choose how to run this wrapper, e.g. PerformProcessorImpl calls
		// perform and wraps the result.
		return processor.process(this);
	}
	
	@Override
	public void cancel(){
        if(SYNC_TYPE_EXECUTED == executionType){
            syncTask.cancel();
        } else {
            asyncTask.cancel();
        }

    }

	@Override
	public boolean isCanceled() {
        if(SYNC_TYPE_EXECUTED == executionType){
            return syncTask.isCanceled();
        } else {
            return asyncTask.isCanceled();
        }
    }

}
