/*
 * Drives CategoryList through creating a category, naming it, renaming it, re-sorting it and
 * deleting it. A second test checks that a tap on a category opens its PhraseList with only that
 * category's phrases. The fields a and lv are set by open() and read by the helpers, so open()
 * must run before cats(), menu() or name(). menu() long-presses a row and hands the chosen button
 * number back to CategoryList as the result of the menu activity it started.
 */
package com.midano.plock6.worker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;

import org.junit.Test;
import org.robolectric.shadows.DragEventBuilder;

import java.util.List;

public class CategoryListTest extends AppTestBase {
    CategoryList a;
    ListView lv;

    // create a category and name it, rename it, re-sort it, delete it
    @Test
    public void createRenameResortDelete() throws Exception {
        open();
        shadowOf(a).clickMenuItem(R.id.ma_add);
        titles(lv);
        // After ma_add, the new category is the last child view of the list. Clicking it puts its
        // name field into edit, which name() then fills.
        View r = lv.getChildAt(lv.getChildCount() - 1);
        r.performClick();
        name(r, "Work");
        assertEquals(List.of("_CAT_MY_FIRST_", "Work"), cats());
        // Button 1 of the long-press menu starts the rename; the next assertion shows the new name
        // stored.
        name(menu("Work", 1), "Office");
        assertEquals(List.of("_CAT_MY_FIRST_", "Office"), cats());
        shadowOf(a).clickMenuItem(R.id.ma_sort);
        View src = row(lv, "Office"), dst = row(lv, "_CAT_MY_FIRST_");
        assertTrue(src.performLongClick());
        dst.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        // The drop reaches the target row only after DRAG_STARTED. Its clip data carries the
        // source row's id under the label "SOURCE_OI_PIDX", and after the drop "Office" moves
        // ahead of "_CAT_MY_FIRST_".
        dst.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(-1).setY(-1)
                .setClipData(ClipData.newPlainText("SOURCE_OI_PIDX", String.valueOf(src.getId()))).build());
        assertEquals(List.of("Office", "_CAT_MY_FIRST_"), cats());
        // ma_cancel leaves sort mode before the row's long press is used for the menu again.
        shadowOf(a).clickMenuItem(R.id.ma_cancel);
        menu("Office", 2);
        // Button 2 leads to a confirmation; confirming it removes the category from the list.
        clickAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("_CAT_MY_FIRST_"), cats());
    }

    // a tap on a named category opens its phrases
    @Test
    public void tapOpensTheCategorysPhrases() throws Exception {
        connect("K1", "11");
        db.newCategory("Bank", 0, null, "x");
        open();
        // The row view's id is used as the category's lidx, both for adding phrases and for
        // matching the CAT_OI_PIDX extra.
        int cat = row(lv, "Bank").getId();
        db.initWithEmptyPhrase(PhraseLockApplication.TELKEY_NO_IV(), "11", null, "Giro", cat);
        db.initWithEmptyPhrase(PhraseLockApplication.TELKEY_NO_IV(), "11", null, "Mail", 1);
        row(lv, "Bank").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cat, i.getIntExtra("CAT_OI_PIDX", 0));
        PhraseList p = launch(PhraseList.class, i).get();
        idle();
        // Mail sits in category 1, so only Giro follows the "BANK" row.
        assertEquals(List.of("BANK", "Giro"), titles(p.findViewById(R.id.main_list)));
    }

    void open() {
        a = launch(CategoryList.class, new Intent()).get();
        lv = a.findViewById(R.id.main_list);
    }

    /**
     * Drops the first two titles so that only the category rows are compared.
     */
    List<String> cats() {
        List<String> l = titles(lv);
        return l.subList(2, l.size());
    }

    /**
     * b is returned as the result code of the menu activity, and the menu's own intent doubles as
     * the result data.
     */
    View menu(String title, int b) {
        View r = row(lv, title);
        assertTrue(r.performLongClick());
        Intent m = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(m, b, m);
        idle();
        return r;
    }

    void name(View r, String n) {
        idle();
        // The row's first child is the name field, and it must already hold focus after the click
        // that started editing.
        EditText t = (EditText) ((ViewGroup) r).getChildAt(0);
        assertTrue(t.isFocused());
        t.setText(n);
        t.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }
}
