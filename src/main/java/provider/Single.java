/*
 * Pairs one OAID provider with its latest answer, either an OAID or an error.
 */
package provider;

import oaid.OaidProvider;

/** One vendor provider and what it answered: the OAID or the error. */
public class Single {
    private final OaidProvider provider;
    /**
     * These are volatile so that a value set from a provider's callback thread is seen by other
     * threads. The two fields are set separately, so both can be non-null.
     */
    private volatile String oaid;
    private volatile Exception error;

    public Single(OaidProvider provider) {
        this.provider = provider;
    }

    public OaidProvider getProvider() {
        return provider;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
