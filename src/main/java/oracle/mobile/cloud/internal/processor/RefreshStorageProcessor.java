/*
 * Refreshes expired cached storage entries by walking the sync store in three stages: collections,
 * then objects, then files. Each stage is paged with a row-id cursor and a page size of 25.
 * execute resets the stage, loads the first page and calls doBatch, which issues GET requests for
 * the loaded items: collections and objects go out together in one batch request, and files go one
 * request at a time. Every finished request reports through one shared callback, which informs the
 * sync cache listener, drops the request from the in-flight list and calls doBatch again, so a new
 * round starts only after the current one has fully finished. When no stage has items left, or
 * stop was requested, the caller's callback gets onComplete with a null result.
 */
package oracle.mobile.cloud.internal.processor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.mobile.cloud.internal.SyncError;
import oracle.mobile.cloud.internal.auth.Identity;
import oracle.mobile.cloud.internal.concrete.Logger;
import oracle.mobile.cloud.internal.rest.BatchHelper;
import oracle.mobile.cloud.internal.rest.RestMethodResult;
import oracle.mobile.cloud.internal.rest.RestWorker;
import oracle.mobile.cloud.internal.storage.SyncStore;
import oracle.mobile.cloud.internal.storage.SyncStoreManager;
import oracle.mobile.cloud.maf.SyncCacheLifeCycleListener;

public class RefreshStorageProcessor {

	 private final String TAG = RefreshStorageProcessor.class.getName().substring(RestWorker.class.getPackage().getName().length() + 1);

        /**
         * Static, so stop() affects whichever instance is running; execute clears it, and it is
         * checked only at the start of doBatch, so requests already sent still finish.
         */
        private static boolean stop = false;
        
        private Identity mIdentity;
        private SyncCacheLifeCycleListener mSynchronizerCallback;
        private RestProcessorCallback mRestProcessorCallback;
        /**
         * Processors whose requests are in flight; while it is non-empty doBatch returns at once,
         * and the shared callback removes each processor as it completes.
         */
        private ArrayList subProcessors;
	/**
	 * Paging cursor handed to the store loads; Long.MIN_VALUE starts a stage from the beginning,
	 * and after each non-empty page it becomes the row id of that page's last item.
	 */
	private long mRowId = Long.MIN_VALUE;
	private ArrayList mExpiredItems;
	/**
	 * Serves both as the page size for store loads and as the upper bound on how many items go
	 * into one batch.
	 */
	private final int limit = 25;
        private BatchHelper        batchHelper;
	
        /**
         * Compared by reference with ==, which works because it is only ever assigned one of the
         * three constants below.
         */
        private String             mStage;
	private final String STAGE_COLLECTION = "COLLECTION";
	private final String STAGE_OBJECT = "OBJECT";
	private final String STAGE_FILE = "FILE";
	
	public RefreshStorageProcessor(Identity identity, SyncCacheLifeCycleListener syncCacheLifeCycleListener) {
            mSynchronizerCallback = syncCacheLifeCycleListener;
            mIdentity = identity;
        }

        public void execute(RestProcessorCallback callback) throws Exception {
        	if(Logger.isLoggable(0))
    			Logger.debug(TAG, "===execute");

    		// Cleared here so that a stop() from an earlier run does not end this one at the first
    		// doBatch.
    		stop = false;
            mRestProcessorCallback = callback;
            
            // Must come before loadMore, which picks its store query from the current stage.
            resetStage();
            loadMore();
            // Created before doBatch, which reads its size as its first step.
            subProcessors = new ArrayList();

            doBatch();
        }
        
        public static void stop() {
        	stop = true;
        }
		
		private void resetStage() {
			mStage = STAGE_COLLECTION;
			mRowId = Long.MIN_VALUE;;
		}
		
		/**
		 * Moves from collection to object to file and restarts the cursor each time; at the file
		 * stage it returns false, which doBatch takes as the end of all work.
		 */
		private boolean moveToNextStage() {
			if (mStage == STAGE_COLLECTION) {
				mStage = STAGE_OBJECT;
				mRowId = Long.MIN_VALUE;;
				return true;
			} else
			if (mStage == STAGE_OBJECT) {
				mStage = STAGE_FILE;
				mRowId = Long.MIN_VALUE;;
				return true;
			}
			return false;
		}
        
