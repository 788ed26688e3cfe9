package com.vallerex.listener;

import android.view.View;

/** A click on a list row, by its position. */
public interface ItemClickListener {
    void onClickItem(View view, int position);
}
