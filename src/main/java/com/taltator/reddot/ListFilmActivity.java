package com.taltator.reddot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Film list: picking a film sets MainActivity.currentFilter to its case of reloadFilter.
 */
public class ListFilmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code as the only child of the content view, where AppTest finds it.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.films)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The films are listed in the order of reloadFilter's cases, from 1.
                MainActivity.currentFilter = position + 1;
                // MainActivity applies currentFilter on resume. In AppTest, position 1 gives 2,
                // which selects filter5.
                finish();
            }
        });
        setContentView(list);
    }
}
