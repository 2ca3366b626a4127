package unnamed;

import java.util.Objects;

/**
 * Base handler whose handleEvent ignores the event but rejects a null result.
 */
public abstract class CallbackHandler {
    public static final DefaultCallbackHandler DEFAULT = new DefaultCallbackHandler();

    public void handleEvent(CallbackEvent event, CallbackResult callbackResult) {
        Objects.requireNonNull(callbackResult);
    }

    public abstract void dispatch(CallbackMessage message);
}
