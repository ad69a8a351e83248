/*
 * Downloads and installs a guide's offline map through the map provider chosen for the context,
 * turning per-file progress messages into task progress. performMapOperation cancels any running
 * install first, and installs only if the download returned true; success is the result of both.
 * cancel also forwards to the provider once one has been obtained.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

public class DownloadMapTask extends AbstractMapTask {

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * constructs the task.
     */
    private final Handler mProgressHandler = new Handler() {
        private int mMapFilesCount;
        private int mCurrentFile = 1;
        private int mLastFileType = 0;
        {
            // start at one to avoid dividing by zero before the map file count is received
            mMapFilesCount = 1;
        }
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 43 carries the total number of map files in arg1.
                case 43:
                    mMapFilesCount = msg.arg1;
                    break;
                default:
                    if (msg.arg2 == 0) {
                        TransientGuide tg = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(), LanguageManager.getInstance().getAppLanguage());
                        CrashLogger.getInstance().logException(new IllegalArgumentException("Map file download max progress is 0! Guide: " + (tg != null ? tg.getCommonName() : getGuideId()) + ", map file count: " + mMapFilesCount + ", current file: " + mCurrentFile));
                        return;
                    }

                    // Integer arithmetic, e.g. with 2 files and max 100: arg1 50 on file 1 gives
                    // 25 * 1 = 25, and arg1 50 on file 2 gives 25 * 2 = 50.
                    setProgress(msg.arg1 / mMapFilesCount * mCurrentFile, msg.arg2);
                    postProgress();
                    // The file index advances once a message reports arg1 equal to arg2 with a
                    // code different from the last completed one.
                    if (msg.arg1 == msg.arg2 && mLastFileType != msg.what) {
                        mCurrentFile++;
                        mLastFileType = msg.what;
                    }
                    break;
            }
        };
    };
	
	public DownloadMapTask(final Guide guide, final Context context) {
		super(guide, context);
	}
	
	private MapProvider mMapProvider;
	
	@Override
	protected Handler getProgressHandler() {
		return mProgressHandler;
	}

	@Override
	void performMapOperation() {
        // The provider is kept in a field so cancel can reach it while the download runs.
        mMapProvider = MapProviderFactory.getMapProvider(mContext);
        mMapProvider.cancelMapInstall();
		setSuccess(
				mMapProvider.downloadOfflineMap(mGuide, getProgressHandler())
				&& mMapProvider.installOfflineMap(mGuide)
		);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		TwLog.d(getClass(), "Map task cancel, map provider: "+mMapProvider);
		if (mMapProvider != null) {
			mMapProvider.cancelMapInstall();
		}
		
	}
	
	@Override
	public TaskType getTaskType() {
		return IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL;
	}

	
}
