/*
 * Shows an affiliate's sales for the period named by the DAYS argument. onCreateView turns that
 * argument into query parameters, either at once or after the date range picker returns, and
 * passes them to load, which starts a LoadSalesTask. The task fetches the sales off the main
 * thread, then fills the total, the count and one inflated row per sale. The views and loadTask
 * are shared between the fragment and its task, and onDestroyView cancels the latest task so its
 * result is not delivered to a destroyed view.
 */
package fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import utils.AppUtils;

/**
 * The affiliate's sales for DAYS: "7days", "30days", or "date_range", which first asks for the
 * dates with a range picker. Shows the total, the number of sales and each sale (item, date,
 * amount), which the server computes from its sales records.
 */
public class SalesFragment extends Fragment {

    /**
     * Used by the range label and by every sale row, so both show dates in the same form.
     */
    private static final String DATE_PATTERN = "dd MMM yyyy";

    private ApplicationLevel appLevel;
    private TextView rangeText, totalText, countText, emptyText;
    private LinearLayout salesList;
    private View progressBar;
    private LoadSalesTask loadTask;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sales, container, false);
        appLevel = ApplicationLevel.getInstance();
        rangeText = view.findViewById(R.id.sales_range);
        totalText = view.findViewById(R.id.sales_total);
        countText = view.findViewById(R.id.sales_count);
        emptyText = view.findViewById(R.id.sales_empty_text);
        salesList = view.findViewById(R.id.sales_list);
        progressBar = view.findViewById(R.id.sales_progress_bar);

        // A missing DAYS argument is treated as "7days"; any value other than "date_range" is sent
        // to the server unchanged as days.
        String days = requireArguments().getString("DAYS", "7days");
        Map<String, String> params = new HashMap<>();
        if (days.equals("date_range")) {
            // Nothing loads until the user confirms a range, so the spinner stays hidden while the
            // picker is open; cancelling the picker leaves the screen with no data.
            progressBar.setVisibility(View.GONE);
            MaterialDatePicker<Pair<Long, Long>> picker = MaterialDatePicker.Builder.dateRangePicker()
                    .setTitleText(appLevel.getLocalizedString(R.string.select_date, "select_date")).build();
            picker.addOnPositiveButtonClickListener(range -> {
                // The picker reports start and end as epoch milliseconds, and these are sent as
                // from and to unchanged.
                params.put("from", String.valueOf(range.first));
                params.put("to", String.valueOf(range.second));
                // The picker's dates are midnights in UTC, so they are shown in UTC.
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                rangeText.setText(format.format(new Date(range.first)) + " - " + format.format(new Date(range.second)));
                load(params);
            });
            picker.show(getChildFragmentManager(), "date_range");
        } else {
            params.put("days", days);
            // Only "30days" has its own label; every other value, including an unknown one, is
            // labelled as the last 7 days.
            rangeText.setText(days.equals("30days") ? appLevel.getLocalizedString(R.string.last_30_days, "last_30_days")
                    : appLevel.getLocalizedString(R.string.last_7_days, "last_7_days"));
            load(params);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the views
            // released here are not written to afterwards.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }

    private void load(Map<String, String> params) {
        // Each call replaces loadTask, so onDestroyView can cancel only the most recent task.
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new LoadSalesTask(params);
        loadTask.execute();
    }

    /** GET affiliate/sales {days | from, to} → {total, count, currency, data:[{date, item, amount}]}. */
    private class LoadSalesTask extends AsyncTask<Void, Void, JSONObject> {
        private final Map<String, String> params;

        LoadSalesTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Runs off the main thread; onPostExecute treats a null result from AppUtils.getJson
            // as a failed load.
            return AppUtils.getJson("affiliate/sales", params);
        }

        @Override
        protected void onPostExecute(JSONObject sales) {
            progressBar.setVisibility(View.GONE);
            // On failure the earlier total, count and rows stay on screen and only a toast is
            // added.
            if (sales == null) {
                Toast.makeText(getActivity(), appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                return;
            }
            String currency = sales.optString("currency");
            // A missing total shows as 0 in the reply's currency; count is read from the reply,
            // not taken from the number of entries in data.
            totalText.setText(appLevel.getFormattedString(R.string.sales_total, "sales_total",
                    AppUtils.formatAmount(currency, sales.optDouble("total", 0))));
            countText.setText(appLevel.getFormattedString(R.string.sales_count, "sales_count", sales.optInt("count")));
            // Rows from an earlier load are removed first, so a reload replaces the rows rather
            // than adding to them.
            salesList.removeAllViews();
            JSONArray data = sales.optJSONArray("data");
            // Putting the null check in the loop condition means a reply without data adds no rows
            // instead of throwing; three entries give three rows, appended in server order.
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject sale = data.optJSONObject(i);
                // Each row is inflated against salesList without being attached, then added; its
                // date is read with optLong, so a missing date becomes 0 before formatting.
                View row = getLayoutInflater().inflate(R.layout.item_sale, salesList, false);
                ((TextView) row.findViewById(R.id.sale_item)).setText(sale.optString("item"));
                ((TextView) row.findViewById(R.id.sale_date)).setText(AppUtils.formatDate(sale.optLong("date"), DATE_PATTERN));
                ((TextView) row.findViewById(R.id.sale_amount)).setText(AppUtils.formatAmount(currency, sale.optDouble("amount", 0)));
                salesList.addView(row);
            }
            emptyText.setText(appLevel.getLocalizedString(R.string.no_sales, "no_sales"));
            // The empty message is set on every load but shown only when data is absent or has no
            // entries; with three sales it stays hidden.
            emptyText.setVisibility(data == null || data.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
