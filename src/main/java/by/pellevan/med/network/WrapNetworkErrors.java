package by.pellevan.med.network;

import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;

/**
 * Leaves NetworkExceptions as they are and wraps any other failure of a request chain (a parser
 * error, for example) in an UnexpectedNetworkException.
 */
public class WrapNetworkErrors extends Recovering<Exception, Object> {
    public WrapNetworkErrors() {
        super(Exception.class);
    }

    @Override
    public Result<Object> recover(Exception e) {
        if (e instanceof NetworkException) {
            return fallThrough();
        }
        return reject(new UnexpectedNetworkException(e.toString(), e));
    }

    @SuppressWarnings("unchecked")
    public <E> Recovering<Exception, E> errors() {
        return (Recovering<Exception, E>) this;
    }
}
