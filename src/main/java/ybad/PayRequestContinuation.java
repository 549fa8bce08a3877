/*
 * Routes a finished response task to the owner's callback: cancellation becomes a request
 * notification, a fault passes the task's error, and otherwise the result is handled.
 */
package ybad;

class PayRequestContinuation implements Continuation<Response, Void> {

    final PayRequest owner;

    PayRequestContinuation(PayRequest owner) {
        this.owner = owner;
    }

    @Override
    public Void then(Task<Response> task) {
        if (owner.availability != null) {
            owner.availability.isAvailable();
            throw null;
        } else if (task.isCancelled()) {
            owner.callback.notifyRequest();
        } else if (task.isFaulted()) {
            owner.callback.notifyFailure(task.getError());
        } else {
            owner.callback.handleResponse(task.getResult());
        }
        return null;
    }
}
