/*
 * Builds a multiple-choice list of push subscription rows and keeps each row's check mark in step
 * with its subscription. onCreate gathers the rows from the push module, with topics first unless
 * the launch type is WEATHER, then the weather channels. It sets each row's starting check from
 * the channel manager that managerFor picks by the row's type. A tap writes the row's new checked
 * state back to that same manager, with list position and row index as the shared key.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.PushType;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick the alerts they get: news topics and weather channels (NEWS), or weather
 * channels only (WEATHER). Each row toggles its subscription in the PushManager.
 */
public class PushCustomizationActivity extends CrossSubscribableActivity {
    /**
     * The key is prefixed with the class's simple name, which keeps it apart from extras that
     * other activities use.
     */
    private static final String EXTRA_PUSH_TYPE = PushCustomizationActivity.class.getSimpleName() + ".EXTRA_PUSH_TYPE";

    public static Intent getLaunchIntent(Context context, PushType type) {
        return new Intent(context, PushCustomizationActivity.class).putExtra(EXTRA_PUSH_TYPE, type);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity is already finishing or expiring, setup stops here and no content
        // view is set.
        if (isFinishing() || isExpiring()) {
            return;
        }
        setTitle(R.string.settings_customize);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final PushModule pushModule = MobileLocalNews.getPushModule();
        final PushManager pushManager = pushModule.getPushManager();
        final List<PushTopicData> rows = new ArrayList<>();
        // Any type other than WEATHER adds the topic rows, and so does a missing extra (null). For
        // example, NEWS gives topics then weather channels, while WEATHER gives weather channels
        // only.
        if (getIntent().getSerializableExtra(EXTRA_PUSH_TYPE) != PushType.WEATHER) {
            List<PushTopicData> topics = pushModule.getTopicList(false);
            // getTopicList may return null, and then only the weather rows appear.
            if (topics != null) {
                rows.addAll(topics);
            }
        }
        rows.addAll(pushModule.getWeatherChannelList());

        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, rows));
        // Row index equals list position, which the click listener relies on when it reads
        // rows.get(position).
        for (int i = 0; i < rows.size(); i++) {
            list.setItemChecked(i, managerFor(pushManager, rows.get(i)).isSubscribed(rows.get(i).getId()));
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PushTopicData row = rows.get(position);
                // In CHOICE_MODE_MULTIPLE the ListView toggles the item's checked state before
                // this listener runs, so isItemChecked already gives the new value to store.
                managerFor(pushManager, row).setSubscribed(row.getId(), list.isItemChecked(position));
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Rows of type WEATHER go to the weather manager, and every other type, null included, goes to
     * the topic manager.
     */
    private static ChannelManager<?> managerFor(PushManager pushManager, PushTopicData row) {
        return row.getType() == PushType.WEATHER ? pushManager.weatherManager : pushManager.topicManager;
    }
}
