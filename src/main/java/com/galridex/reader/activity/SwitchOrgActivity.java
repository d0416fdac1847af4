/*
 * Lists organisations from a request sent without auth and, on a tap, loads the chosen one's
 * configuration before restarting home. OrgListTask fills two parallel structures in the same
 * order, the organisations list of JSON objects and the adapter's names, so a tapped position
 * indexes both. OrgConfigTask fetches the config for that object and stores the id, name and raw
 * config through PreferenceHelper. Only then does it start HomeActivity in a fresh task. Both
 * tasks go through fetch, which turns any non-200 status or I/O failure into null.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network.ApiClient;
import network.HttpResponse;
import utils.PreferenceHelper;

/**
 * Picks the organisation the app works for, from the server's list (GET organizations). The
 * pick's id, name and configuration (GET organizations/{id}/config) are stored and home restarts
 * with them. Opened by the home screen's "switch organisation" and after a logged-in switch
 * (PreferenceHelper.onOrgSwitched), both of which have cleared the old organisation.
 */
public class SwitchOrgActivity extends AppCompatActivity {

    /** The organisations listed, in list order: {_id, name, domain}. */
    private final List<JSONObject> organisations = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_org);
        progressBar = findViewById(R.id.org_progress);
        ListView list = findViewById(R.id.org_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            progressBar.setVisibility(View.VISIBLE);
            // Relies on organisations and the adapter having the same order; each tap starts its
            // own task, so two quick taps fetch twice.
            new OrgConfigTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, organisations.get(position));
        });
        new OrgListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showError() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong,
                "somethingwentwrong"), Toast.LENGTH_LONG).show();
    }

    /** GET a path without auth; the body on 200, else null. */
    private static String fetch(String path) {
        try {
            // The false flag makes this request go without auth.
            HttpResponse response = ApiClient.get(path, new HashMap<>(), false);
            return response.getStatusCode() == 200 ? response.getBody() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private class OrgListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return fetch("organizations");
        }

        @Override
        protected void onPostExecute(String body) {
            try {
                // A null body becomes an empty string, which JSONArray rejects, so a failed fetch
                // reaches showError just as malformed JSON does.
                JSONArray list = new JSONArray(body == null ? "" : body);
                for (int i = 0; i < list.length(); i++) {
                    // If a later entry lacks a name, the catch shows the error but the entries
                    // added before it stay listed.
                    organisations.add(list.getJSONObject(i));
                    adapter.add(list.getJSONObject(i).getString("name"));
                }
                progressBar.setVisibility(View.GONE);
            } catch (JSONException e) {
                showError();
            }
        }
    }

    private class OrgConfigTask extends AsyncTask<JSONObject, Void, String> {
        private JSONObject organisation;

        @Override
        protected String doInBackground(JSONObject... orgs) {
            // Kept in a field because onPostExecute receives only the config string.
            organisation = orgs[0];
            return fetch("organizations/" + organisation.optString("_id") + "/config");
        }

        @Override
        protected void onPostExecute(String config) {
            // null means a non-200 status or a failed fetch; nothing is stored, and the list stays
            // on screen for another tap.
            if (config == null) {
                showError();
                return;
            }
            PreferenceHelper prefs = PreferenceHelper.getInstance(getApplicationContext());
            prefs.setOrgId(organisation.optString("_id"));
            prefs.setOrgName(organisation.optString("name"));
            // The config is stored as raw text; it is not parsed or checked here.
            prefs.putString("organisation_json", config);
            Intent home = new Intent(SwitchOrgActivity.this, HomeActivity.class);
            // CLEAR_TASK together with NEW_TASK drops every activity below, so back cannot return
            // to screens built for the old organisation.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            finish();
        }
    }
}