		private void loadMore() throws Exception {
			if (mStage == STAGE_COLLECTION) {
				loadMoreExpiredCollections();
			} else
			if (mStage == STAGE_OBJECT) {
				loadMoreExpiredObjects();
			} else
			if (mStage == STAGE_FILE) {
				loadMoreExpiredFiles();
			}
		}	
		
		
	/**
	 * Replaces the item list with the next page, so any earlier list is discarded. An empty page
	 * leaves mRowId unchanged and yields an empty list, which doBatch treats as the signal to move
	 * on. For example, a page whose last item has row id 70 sets the cursor to 70 for the next
	 * call.
	 */
	private void loadMoreExpiredCollections() throws Exception {
			
		SyncStore.ExpiredItem[] items = SyncStoreManager.getManager().getSyncStore().loadExpiredCollections(mRowId, limit);
		

		if(Logger.isLoggable(0))
    			Logger.debug(TAG, "moreCollec===" + items.length);
			
		if (items.length > 0) {
			mExpiredItems = new ArrayList(Arrays.asList(items));
			
			SyncStore.ExpiredItem item = (SyncStore.ExpiredItem) mExpiredItems.get(items.length - 1);
			mRowId = item.getRowId();
		} else {
			mExpiredItems = new ArrayList();
		}
	}	
	

	/**
	 * Same paging as loadMoreExpiredCollections, applied to expired objects.
	 */
	private void loadMoreExpiredObjects() throws Exception {
			
		SyncStore.ExpiredItem[] items = SyncStoreManager.getManager().getSyncStore().loadExpiredObjects(mRowId, limit);
		

		if(Logger.isLoggable(0))
    			Logger.debug(TAG, "moreObj===" + items.length);
			
		if (items.length > 0) {
			mExpiredItems = new ArrayList(Arrays.asList(items));
			
			SyncStore.ExpiredItem item = (SyncStore.ExpiredItem) mExpiredItems.get(items.length - 1);
			mRowId = item.getRowId();
		} else {
			mExpiredItems = new ArrayList();
		}
	}	
	
	
	/**
	 * Same paging again, applied to expired files.
	 */
	private void loadMoreExpiredFiles() throws Exception {
			
		SyncStore.ExpiredItem[] items = SyncStoreManager.getManager().getSyncStore().loadExpiredFiles(mRowId, limit);
		

		if(Logger.isLoggable(0))
    			Logger.debug(TAG, "moreFile===" + items.length);
			
		if (items.length > 0) {
			mExpiredItems = new ArrayList(Arrays.asList(items));
			
			SyncStore.ExpiredItem item = (SyncStore.ExpiredItem) mExpiredItems.get(items.length - 1);
			mRowId = item.getRowId();
		} else {
			mExpiredItems = new ArrayList();
		}
	}
        
		

