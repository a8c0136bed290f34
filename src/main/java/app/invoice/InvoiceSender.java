package app.invoice;

import com.google.gson.JsonElement;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.internal.OrderHelper;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import java.io.IOException;

import api.ApiClient;
import client.ClientInfoManager;
import network.ApiException;
import settings.AppSettings;

/**
 * Asks the backend to send the client an invoice by e-mail. Runs synchronously: callers run it
 * off the main thread.
 */
public class InvoiceSender {

    /**
     * The backend's code for a client with no e-mail address to send the invoice to.
     */
    public static final int CODE_NO_MAIL = 153;

    /**
     * The invoice cannot be sent: the client has no e-mail address.
     */
    public static class NoMailException extends IOException {
        public NoMailException() {
            super("no e-mail to send the invoice to");
        }
    }

    /**
     * True when the backend accepted the invoice. A sum of 0 or less is not sent.
     */
    public static Boolean send(CreateInvoiceParam param) throws IOException {
        if (param == null || param.getSum() <= 0) {
            return false;
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClient(param.getClientId());
        if (clientInfo != null && clientInfo.getEmail() != null && clientInfo.getEmail().trim().isEmpty()) {
            throw new NoMailException();
        }
        try {
            JsonElement data = OrderHelper.readData(
                    ApiClient.getInstance().createInvoice(AppSettings.getInstance().getToken(), param));
            return data == null || data.isJsonNull() || !data.isJsonPrimitive() || data.getAsBoolean();
        } catch (ApiException e) {
            if (e.getCode() == CODE_NO_MAIL) {
                throw new NoMailException();
            }
            throw e;
        }
    }
}
