package app.payment;

/**
 * The payment gateway that tokenizes Google Pay cards for this service: the gateway's name and
 * the merchant id the service has at that gateway, as Google Pay's tokenization parameters need
 * them.
 */
public class GatewayConfig {
    private final String gateway;
    private final String gatewayMerchantId;
    private final String publicKey;

    /**
     * publicKey is the gateway's public key for gateways that tokenize with one; null otherwise.
     */
    public GatewayConfig(String gateway, String gatewayMerchantId, String publicKey) {
        this.gateway = gateway;
        this.gatewayMerchantId = gatewayMerchantId;
        this.publicKey = publicKey;
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
