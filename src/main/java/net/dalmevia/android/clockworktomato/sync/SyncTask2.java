/*
 * Synchronizes the in-memory task list with a local sync copy and, optionally, a Dropbox file, all
 * on a background thread. A forced export writes both local files and may push to Dropbox.
 * Otherwise the working file is written and the remote copy may be pulled. Then either the local
 * copy is diffed against the in-memory tasks by fuzzy text matching into a TaskDiff, or, if it is
 * unchanged, it is overwritten and pushed. onPostExecute shows any error and hands the diff to the
 * listener on the UI thread.
 */
package net.dalmevia.android.clockworktomato.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.List;

import net.dalmevia.android.clockworktomato.AppData;
import net.dalmevia.android.clockworktomato.R;
import net.dalmevia.android.clockworktomato.backup.dropbox.DropboxFileTransfer;
import net.dalmevia.android.clockworktomato.model.TaskDiff;
import net.dalmevia.android.clockworktomato.model.TaskItem;
import net.dalmevia.android.clockworktomato.model.TaskList;
import net.dalmevia.android.clockworktomato.profiles.ProfilePrefs;

/**
 * The Dropbox Sync. Process is implemented using an AsyncTask.  
 */
public final class SyncTask2 extends AsyncTask<Void,Integer,Void>
{
	private final SyncListener listener; 
	private final boolean syncDropbox;
	private final boolean exportOnly;
	/**
	 * Filled only in the changed-local branch; every other path reports it as constructed.
	 */
	TaskDiff diff = new TaskDiff();
	/**
	 * A non-empty value makes onPostExecute show it as a toast.
	 */
	String errorMessage="";
	
	public SyncTask2(boolean doSyncDropbox, boolean forceExport, SyncListener l)
	{ listener=l;syncDropbox=doSyncDropbox;exportOnly=forceExport; }
	
