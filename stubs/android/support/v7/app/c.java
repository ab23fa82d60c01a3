// Stand-in for the support library's AlertDialog under its shipped obfuscated name, which no
// package serves: c.a is its Builder and hands each call on to the real
// android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

    private c() {
    }

    public static class a {

        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** setMessage */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton with the system's OK label */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton with the system's Cancel label */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** setView */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** setCancelable(true) */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** create */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
