/*
 * Receives one vendor provider's OAID result or its failure.
 */
package oaid;

public interface OaidCallback {
    void onSuccess(String oaid);

    void onFailure(Exception e);
}
