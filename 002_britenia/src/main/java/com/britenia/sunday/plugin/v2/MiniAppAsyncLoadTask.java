/*
 * Loads a list of mini apps one after another on a background thread via MiniAppLoader, logging
 * each outcome and reporting progress through LoadMiniAppContext. A failed item is logged and
 * passed over, and the task always finishes with LoadResult.SUCCESS.
 */
package com.britenia.sunday.plugin.v2;

import android.os.AsyncTask;

import com.britenia.plugin.core.IPluginEnv;
import com.britenia.sunday.plugin.v2.load.MiniAppLoader;
import com.britenia.sunday.plugin.v2.log.Logger;
import com.britenia.sunday.plugin.v2.model.MiniApp;
import com.britenia.sunday.plugin.v2.model.MiniAppPlugin;

import java.util.List;

public class MiniAppAsyncLoadTask extends AsyncTask<Void, Integer, LoadResult> {

    private LoadMiniAppContext context;
    private IPluginEnv pluginEnv;
    private final List<MiniApp> list;

    private final static Logger log = Logger.getLogger("AsyncLoadTask");

    public MiniAppAsyncLoadTask(LoadMiniAppContext context, IPluginEnv pluginEnv, List<MiniApp> list) {

        this.context = context;
        this.pluginEnv = pluginEnv;
        this.list = list;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        log.i("MiniAppAsyncLoadTask start. ");
    }

    @Override
    protected LoadResult doInBackground(Void... voids) {

        int curr = 0;
        // list must be non-null; an empty list completes at once.
        int count = list.size();
        
        for (MiniApp item : list) {
            curr ++;
            LoadResult<MiniAppPlugin> result = MiniAppLoader.I.load(context, item, pluginEnv);

            // Runs on the background thread after every item, successful or not.
            context.onProgress();

            if (result.isSuccess()) {
                log.i(String.format("load %s success", item));
                // Only successes publish, and curr is the item's position rather than a success
                // count: with three items where the second fails, updates show [1/3] then [3/3].
                publishProgress(curr, count);
            } else {
                log.e(String.format("load %s failed: %s", item, result));
            }
        }

        return LoadResult.SUCCESS;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        log.i(String.format("MiniAppAsyncLoadTask onProgressUpdate [%s/%s]",values[0], values[1]));

        // Runs on the UI thread, so a successful item triggers onProgress twice, once from each
        // thread.
        context.onProgress();
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        super.onPostExecute(result);

        log.i("MiniAppAsyncLoadTask finished. ");

    }
}
