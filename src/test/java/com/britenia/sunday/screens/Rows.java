/*
 * Helpers for the screen tests that find and read rows of a RecyclerView. layout runs a measure
 * and layout pass by hand on a 1920×8000 px box. Because row and all call it before each lookup,
 * every lookup sees the adapter's current data, including data changed by notifyDataSetChanged
 * since the last call. row picks one child by a label, all lists every child's texts, and both
 * read a row's strings through texts.
 */
package com.britenia.sunday.screens;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.britenia.sunday.driver.AppDriver.Host;

import java.util.ArrayList;
import java.util.List;

/** Rows of a screen's RecyclerView, after a layout pass tall enough for every row. */
final class Rows {

    /**
     * Sizes the list by hand, since no frame pass runs in the test. EXACTLY fixes the size at
     * 1920×8000, so RecyclerView creates children only for the rows that fit in 8000 px of height.
     */
    static RecyclerView layout(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1920, 8000);
        return list;
    }

    /** The row that shows the text. */
    static View row(Activity activity, int listId, String text) {
        RecyclerView list = layout(activity, listId);
        // Returns the first child whose texts include the exact string. List.contains compares
        // whole strings, so a label that only holds the text inside a longer one does not match.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // An AssertionError turns a missing row into a test failure instead of a null that the
        // caller would then click.
        throw new AssertionError("no row " + text);
    }

    /** The texts of each row, in order. */
    static List<List<String>> all(Activity activity, int listId) {
        RecyclerView list = layout(activity, listId);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Reads the text of each TextView that Host.collect gathers under the row, in the order
     * collect adds them.
     */
    static List<String> texts(View row) {
        List<TextView> views = new ArrayList<>();
        Host.collect(row, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView tv : views) {
            texts.add(tv.getText().toString());
        }
        return texts;
    }
}
