/*
 * Builds the JSON sent to the server for one measurement. Every result carries id and userGUID. A
 * new record gets the full payload and returns early. Any other record gets only the fields its
 * sync-status flags mark as changed, so several flags can combine in one object.
 */
package com.cyvetec.greentest.server;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.ble.BleManager;

import app.database.MeasurementDatabase;
import app.server.SyncStatus;

import java.lang.reflect.Type;

public class MeasurementGsonAdapter implements JsonSerializer<MeasurementResult> {
    @Override
    public JsonElement serialize(final MeasurementResult src, final Type typeOfSrc, final JsonSerializationContext context) {
        final JsonObject json = new JsonObject();
        MeasurementDatabase db = GreentestApplication.storage;
        json.addProperty("id", src.id);
        json.addProperty("userGUID", GreentestApplication.userGuid);
        if (SyncStatus.isNew(src.syncStatus)) {
            json.addProperty("productId", src.productId);
            json.addProperty("deviceId", 1);
            // With ignoreLowValues set, the serial is the literal emulated and the BLE manager is
            // not asked.
            String serial = GreentestApplication.ignoreLowValues ? "emulated" : BleManager.getInstance().getSerialNumber();
            json.addProperty("deviceSerial", serial);

            json.addProperty("value", src.rawValue);
            // Milliseconds become whole seconds, truncated: 1234567 ms becomes 1234.
            json.addProperty("date", src.timestamp.getTime() / 1000L);
            json.addProperty("longitude", src.longitude);
            json.addProperty("latitude", src.latitude);
            // Explicit JSON nulls reach the output only if the Gson instance serializes nulls, as
            // the one built by the sync service does.
            json.add("comment", JsonNull.INSTANCE);

            json.addProperty("place", src.place);

            String photo = null;
            // A photo is encoded only when loadHistoryPhoto reports one for this id; otherwise
            // photo is sent as null. NO_WRAP keeps line breaks out of the Base64 text.
            if (db.loadHistoryPhoto(null, src.id, 0, 0)) {
                byte[] photoData = db.getHistoryPhoto(src.id);
                photo = Base64.encodeToString(photoData, Base64.NO_WRAP);
            }
            if (photo == null) {
                json.add("photo", JsonNull.INSTANCE);
            } else {
                json.addProperty("photo", photo);
            }

            return json;
        }

        if (SyncStatus.isLocationChanged(src.syncStatus)) {
            json.addProperty("longitude", src.longitude);
            json.addProperty("latitude", src.latitude);
        }

        if (SyncStatus.isPlaceChanged(src.syncStatus)) {
            json.addProperty("place", src.place);
        }

        if (SyncStatus.isPhotoChanged(src.syncStatus)) {
            String photo64 = Base64.encodeToString(db.getHistoryPhoto(src.id), Base64.NO_WRAP);
            json.addProperty("photo", photo64);
        }

        return json;
    }

}
