/*
 * Shows a two-field form, checks the message, then posts uuid, e-mail and message as one request
 * tagged "feedback" and reports the outcome with a toast. The fragment is both its own click
 * handler and its own request listener, so requestSuccess and requestFail arrive back here. Only
 * an answer whose JSON error field is 0 closes the dialog.
 */
package vn.talrolor.vpnpro.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import de.blinkt.openvpn.core.VPNApplication;

import org.json.JSONObject;

import vn.talrolor.vpnpro.AppTracker;
import vn.talrolor.vpnpro.R;
import vn.talrolor.vpnpro.request.Links;
import vn.talrolor.vpnpro.request.RequestLink;
import vn.talrolor.vpnpro.request.RequestListener;
import vn.talrolor.vpnpro.request.RequestStringPost;
import vn.talrolor.vpnpro.util.StringUtils;

/**
 * Sends the user's feedback, with an optional e-mail address, to the feedback server. An empty
 * message is refused before anything is sent.
 */
public class DialogFeedback extends DialogFragment implements View.OnClickListener, RequestListener {
    private EditText email;
    private EditText message;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.feedback_title);
        View view = inflater.inflate(R.layout.dialog_feedback, container, false);
        email = (EditText) view.findViewById(R.id.feedback_email);
        message = (EditText) view.findViewById(R.id.feedback_message);
        view.findViewById(R.id.feedback_send).setOnClickListener(this);
        view.findViewById(R.id.feedback_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_send:
                // Trimming first means a message of only spaces counts as empty too.
                String text = message.getText().toString().trim();
                if (StringUtils.isEmpty(text)) {
                    message.setError(getString(R.string.feedback_empty));
                    return;
                }
                // Free text is encoded, as the request joins its parameters with "&" and "=".
                RequestLink request = new RequestLink(Links.domain_feedback);
                request.put("uuid", VPNApplication.getUUID());
                // The e-mail may be left blank; only the message is checked.
                request.put("email", RequestLink.parse(email.getText().toString().trim()));
                request.put("message", RequestLink.parse(text));
                RequestStringPost.newRequest(request, false, "feedback", this).request();
                break;
            case R.id.feedback_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void requestStart(String tag) {

    }

    @Override
    public void requestSuccess(String tag, String result) {
        try {
            // A body that is not JSON, or lacks an error field, throws and is logged, then falls
            // through to the failure toast, as any non-zero error does.
            if (new JSONObject(result).getInt("error") == 0) {
                Toast.makeText(getActivity(), R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
                // The allowing-state-loss variant lets a late answer close the dialog even after
                // the activity has saved its state.
                dismissAllowingStateLoss();
                return;
            }
        } catch (Exception e) {
            AppTracker.error(this, e);
        }
        Toast.makeText(getActivity(), R.string.feedback_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestFail(String tag, VolleyError exception) {
        // The answer can arrive after the dialog has left its activity, when getActivity returns
        // null and no toast can be built.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.feedback_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
