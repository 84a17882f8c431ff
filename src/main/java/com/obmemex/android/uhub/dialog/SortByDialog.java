/*
 * Runs as an activity that shows the strings from the LISTDATA extra as a single-choice list and
 * pre-checks the entry equal to the SELECTVIEW extra. Tapping an entry returns that string under
 * SELECTVIEW with RESULT_OK and finishes. When LISTDATA is missing, it instead returns NULLINTENT
 * under the same key at once. getIntentDatas fills viewDatas and initId, which initView and the
 * click handler then read.
 */
package com.obmemex.android.uhub.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.obmemex.android.uhub.FolderBaseActivity;
import com.obmemex.android.uhub.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 *  SortByDialog will return nullIntentValue if some thing wrong on this Activity
 *  Please catch the result before use it 
 *
 */
public class SortByDialog extends FolderBaseActivity implements AdapterView.OnItemClickListener {
    public static final String SELECTVIEW = "selectedViewType";
    public static final String NULLINTENT = "nullIntentValue";
    public static final String LISTDATA = "listDatas";
    private static final String MAPKEY = "mapkey";
    private ArrayList<String> viewDatas;
    private String selectedView = "";
    private int initId = -1;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sp = getSharedPreferences("com.obmemex.android.uhub", 0);
        setTitle(R.string.txt_sortby);
        super.onCreate(savedInstanceState);
        initView();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedItemAction(parent, view, position, id);
    }

    /**
     * Wraps each string in a one-entry map under MAPKEY, the form SimpleAdapter needs. initId ends
     * at the last index equal to selectedView, or stays -1 when nothing matches or SELECTVIEW is
     * absent; for example, items [Name, Date] with Date selected give initId 1.
     */
    private ArrayList<Map<String, String>> getIntentDatas() {

        Intent intent = getIntent();
        viewDatas = intent.getStringArrayListExtra(SortByDialog.LISTDATA);
        selectedView = intent.getStringExtra(SortByDialog.SELECTVIEW);

        if (viewDatas != null) {
            ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();

            for (int i = 0; i < viewDatas.size(); i++) {
                Map<String, String> map = new HashMap<String, String>();
                String action = (String) viewDatas.get(i);
                map.put(SortByDialog.MAPKEY, action);
                list.add(map);

                if (action.equals(selectedView)) {
                    initId = i;
                }
            }
            return list;
        } else {
            return null;
        }
    }

    private void initView() {
        setContentView(R.layout.sortbydialog);

        ListView list = (ListView) findViewById(R.id.sortbylist);

        ArrayList<Map<String, String>> listDatas = getIntentDatas();
        if (listDatas != null) {
            ListAdapter adapter = new SimpleAdapter(this, listDatas, android.R.layout.simple_list_item_single_choice,
                    new String[] { SortByDialog.MAPKEY }, new int[] { android.R.id.text1 });

            list.setAdapter((ListAdapter) adapter);
            list.setItemsCanFocus(false);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setOnItemClickListener(this);
            list.setItemChecked(initId, true);
        } else {
            Intent intent = new Intent();
            intent.putExtra(SortByDialog.SELECTVIEW, SortByDialog.NULLINTENT);
            setResult(Activity.RESULT_OK, intent);
            this.finish();
        }

    }

    /**
     * position indexes viewDatas directly because the adapter rows were built from it in the same
     * order.
     */
    private void selectedItemAction(final AdapterView<?> parent, View view, final int position, long id) {

        Intent intent = new Intent();
        intent.putExtra(SortByDialog.SELECTVIEW, viewDatas.get(position));
        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }
}
