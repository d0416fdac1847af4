/*
 * Polls a chat endpoint with the id of the last message shown and appends what comes back to an
 * in-memory list bound to a RecyclerView. It compares the reply's "enabled" and "blocked" flags
 * with the last values seen and calls ChatListener only on a change. Polling runs from onResume to
 * onPause: each fetch schedules the next one five seconds after it finishes, and the loading flag
 * keeps at most one fetch in flight. A sent message triggers an immediate fetch once the server
 * accepts it.
 */
package discussion;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.swadcooking.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import network.ApiClient;
import network.HttpResponse;

/**
 * The live chat beside a YouTube live class: fetches the messages newer than the last one shown
 * every few seconds while visible, sends the learner's messages, and tells the host screen when
 * the instructor turns the chat on or off or blocks this learner. Arguments: ITEM_ID, ITEM_TITLE,
 * FNAME (the name shown with the learner's messages), CHAT_TOKEN.
 */
public class DiscussionFragment extends Fragment {

    /** The host screen's side of the chat: it shows or hides the chat and the message input. */
    public interface ChatListener {
        void onLiveChatToggled(boolean isLiveChatEnabled);

        void onChatBlockedChanged(boolean isChatBlocked);
    }

    /**
     * Delay in ms between one fetch finishing and the next one starting.
     */
    private static final long POLL_INTERVAL = 5000;

    /**
     * Bound to the main looper, so the poll runnable and its removal run on the UI thread, where
     * the fields and views are used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so removeCallbacks can find and cancel the scheduled poll.
     */
    private final Runnable poll = this::loadMessages;
    /**
     * Only grows: messages are appended and never removed for the life of the fragment.
     */
    private final ArrayList<JSONObject> messages = new ArrayList<>();
    private ChatListener chatListener;
    private RecyclerView chatList;
    private String itemId;
    private String fname;
    private String chatToken;
    /** Id of the newest message shown; the next fetch asks only for later ones. */
    private String lastMessageId = "";
    /** The chat state last reported to the listener (the host starts with chat on, not blocked). */
    private boolean chatEnabled = true;
    private boolean chatBlocked = false;
    /**
     * True while a LoadChatTask runs; its onPostExecute clears it.
     */
    private boolean loading = false;

    public void setChatListener(ChatListener chatListener) {
        this.chatListener = chatListener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After the host is recreated the fragment comes back without its listener.
        if (chatListener == null && context instanceof ChatListener) {
            chatListener = (ChatListener) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        itemId = args.getString("ITEM_ID");
        fname = args.getString("FNAME");
        chatToken = args.getString("CHAT_TOKEN");

        View view = inflater.inflate(R.layout.live_chat_fragment, container, false);
        chatList = view.findViewById(R.id.chat_list);
        chatList.setLayoutManager(new LinearLayoutManager(getContext()));
        chatList.setAdapter(new ChatAdapter());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches at once, and that fetch schedules the ones after it.
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the scheduled poll is cancelled. A fetch already running still finishes, but its
        // result is dropped because the fragment is not resumed.
        handler.removeCallbacks(poll);
    }

    /** Posts a message as the learner; the chat is fetched again once it is stored. */
    public void sendMessage(String message) {
        new SendMessageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }

    private void loadMessages() {
        // Cancelling any scheduled poll first stops a direct call, from resume or after a send,
        // from starting a second chain of polls.
        handler.removeCallbacks(poll);
        // While a fetch runs, nothing new starts; that fetch schedules the next poll when it
        // completes.
        if (!loading) {
            loading = true;
            // The thread pool executor keeps a fetch from waiting behind other AsyncTasks on the
            // default serial executor.
            new LoadChatTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private String chatPath() {
        return "liveclasses/" + itemId + "/chat";
    }

    private void showChat(JSONObject chat) throws JSONException {
        JSONArray newMessages = chat.optJSONArray("messages");
        for (int i = 0; newMessages != null && i < newMessages.length(); i++) {
            JSONObject message = newMessages.getJSONObject(i);
            messages.add(message);
            // Each appended message moves lastMessageId forward, so replies with ids 41, 42 and 43
            // leave it at "43".
            lastMessageId = message.optString("id");
        }
        // The list is redrawn and scrolled to the newest message only when something arrived.
        if (newMessages != null && newMessages.length() > 0) {
            chatList.getAdapter().notifyDataSetChanged();
            chatList.scrollToPosition(messages.size() - 1);
        }
        // Missing flags default to the starting state (enabled, not blocked), so a reply without
        // them changes nothing.
        boolean enabled = chat.optBoolean("enabled", true);
        boolean blocked = chat.optBoolean("blocked", false);
        if (chatListener != null && enabled != chatEnabled) {
            chatListener.onLiveChatToggled(enabled);
        }
        if (chatListener != null && blocked != chatBlocked) {
            chatListener.onChatBlockedChanged(blocked);
        }
        // Stored even without a listener, so a later change is measured against the last server
        // state.
        chatEnabled = enabled;
        chatBlocked = blocked;
    }

    private class LoadChatTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // Sends "" on the fragment's first fetch, before any message has been shown.
            params.put("after", lastMessageId);
            params.put("chatToken", chatToken);
            try {
                HttpResponse response = ApiClient.get(chatPath(), params);
                // A non-200 reply and a network failure both become null, which skips showChat but
                // still schedules the next poll.
                return response.getStatusCode() == 200 ? response.getBody() : null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {
            // Cleared before the resumed check, so a fetch that ends while paused does not block
            // the next onResume.
            loading = false;
            // A paused fragment neither updates views nor reschedules, which ends the poll chain
            // until onResume.
            if (!isResumed()) {
                return;
            }
            try {
                if (body != null) {
                    showChat(new JSONObject(body));
                }
            } catch (JSONException e) {
                // A malformed reply is logged, and polling continues below.
                e.printStackTrace();
            }
            handler.postDelayed(poll, POLL_INTERVAL);
        }
    }

    private class SendMessageTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... message) {
            Map<String, String> params = new HashMap<>();
            params.put("message", message[0]);
            params.put("fname", fname);
            params.put("chatToken", chatToken);
            try {
                // Success depends only on a 200 status; the body is not read.
                return ApiClient.post(chatPath(), params).getStatusCode() == 200;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            if (sent && isResumed()) {
                // The new message appears through this fetch from the server rather than being
                // added locally.
                loadMessages();
            }
        }
    }

    private class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

        @NonNull
        @Override
        public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat_message, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
            // position indexes messages directly, matching the count getItemCount reports.
            JSONObject message = messages.get(position);
            holder.name.setText(message.optString("fname"));
            holder.text.setText(message.optString("text"));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        class MessageHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView text;

            MessageHolder(View view) {
                super(view);
                name = view.findViewById(R.id.chat_message_name);
                text = view.findViewById(R.id.chat_message_text);
            }
        }
    }
}