	private void doBatch() throws Exception {
		
		// don't run two batches at the same time
		if (subProcessors.size() > 0) return;
		

		if (stop) {
			if(Logger.isLoggable(0))
    				Logger.debug(TAG, "===batch stop");
			mRestProcessorCallback.onComplete(this, null);		
			return;
		}

		
		// Keeps loading and advancing stages until a page has items; for example, with no expired
		// collections it switches to objects and loads again in the same pass. Only when the file
		// stage is also empty does it report completion, leaving the list empty so the dispatch
		// below is skipped.
		while (mExpiredItems.size() == 0) {
			loadMore();
			if ((mExpiredItems.size() == 0) && (moveToNextStage() == false)) {
				mRestProcessorCallback.onComplete(this, null);
				break;
			}
		}
		

                
		if (mExpiredItems.size() > 0) {
			// Read once, so every processor built in this round gets the same generation value.
			int dbGeneration = SyncStore.getDBGeneration();

			
			// -- GET COLLECTIONS / OBJECTS in one batch
			if ((mStage == STAGE_COLLECTION) || (mStage == STAGE_OBJECT)) {
				batchHelper = BatchHelper.createBatchHelper(mIdentity);
      	    
				if(subProcessors == null){
                    subProcessors = new ArrayList();
                }else{
                    subProcessors.clear();
                }			
						
			// For example, 7 remaining items give a batch of 7, and a full page of 25 gives 25.
			int batchSize = limit;
			if (mExpiredItems.size() < batchSize) {
				batchSize = mExpiredItems.size();
			}
               int resourceKind = mStage == STAGE_COLLECTION ? ResourceKind.ResourceKindCollection : ResourceKind.ResourceKindObject;
			
			for (int i = 0; i < batchSize; i++) {
   				// Always takes the head of the list and removes it after queuing, so the list
   				// shrinks by one per request.
   				SyncStore.ExpiredItem item = (SyncStore.ExpiredItem) mExpiredItems.get(0);


				Class elementClass = item.getClassType();
				// the element class, when set, takes precedence over the class type
				if (item.getElementClass() != null) {
					elementClass = item.getElementClass();
				}

				GetProcessor processor = new GetProcessor(mIdentity, elementClass, item.getUri(), item.getPolicy(), resourceKind, true, null);
            	       	subProcessors.add(processor);

                	processor.setRestProcessorCallback(buildSubProcessorCallback()); 
		        processor.setDbGeneration(dbGeneration); 
                     
                	batchHelper.addRequest(processor.getRequest(), processor.getRestClientCallback());
                
                mExpiredItems.remove(item);
			}
            // Sent only after all requests are added; each response comes back through the shared
            // callback for its processor.
            batchHelper.sendBatchRequest();
            
            } else {
				
			// -- GET FILE, one at a time
			SyncStore.ExpiredItem item = (SyncStore.ExpiredItem) mExpiredItems.get(0);

    			// Files are fetched singly through RestWorker rather than batched, so
    			// subProcessors holds one processor and the next file waits for its completion.
    			GetProcessor processor = new GetProcessor(mIdentity, null, item.getUri(), item.getPolicy(), ResourceKind.ResourceKindFile, true, null);
            	       	subProcessors.add(processor);

                	processor.setRestProcessorCallback(buildSubProcessorCallback());                     
		        processor.setDbGeneration(dbGeneration); 
                	RestWorker.getWorker().execute(processor.getRequest());
                
                mExpiredItems.remove(item);
		}
	  } //end of if (mExpiredItems.size() > 0)
	} // end of method
        
        private RestProcessorCallback mSubProcessorCallback;
        
        /**
         * Built once and reused for every sub-processor, so all completions go through the same
         * handler, which reads and changes this instance's state.
         */
        private RestProcessorCallback buildSubProcessorCallback(){
            if(mSubProcessorCallback == null){
                mSubProcessorCallback = new RestProcessorCallback() {
    
                    @Override
                    public void onPopulateBodyStream(OutputStream contentStream) throws Exception {
                        //Nothing to do here
                    }

                    @Override
                    public void onFileDownloadProgressUpdate(long bytesReceived, long totalExpectedBytes) {
                        //Nothing to do here
                    }                        

                    @Override
                    public void onComplete(Object processor, RestMethodResult result) throws Exception {

                        //First, check if we errored out...
                        String errorMessage = result.getErrorMessage();
                        Exception exception = result.getException();

                        // Success means there is no error message and no exception; only then is a
                        // non-null resource passed to onResourceRefreshed.
                        if((errorMessage == null || errorMessage.length() == 0) && exception == null){
                            if(mSynchronizerCallback != null){
                                if (result.getResource() != null) {
					mSynchronizerCallback.onResourceRefreshed(result.getResource());
				}
                            }                                
                        }

                        if(mSynchronizerCallback != null){
                            SyncError sError = null;
                            // A failure carrying only an exception is reported with the exception
                            // text, as createCallback does.
                            if((errorMessage != null && errorMessage.length() != 0) || exception != null){
                                if(errorMessage == null || errorMessage.length() == 0)
                                    errorMessage = exception.toString();
                                sError = new SyncError(result.getStatusCode(), errorMessage);
                            }

                            // Called for successes and failures alike, with sError left null on
                            // success; for example, an exception without a message is reported
                            // with its toString text and the result's status code.
                            mSynchronizerCallback.onResourceUpdatedInBackground(result.getResource(), sError);
                        }
                            
                       
                        if(subProcessors.contains(processor)){
                            subProcessors.remove(processor);
                        }

						// Re-enters doBatch, which returns at once while other processors of the
						// batch are still pending, so only the last completion starts the next
						// round or ends the run.
						doBatch();
                    }
                };                
            }
            return mSubProcessorCallback;        
        }	
}
