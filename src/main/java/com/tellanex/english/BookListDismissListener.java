/*
 * When the word book's list dialog closes, saves its scroll position, drops the dialog reference
 * and bumps openGeneration so a pending BookIndexLoadTask for it is discarded, then refreshes the
 * view.
 */
package com.tellanex.english;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

public final class BookListDismissListener implements DialogInterface.OnDismissListener {
    public final WordbookUi ui;
    public final AlertDialog dialog;
    public final ListView list;

    public BookListDismissListener(WordbookUi ui, AlertDialog dialog, ListView list) {
        this.ui = ui;
        this.dialog = dialog;
        this.list = list;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // A dismiss of an older dialog changes nothing once listDialog points at a newer one.
        if (ui.listDialog == this.dialog) {
            ui.savedPosition = list.getFirstVisiblePosition();
            ui.savedOffset = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            ui.listDialog = null;
            ui.indexLoading = false;
            ui.openGeneration++;
            ui.refreshView();
        }
    }
}
