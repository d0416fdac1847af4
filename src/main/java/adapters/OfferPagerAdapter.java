/*
 * Builds the home banner's pages from the storeOffers array read once from the app settings.
 * getItem packs each offer's image, title and url, plus the height ratio, into a fragment's
 * arguments. The page fragment reads them back, sizes the image from the screen width, completes a
 * relative image path with the API base URL and opens the offer in WebviewActivity on a tap.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.Glide;
import com.galridex.reader.activity.WebviewActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import network.ApiClient;
import utils.PreferenceHelper;

/**
 * Pages of the home screen's offer banner: one per entry of the organisation's storeOffers
 * ({image, title, url}), known when the adapter is made. A page shows the offer image, its height
 * the width times ratio, and opens the offer's page when tapped.
 */
public class OfferPagerAdapter extends FragmentStatePagerAdapter {

    private final JSONArray offers;
    private final float ratio;

    public OfferPagerAdapter(FragmentManager fragmentManager, Context context, float ratio) {
        // Only the page on screen is resumed; the neighbours the pager keeps are held in the
        // started state.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Read once here, so offers changed in the settings later appear only with a new adapter.
        JSONArray storeOffers = PreferenceHelper.getInstance(context).getAppSettings().optJSONArray("storeOffers");
        // A missing key gives an empty array, so getCount is 0 and the banner has no pages.
        this.offers = storeOffers == null ? new JSONArray() : storeOffers;
        this.ratio = ratio;
    }

    @Override
    public int getCount() {
        return offers.length();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        JSONObject offer = offers.optJSONObject(position);
        // Everything goes through the arguments so the state adapter can recreate the page after
        // it was destroyed; optString gives an empty string for a missing field.
        Bundle args = new Bundle();
        args.putString("IMAGE", offer.optString("image"));
        args.putString("TITLE", offer.optString("title"));
        args.putString("URL", offer.optString("url"));
        args.putFloat("RATIO", ratio);
        OfferPageFragment page = new OfferPageFragment();
        page.setArguments(args);
        return page;
    }

    /** One offer of the banner. */
    public static class OfferPageFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.offer_page, container, false);
            Bundle args = requireArguments();
            ImageView image = view.findViewById(R.id.offer_image);
            ((TextView) view.findViewById(R.id.offer_title)).setText(args.getString("TITLE"));
            int width = getResources().getDisplayMetrics().widthPixels;
            // Height is screen width times ratio times two thirds: width 1080 and ratio 0.5 give
            // 1080 × 0.5 × 2 / 3 = 360 pixels, truncated by the int cast.
            image.getLayoutParams().height = (int) (width * args.getFloat("RATIO") * 2 / 3);
            String imageUrl = args.getString("IMAGE");
            // A path not starting with "http" (which also covers https) is taken as relative and
            // prefixed with the API base URL.
            if (!imageUrl.startsWith("http")) {
                imageUrl = ApiClient.getBaseUrl() + imageUrl;
            }
            Glide.with(this).load(imageUrl).placeholder(R.drawable.bg_course_cover).into(image);
            // The whole page is tappable and passes the offer's title and url to WebviewActivity.
            view.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("TITLE", args.getString("TITLE"));
                intent.putExtra("URL", args.getString("URL"));
                startActivity(intent);
            });
            return view;
        }
    }
}
