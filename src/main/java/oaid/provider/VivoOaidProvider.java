/*
 * Reads an advertising identifier from a vendor content provider: getOaid queries a fixed URI and
 * takes the value column of the first row, reporting success or any error to the callback. init
 * rejects devices below Android 9 and devices whose identifier-support system property is not "1",
 * throwing OaidException.
 */
package oaid.provider;

import oaid.OaidCallback;
import oaid.OaidException;
import oaid.OaidProvider;
import oaid.SystemProperty;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Objects;

public class VivoOaidProvider implements OaidProvider {

    public final Context context;

    public VivoOaidProvider(@NonNull Context context) {
        this.context = context;
    }

    /**
     * <p>支持的手机品牌</p>
     *
     * @return 支持的手机品牌
     */
    @Override
    public String getBrand() {
        return "Vivo";
    }

    /**
     * <p>获取oaid</p>
     *
     * @param callback {@link OaidCallback}
     */
    @Override
    public void getOaid(@NonNull OaidCallback callback) {
        Uri uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");
        // The try-with-resources closes the cursor. A null cursor, an empty result or a missing
        // column all throw inside the try and are passed to onFailure.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            Objects.requireNonNull(cursor);
            cursor.moveToFirst();
            final String oaid = cursor.getString(cursor.getColumnIndex("value"));
            if (oaid == null || oaid.isEmpty()) {
                throw new OaidException("OAID query failed");
            }
            callback.onSuccess(oaid);
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            throw new OaidException("Only supports above Android 9.0");
        }

        // The default of "0" makes an absent property fail the same check as any value other than
        // "1".
        final String oaidProp = SystemProperty.get("persist.sys.identifierid.supported", "0");
        if (!oaidProp.equals("1")) {
            throw new OaidException("persist.sys.identifierid.supported sysProperty is not found or invalid");
        }
    }
}
