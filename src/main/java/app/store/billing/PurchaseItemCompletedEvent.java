package app.store.billing;

/**
 * Posted on BusProvider.bus when the store confirms the remove-ads purchase and its signature
 * has been verified.
 */
public class PurchaseItemCompletedEvent {
}
