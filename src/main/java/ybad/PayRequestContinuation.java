package ybad;

class PayRequestContinuation implements ta {

    final PayRequest owner;

    PayRequestContinuation(PayRequest owner) {
        this.owner = owner;
    }

    @Override
    public Void then(Ba task) {
        // The callback is reached only when owner.availability is null, and at most one callback
        // method runs per call.
        if (owner.availability != null) {
            owner.availability.isAvailable();
            throw null;
        } else if (task.f()) {
            owner.callback.notifyRequest();
        } else if (task.h()) {
            owner.callback.handleResponse(task.c());
        } else {
            owner.callback.handleResponse(task.d());
        }
        return null;
    }
}
