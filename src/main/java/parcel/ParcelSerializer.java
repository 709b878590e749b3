package parcel;

public class ParcelSerializer {
}
