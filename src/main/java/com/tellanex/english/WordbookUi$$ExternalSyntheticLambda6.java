package com.tellanex.english;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

public final class WordbookUi$$ExternalSyntheticLambda6 implements DialogInterface.OnDismissListener {
    public final /* synthetic */ WordbookUi f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ ListView f$2;

    public /* synthetic */ WordbookUi$$ExternalSyntheticLambda6(WordbookUi wordbookUi, AlertDialog alertDialog, ListView listView) {
        this.f$0 = wordbookUi;
        this.f$1 = alertDialog;
        this.f$2 = listView;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        WordbookUi wordbookUi = this.f$0;
        // Acts only for the dialog that is still current, so dismissing a replaced dialog cannot
        // reset the new one's state.
        if (wordbookUi.listDialog == this.f$1) {
            ListView listView = this.f$2;
            wordbookUi.savedPosition = listView.getFirstVisiblePosition();
            wordbookUi.savedOffset = listView.getChildCount() == 0 ? 0 : listView.getChildAt(0).getTop();
            wordbookUi.listDialog = null;
            // Bumping openGeneration turns any index load or word-dialog update still pending for
            // this dialog into a no-op.
            wordbookUi.indexLoading = false;
            wordbookUi.openGeneration++;
            wordbookUi.refreshView();
        }
    }
}
