/*
 * Replaces the text of Switch, Button and TextView widgets with lookups from the DB's translation
 * data, either for a single view or for each direct child of a layout. Every text passes through
 * item, which returns null for a null or empty key without calling the database.
 */
package com.midano.lib;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class Translate {
    public DB db;
    Context context;
    public Translate(Context context,DB db){
        this.context=context;
        this.db=db;
    }
    /**
     * sourcevalue goes to getTransdata alongside the key, while the one-argument overload passes
     * the key itself in both places.
     */
    public String item(String strvalue,String sourcevalue){
        if(strvalue!=null&&strvalue.length()>0){
            return db.getTransdata(strvalue,sourcevalue);
        }
        return null;
    }
    public String item(String strvalue){
        if(strvalue!=null&&strvalue.length()>0){
            return db.getTransdata(strvalue,strvalue);
        }
        return null;
    }

    public void item(View view,String source_text){
        if (view instanceof Switch) {
            ((Switch) view).setText((item(source_text,null)));
        } else if (view instanceof Button) {
            ((Button) view).setText((item(source_text,null)));
        } else if (view instanceof TextView) {
            ((TextView) view).setText((item(source_text,null)));
        }
    }

    /**
     * The lookup key is whatever the view shows now, so a second call looks up the result of the
     * first.
     */
    public void fullView(View view){
        if (view instanceof Switch) {
            Switch s=(Switch)view;
            s.setText(item(s.getText().toString(),null));
        } else if (view instanceof Button) {
            Button b=(Button)view;
            b.setText(item(b.getText().toString(),null));
        } else if (view instanceof TextView) {
            TextView m= (TextView) view;
            m.setText(item(m.getText().toString(),null));
        }
    }


    public void translateRelativeLayout(RelativeLayout relayout){
        int childCount = relayout.getChildCount();
        // Only direct children are visited, so views nested inside child layouts keep their text.
        for (int i = 0; i < childCount; i++) {
            View view = relayout.getChildAt(i);
            fullView(view);
        }
    }
    public void translateLinearLayout(LinearLayout linearlayout){
        int childCount = linearlayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = linearlayout.getChildAt(i);
            fullView(view);
        }
    }
}
