/*
 * Re-sends payment records stored as files in a "tbg_payment" directory beside the app's files
 * directory. checkFileDir starts a pass unless one is already running. getFileDir takes the first
 * listed file, reads its first line and posts it with RePostPaymentTask. On success it moves
 * straight on to the next file; on failure it retries after 30 seconds through the shared Handler
 * and fileDirRunnable. isRunning is cleared only when a pass finds the directory missing or empty,
 * and onDestory cancels pending retries and drops the singleton.
 */
package com.cytalor.platform.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.http.RePostPaymentTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CheckBillingHandler {

    /**
     * Created by the first getInstance call with that caller's Context; later calls ignore their
     * argument until onDestory clears it.
     */
    private static CheckBillingHandler instance;
    private Context context;
    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, and
     * delayed retries run on that thread.
     */
    private Handler mHandler = new Handler();

    public CheckBillingHandler(Context context) {
        this.context = context;
    }

    /**
     * Guards checkFileDir so only one chain of passes and retries is active at a time.
     */
    private boolean isRunning;

    /**
     * Re-posts the first pending payment file; empty files are deleted and
     * failed posts are retried after 30 seconds.
     */
    private void getFileDir() {
        LogHelp.i("getFileDir");
        String path = context.getFilesDir().getParent()
                + File.separator + "tbg_payment" ;
        File  fileDir = new File(path);
        if(!fileDir.isDirectory()) {
            isRunning = false;
            return;
        }
        File[] files = fileDir.listFiles();
        if(null == files || files.length == 0) {
            isRunning = false;
            return;
        }
        // listFiles gives no guaranteed order, so which pending file is handled first is not
        // fixed.
        String data = readFileData(files[0].getName());
        // data is null for an empty file and "" when reading failed; either way the file is
        // deleted and the next pass is scheduled 30 seconds later.
        if(TextUtils.isEmpty(data)) {
            files[0].delete();
            if(files.length > 0) {
                mHandler.postDelayed(fileDirRunnable, 30000L);
            } else {
                isRunning = false;
            }
            return;
        }
        new RePostPaymentTask(context, new RePostPaymentTask.OnPostListener() {

            @Override
            public void onPostResult(boolean success, int code) {
                if(!success) {
                    mHandler.postDelayed(fileDirRunnable, 30000L);
                } else {
                    // Any queued retry is removed before the next pass starts immediately, so two
                    // passes are not scheduled at once.
                    mHandler.removeCallbacks(fileDirRunnable);
                    getFileDir();
                }
            }
        }, data, files[0]).execute();
    }

    Runnable fileDirRunnable = new Runnable() {

        @Override
        public void run() {
            getFileDir();
        }
    };

    public static CheckBillingHandler getInstance(Context ctx) {
        if (null == instance) {
            instance = new CheckBillingHandler(ctx);
        }
        return instance;
    }

    public void checkFileDir() {
        if(isRunning)
            return;
        else {
            isRunning = true;
            getFileDir();
        }
    }

    public void onDestory() {
        mHandler.removeCallbacks(fileDirRunnable);
        instance = null;
    }

    /**
     * Returns only the file's first line. Mode "rwd" opens the file for reading and writing and
     * creates it if it is missing.
     */
    public String readFileData(String filename) {
        String data = "";
        String path = context.getFilesDir().getParent() + File.separator
                + "tbg_payment" + File.separator + filename;

        File file = new File(path);
        RandomAccessFile accessFile = null;
        try {
            accessFile = new RandomAccessFile(file, "rwd");
            data = accessFile.readLine();
            accessFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
