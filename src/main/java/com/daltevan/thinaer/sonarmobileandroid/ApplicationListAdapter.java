/*
 * Binds a list of application ids to ListView rows, using each id to look up the display name in
 * SonarApplication's shared class map. Tapping a row saves that id as "selectedApp" in preferences
 * and sets AppConstants.PREVIOUS_TAB to the details tab. It then queues work through
 * ApiIntentService, returns to MainActivity and finishes the host activity. Rows reuse inflated
 * views through a ViewHolder stored in each view's tag.
 */
package com.daltevan.thinaer.sonarmobileandroid;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltevan.thinaer.sonarmobileandroid.common.ApiIntentService;
import com.daltevan.thinaer.sonarmobileandroid.common.AppConstants;
import com.daltevan.thinaer.sonarmobileandroid.common.SonarApplication;

import java.util.ArrayList;

public class ApplicationListAdapter extends BaseAdapter {
    private Activity compatActivity;
    private ArrayList<String> list;
    private LayoutInflater mInflator;
    private String TAG = ApplicationListAdapter.class.getSimpleName();

    public ApplicationListAdapter(Activity activity, ArrayList<String> list) {
        compatActivity = activity;
        this.list = list;
        mInflator = compatActivity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids are only positions and change if the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is no recycled row to reuse, so a new row is inflated and its
        // TextView is cached in the tag. Later calls can then skip findViewById.
        if (view == null) {
            view = mInflator.inflate(R.layout.application_inflate_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.txt_appName = (TextView) view
                    .findViewById(R.id.txt_appName);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Log.d(TAG, "getView: has " + SonarApplication.getInstance().getAllClassList().containsKey(list.get(i)) + " " + SonarApplication.getInstance().getAllClassList().size());

        // When the class map is null or empty, no text or listener is set here, so the row keeps
        // whatever its view already had.
        if (SonarApplication.getInstance().getAllClassList() != null && SonarApplication.getInstance().getAllClassList().size() > 0) {
            viewHolder.txt_appName.setText(SonarApplication.getInstance().getAllClassList().get(list.get(i)).getAppName());
            viewHolder.txt_appName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // commit() writes synchronously, so the selected id is stored before the work
                    // is queued and MainActivity starts.
                    SonarApplication.getInstance().getPrefEdit().putString("selectedApp", list.get(i));
                    SonarApplication.getInstance().getPrefEdit().commit();
                    AppConstants.PREVIOUS_TAB = AppConstants.DETAILS_TAB;
                    ApiIntentService.enqueueWork(compatActivity);

                    Intent intent = new Intent(compatActivity, MainActivity.class);
                    // CLEAR_TOP removes any activities above an existing MainActivity in the task
                    // instead of stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    compatActivity.startActivity(intent);
                    compatActivity.finish();
                }
            });
        }

        return view;
    }

    private class ViewHolder {
        TextView txt_appName;
    }
}
