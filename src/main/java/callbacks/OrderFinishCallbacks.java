package callbacks;

/**
 * Marks a screen or view that takes part in finishing an order (the crew screen, the special
 * transport screen, the finish form). It declares no members.
 */
public interface OrderFinishCallbacks {
}
