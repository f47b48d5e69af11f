/*
 * Stand-in for the support library's AlertDialog under the obfuscated name "c" that the screen
 * calls; no registry serves classes by these names. It does the real work with the platform's
 * android.app.AlertDialog: c.a is the builder, its field a holds the parameters (a = context,
 * f = title).
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class b {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        b(Context context) {
            a = context;
        }
    }

    public static class a {
        public final b a;

        public a(Context context) {
            a = new b(context);
        }

        /** Message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Positive button. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** Negative button. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positive != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positive);
            }
            if (a.negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negative);
            }
            dialog.setOnCancelListener(a.cancel);
            return dialog;
        }
    }
}
