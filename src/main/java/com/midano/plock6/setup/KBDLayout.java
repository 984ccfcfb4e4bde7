/*
 * Builds a single-choice list from the rows of dumpKbdDef. The idx of each row goes into ids at
 * the same position as its title in the adapter, so a tapped position maps straight to the layout
 * id that gets stored.
 */
package com.midano.plock6.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.midano.lib.DB;
import com.midano.lib.PLActivity;
import com.midano.lib.PhraseLockApplication;
import com.midano.lib.Translate;
import com.midano.lib.nslocal.NSDictionary;
import com.midano.plock6.R;

import java.util.ArrayList;

/**
 * Lists the keyboard layouts of table kbddef and marks the current one. A tap stores the chosen
 * idx in blockdata current_kbd_map, which PhraseLockApplication.getKeyboardXMLLayout reads.
 */
public class KBDLayout extends PLActivity {
    DB db = null;
    final ArrayList<String> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kbd_layout);
        db = PhraseLockApplication.getDB();
        this.mTx = new Translate(this,db);
        setTitle ( null );
        ArrayList<String> titles = new ArrayList<>();
        NSDictionary rows = db.dumpKbdDef(null);
        // With no kbddef rows, both lists stay empty and the screen shows no entries.
        String[] keys = (rows != null) ? rows.allKeys() : new String[0];
        for (String k : keys) {
            NSDictionary row = (NSDictionary) rows.objectForKey(k);
            // ids and titles are filled in the same loop, so index i of one belongs to index i of
            // the other.
            ids.add(DB.getDictStringValue((NSDictionary) row.objectForKey("idx"), "_value_"));
            titles.add(DB.getDictStringValue((NSDictionary) row.objectForKey("title"), "_value_"));
        }
        ListView list = findViewById(R.id.kbdList);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        // When no choice has been stored yet, the app's default layout id counts as the current
        // one.
        String current = db.getBlockdata("current_kbd_map", PhraseLockApplication.APPDELEGATE().getDefaultKeyboardLayoutID());
        // If the current id is not among the listed rows, indexOf passes -1 here.
        list.setItemChecked(ids.indexOf(current), true);
        // Each tap writes the choice at once, with no confirm step; the single-choice mode moves
        // the check mark itself.
        list.setOnItemClickListener((parent, view, position, id) -> db.setBlockdata("current_kbd_map", ids.get(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mTx.translateRelativeLayout(findViewById(R.id.KBDLAYOUT));
    }
}
