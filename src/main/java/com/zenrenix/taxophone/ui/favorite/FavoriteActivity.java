package com.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;

import java.util.ArrayList;
import java.util.List;

import settings.AppSettings;

/**
 * The client's favourite drivers among the free crews: car and driver of each, or a note that
 * there are none.
 */
public class FavoriteActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, FavoriteActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        setTitle(R.string.favorite_title);

        ListView list = findViewById(R.id.favorite_list);
        TextView empty = findViewById(R.id.favorite_empty);
        list.setEmptyView(empty);

        List<String> rows = new ArrayList<>();
        for (CrewInfo crew : AppSettings.getInstance().getFavouriteCrews()) {
            String driver = crew.getDriverNameIfExists();
            rows.add(driver.isEmpty() ? crew.getMarkModelNumber() : driver + "\n" + crew.getMarkModelNumber());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
