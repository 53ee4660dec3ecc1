package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the obfuscated name under which the screens use AppCompat's AlertDialog: c.a is a
 * thin builder that hands each call on to AlertDialog.Builder. The screens pass no button labels,
 * so the positive and negative buttons read OK and Cancel.
 */
public class c {
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public a a() {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public a b(String message) {
            builder.setMessage(message);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public AlertDialog b() {
            return builder.create();
        }
    }
}
