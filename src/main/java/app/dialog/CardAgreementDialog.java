package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenrenix.taxophone.R;

/**
 * Asks the client to accept the card binding agreement before a card is bound. Accepting goes
 * on to the gateway page at the authorization path (when there is one) and ends the binding
 * step; declining ends it with a message.
 */
public class CardAgreementDialog extends DialogFragment {
    private String authorizationPath;
    private CardAgreementListener listener;
    private boolean answered;

    /**
     * What the dialog tells its host.
     */
    public interface CardAgreementListener {
        /** The agreement was accepted. */
        void onFinished();

        /** The binding goes on at the gateway page. */
        void onAuthorizationRequired(String authorizationPath);

        /** A message for the client, as a string resource. */
        void onMessage(int messageId);

        /** The dialog closed without the agreement accepted. */
        void onDismiss();
    }

    /**
     * Null or empty when the card needs no gateway page.
     */
    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_card_agreement, container, false);
        view.findViewById(R.id.card_agreement_accept).setOnClickListener(v -> onAccepted());
        view.findViewById(R.id.card_agreement_decline).setOnClickListener(v -> onDeclined());
        return view;
    }

    private void onAccepted() {
        answered = true;
        if (listener != null) {
            if (authorizationPath != null && !authorizationPath.isEmpty()) {
                listener.onAuthorizationRequired(authorizationPath);
            }
            listener.onFinished();
        }
        dismissAllowingStateLoss();
    }

    private void onDeclined() {
        answered = true;
        if (listener != null) {
            listener.onMessage(R.string.card_agreement_declined);
            listener.onDismiss();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!answered && listener != null) {
            listener.onDismiss();
        }
    }
}
