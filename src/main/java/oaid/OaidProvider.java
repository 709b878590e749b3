package oaid;

/** A vendor's source of the advertising identifier; init throws OaidException where it cannot work. */
public interface OaidProvider {
    String getBrand();

    void getOaid(OaidCallback callback);

    void init();
}
