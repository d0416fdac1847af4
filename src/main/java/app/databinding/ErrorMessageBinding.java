/*
 * Binds a layout whose root is a LinearLayoutCompat holding one required text view: bind looks the
 * view up by id and wraps both, and it fails at once if the view is absent.
 */
package app.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.swadcooking.android.R;

import binding.RootBinding;
import binding.ViewLookup;

public final class ErrorMessageBinding implements RootBinding {
    private final LinearLayoutCompat root;
    public final AppCompatTextView errorText;

    private ErrorMessageBinding(LinearLayoutCompat root, AppCompatTextView errorText) {
        this.root = root;
        this.errorText = errorText;
    }

    @Override
    public LinearLayoutCompat getRoot() {
        return root;
    }

    public static ErrorMessageBinding bind(View rootView) {
        AppCompatTextView errorText = (AppCompatTextView) ViewLookup.findChildById(rootView, R.id.txt_error_message);
        if (errorText == null) {
            // Converts the id to its resource name so the NullPointerException names the missing
            // view instead of showing a bare number.
            String missingId = rootView.getResources().getResourceName(R.id.txt_error_message);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ErrorMessageBinding((LinearLayoutCompat) rootView, errorText);
    }
}