	@Override
	protected final Void doInBackground(Void... params)
	{
		// Delivered through onProgressUpdate as stage 0, which calls onSyncStarted.
		publishProgress(0); // started

		
		if ( exportOnly )
		{	
			Context appContext = AppData.getAppContext();
			TaskListIo tlio = new TaskListIo();
			TaskList taskList = TaskList.getInstance();
			final String LOCAL_WF_PATH = LocalSyncState.getWorkingFilePath(appContext);
			final String LOCAL_SYNC_PATH = LocalSyncState.getLocalTasklistPath(appContext);
			final String REMOTE_SYNC_PATH = LocalSyncState.remoteTasklistPath();

			tlio.saveTaskList(LOCAL_WF_PATH, taskList.tasks, ProfilePrefs.BoolPref.mTasklistCRLF.value);
			tlio.saveTaskList(LOCAL_SYNC_PATH, taskList.tasks, ProfilePrefs.BoolPref.mTasklistCRLF.value);
			// Recording state after both writes makes later hasLocalChanged checks compare against
			// this export.
			LocalSyncState.recordLocalState(appContext);
			
			if ( syncDropbox )
			{	// force overwrite at remote end
				DropboxFileTransfer result = DropboxSync.pushToDropbox2(appContext, LOCAL_SYNC_PATH, REMOTE_SYNC_PATH);
				
				if ( result==null )
				{ errorMessage = appContext.getString(R.string.bad_dropbox_communication); }
				else if ( result.status != DropboxFileTransfer.SUCCESS )
				{ errorMessage = appContext.getString(R.string.bad_dropbox_communication); }
			}
		}
		else
		{	
			Context appContext = AppData.getAppContext();
			TaskListIo tlio = new TaskListIo();
			TaskList taskList = TaskList.getInstance();
			final String LOCAL_WF_PATH = LocalSyncState.getWorkingFilePath(appContext);
			final String LOCAL_SYNC_PATH = LocalSyncState.getLocalTasklistPath(appContext);
			final String REMOTE_SYNC_PATH = LocalSyncState.remoteTasklistPath();

			tlio.saveTaskList(LOCAL_WF_PATH, taskList.tasks, ProfilePrefs.BoolPref.mTasklistCRLF.value);
			
			if ( syncDropbox )
			{	// get latest from Dropbox
				DropboxFileTransfer pullResult = DropboxSync.pullFromDropbox2(appContext, LOCAL_SYNC_PATH, REMOTE_SYNC_PATH);
				
				// On a pull failure the diff is skipped, but onPostExecute still runs and reports
				// the error.
				if ( pullResult==null || pullResult.status == DropboxFileTransfer.FAILURE )
				{ errorMessage = appContext.getString(R.string.bad_dropbox_communication); return null; }
			}
			
			if ( LocalSyncState.hasLocalChanged(appContext) )
			{	
				{
					List<TaskItem> localSnapshot = tlio.loadTaskList(LOCAL_SYNC_PATH);
					List<TaskItem> workingSnapshot = taskList.tasks;
				
					diff.unchanged.clear();
					diff.onlyLeft.clear();
					diff.onlyRight.clear();
					diff.changedLeft.clear();
					diff.changedRight.clear();
					
					// reset previous matchings
					final int localCount = localSnapshot.size();
					// match and matchScore live on the TaskItem objects and would otherwise carry
					// over from an earlier run.
					for (int i=0;i<localCount;++i)
					{ TaskItem t=localSnapshot.get(i); t.match=null; t.matchScore=-1.0; }
					final int workingCount = workingSnapshot.size();
					for (int i=0;i<workingCount;++i)
					{ TaskItem t=workingSnapshot.get(i); t.match=null; t.matchScore=-1.0; }
					
					// match each local task with its most similar working task;
					// a local task displaced from its match is matched again
					int i=0;
					// Each working task keeps the best score offered to it. A local task takes a
					// candidate only by beating that score strictly, and any local task it
					// displaces is matched again before i advances. Scores are rounded to 0.01 and
					// only rise, so this ends.
					while ( i<localCount )
					{
						TaskItem item = localSnapshot.get(i);
						while ( true )
						{
							TaskItem best = null;
							double bestScore = -1.0;
							for (int j=0;j<workingCount;++j)
							{
								TaskItem candidate = workingSnapshot.get(j);
								CharSequence first = item.text;
								CharSequence second = candidate.text;
								if ( first==null || second==null )
								{ throw new IllegalArgumentException("Strings must not be null"); }
								
								String longer, shorter;
								if ( first.length()>second.length() )
								{ longer=first.toString().toLowerCase(); shorter=second.toString().toLowerCase(); }
								else
								{ longer=second.toString().toLowerCase(); shorter=first.toString().toLowerCase(); }
								
								// Jaro similarity of the lower-cased texts
								int halfLength = shorter.length()/2+1;
								String common1 = TaskDiff.matchingChars(shorter, longer, halfLength);
								String common2 = TaskDiff.matchingChars(longer, shorter, halfLength);
								double jaro;
								if ( common1.length()!=0 && common2.length()!=0 )
								{
									// Unequal common-character counts give a score of 0.
									if ( common1.length()!=common2.length() ) { jaro=0.0; }
									else
									{
										int transpositions = TaskDiff.countMismatches(common1, common2);
										double shorterRatio = (double)common1.length()/shorter.length();
										// For example, shorter 4, longer 5, four common characters
										// and no mismatches gives (0.8 + 1 + 1) / 3 ≈ 0.93.
										jaro = ((double)common2.length()/longer.length() + shorterRatio
												+ (double)(common1.length()-transpositions)/common1.length()) / 3.0;
									}
								}
								else { jaro=0.0; }
								
								// Winkler bonus for a common prefix of up to 4 characters
								String[] pair = { first.toString(), second.toString() };
								// The prefix uses the original-case texts, unlike the lower-cased
								// Jaro part. A result of -1 takes the whole first text as the
								// prefix.
								int diffIndex = TaskDiff.firstDifference(pair);
								String prefix = (diffIndex==-1) ? (pair[0]==null ? "" : pair[0])
										: (diffIndex==0 ? "" : pair[0].substring(0, diffIndex));
								int prefixLength = prefix.length();
								if ( prefixLength>4 ) { prefixLength=4; }
								// For example, jaro 0.9 with a prefix of 4 or more gives 0.9 + 0.4
								// × 0.1 = 0.94.
								double score = Math.round((jaro + 0.1*prefixLength*(1.0-jaro))*100.0)/100.0;
								
								// Ties keep the existing pairing. Every candidate starts at -1, so
								// its first offer of 0 or more wins.
								if ( score>candidate.matchScore && score>bestScore )
								{ best=candidate; bestScore=score; }
							}
							// With no winner, matchScore stays -1 and the task lands in onlyLeft.
							item.match=best;
							item.matchScore=bestScore;
							if ( best!=null )
							{
								TaskItem displaced = best.match;
								best.match=item;
								best.matchScore=bestScore;
								if ( displaced!=null ) { item=displaced; continue; }
							}
							i++;
							break;
						}
					}
					
					for (int k=0;k<localCount;++k)
					{
						TaskItem t = localSnapshot.get(k);
						// A score above 0.85 implies that match is set. Texts equal ignoring case
						// count as unchanged; otherwise both sides are recorded as changed.
						if ( t.matchScore>0.85 )
						{
							if ( t.fullText.equalsIgnoreCase(t.match.fullText) ) { diff.unchanged.add(t); }
							else { diff.changedLeft.add(t); diff.changedRight.add(t.match); }
						}
						else { diff.onlyLeft.add(t); }
					}
					for (int k=0;k<workingSnapshot.size();++k)
					{
						TaskItem t = workingSnapshot.get(k);
						// Unmatched working tasks (-1) and weak pairings both count as present
						// only on the right.
						if ( t.matchScore<=0.85 ) { diff.onlyRight.add(t); }
					}
				}
			}
			else
			{
				// This branch also runs after a successful pull, overwriting the local copy with
				// the in-memory tasks.
				tlio.saveTaskList(LOCAL_SYNC_PATH, taskList.tasks, ProfilePrefs.BoolPref.mTasklistCRLF.value);
				LocalSyncState.recordLocalState(appContext);
				
				if ( syncDropbox )
				{	// force overwrite at remote end
					DropboxFileTransfer result = DropboxSync.pushToDropbox2(appContext, LOCAL_SYNC_PATH, REMOTE_SYNC_PATH);
					
					if ( result==null )
					{ errorMessage = appContext.getString(R.string.bad_dropbox_communication); }
					else if ( result.status != DropboxFileTransfer.SUCCESS )
					{ errorMessage = appContext.getString(R.string.bad_dropbox_communication); }
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected final void onPostExecute(Void param)
	{
		super.onPostExecute(param);
		// Runs on the UI thread after doInBackground returns.
		if ( errorMessage.length()>0 ) { Toast.makeText(AppData.getAppContext(), errorMessage, Toast.LENGTH_LONG).show(); }
		if ( listener!=null ) listener.onSyncComplete(diff,diff.hasChanges());
	}

	@Override
	protected final void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		// Stage 0 maps to onSyncStarted and stage 1 to onTasklistLoaded; other values are ignored.
		int stage = values[0];
		
		if ( listener!=null )
		{
			switch(stage)
			{
			case 0: listener.onSyncStarted(); break;
			case 1: listener.onTasklistLoaded(); break;
			default: break;
			}
		}
	}
}
