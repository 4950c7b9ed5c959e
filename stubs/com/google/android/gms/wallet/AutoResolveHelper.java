// Stand-in for Google Pay's AutoResolveHelper (see Wallet): opens the payment sheet for result.
// The sheet is not rebuilt; its intent carries what the stand-in service answered, and the sheet's
// result comes back to the activity under the given request code as Android delivers it.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class AutoResolveHelper {
  static final String ACTION_PAYMENT_SHEET = "com.google.android.gms.wallet.PAYMENT_SHEET";

  public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
    Intent sheet = new Intent(ACTION_PAYMENT_SHEET);
    if (task.isSuccessful()) {
      sheet.putExtra(PaymentData.EXTRA_PAYMENT_DATA, task.getResult(RuntimeException.class).toJson());
    }
    activity.startActivityForResult(sheet, requestCode);
  }
}
