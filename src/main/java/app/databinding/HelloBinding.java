/*
 * Wraps a LinearLayoutCompat root and its required text view R.id.txt_hello. bind finds that view
 * by id and throws a NullPointerException naming the resource if it is missing.
 */
package app.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.swadcooking.android.R;

import binding.RootBinding;
import binding.ViewLookup;

public final class HelloBinding implements RootBinding {
    private final LinearLayoutCompat root;
    public final AppCompatTextView helloText;

    private HelloBinding(LinearLayoutCompat root, AppCompatTextView helloText) {
        this.root = root;
        this.helloText = helloText;
    }

    @Override
    public LinearLayoutCompat getRoot() {
        return root;
    }

    public static HelloBinding bind(View rootView) {
        AppCompatTextView helloText = (AppCompatTextView) ViewLookup.findChildById(rootView, R.id.txt_hello);
        if (helloText == null) {
            String missingId = rootView.getResources().getResourceName(R.id.txt_hello);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The root is cast without a check, so a root of another type throws ClassCastException
        // here.
        return new HelloBinding((LinearLayoutCompat) rootView, helloText);
    }
}
