/*
 * Shows the no-internet message and a retry button that asks the home screen to open its current
 * tab again.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.HomeScreenActivity;
import com.swadcooking.android.R;

import app.databinding.ErrorMessageBinding;

/**
 * The page a home tab shows while the device is offline (TAB_TITLE names the tab): the
 * no-internet message and a retry that opens the tab again.
 */
public class TabContentFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ErrorMessageBinding binding = ErrorMessageBinding.bind(inflater.inflate(R.layout.error_message, container, false));
        ApplicationLevel app = ApplicationLevel.getInstance();
        binding.errorText.setText(app.getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"));
        View retry = binding.getRoot().findViewById(R.id.retry_button);
        retry.setOnClickListener(v -> {
            // The cast assumes the host is HomeScreenActivity; on any other host a tap throws
            // ClassCastException.
            HomeScreenActivity home = (HomeScreenActivity) requireActivity();
            // The static flag is set before navigateAndRefresh is called, so it is already true
            // while that call runs for home.currentTab.
            HomeScreenActivity.forceReload = true;
            home.navigateAndRefresh(home.currentTab);
        });
        return binding.getRoot();
    }
}
